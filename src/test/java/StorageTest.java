/*
 * Plays saving and loading through the Game helper: it saves to slot 0, changes position and
 * items, loads the save back, and checks that an opened chest stays paid. It also checks that
 * declining an overwrite keeps a role that joined and left. Two tests boot twice on one home
 * directory, and the second Runnable asserts values that must have been kept from the first run.
 * Other checks cover a PartyMember written to a DataOutputStream and read back, and PackManager
 * stores and Counter values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Saving and loading, as a player does them, and across a restart of the game. */
public class StorageTest {

	/** Saves into the first slot from the main menu, paying the save prompt first. */
	static void saveToSlot1() throws Exception {
		// Main menu entry 4 opens a ScrollTextView prompt, and soft-left accepts it; fire then
		// picks the first slot in the ItemMenu that follows.
		Game.mainMenu(4);
		Game.untilTop(ScrollTextView.class);
		Game.press(Game.SOFT_LEFT);
		Game.confirmUntil(ItemMenu.class);
		Game.press(Game.FIRE);
		Game.confirmUntil(ItemMenu.class);
		// After the save, two screens are still stacked, and soft-right backs out until nothing is
		// on top.
		assertEquals(2, Game.canvas.getStack().size());
		Game.press(Game.SOFT_RIGHT);
		Game.untilTop(null);
	}

	@Test
	public void aSaveLoadsInTheGameAndFromTheTitleAfterARestart() throws Throwable {
		// Both boots use this one directory, so LoadFromTitle can only pass if SaveAndLoad's save
		// was kept.
		File home = Game.home();
		Game.boot(home, SaveAndLoad.class);
		Game.boot(home, LoadFromTitle.class);
	}

	public static class SaveAndLoad implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// the chest at (2,2) pays 3 of item 1 and opens
				Game.walk(0, 4);
				Game.walk(2, 3);
				Game.walk(0, 0);
				Game.press(Game.FIRE);
				Game.confirmUntil(null);
				Game.idle();
				// The count reaching 3 and tile (2,2) turning into the stage's last image index
				// show the chest both paid and opened.
				assertEquals(3, game.itemCounts[1]);
				assertEquals(FieldTest.stage(game).lastImageIndex, FieldTest.stage(game).tiles[2][2]);
				saveToSlot1();
				// After the save, profile[1] reads 1 and slot 0's name no longer equals the
				// placeholder it is compared with.
				assertEquals(1, GameScreen.profile[1]);
				assertFalse("无".equals(GameScreen.slotNames[0]));
				// things change, then the save is loaded back
				Game.walk(1, 3);
				// Zeroing the count directly means only the load can bring it back to 3.
				game.itemCounts[1] = 0;
				// Main menu entry 5 lists the saves, and fire loads the first one; the pause gives
				// the load time before position (2,3) is checked.
				Game.mainMenu(5);
				Game.untilTop(ItemMenu.class);
				Game.press(Game.FIRE);
				Game.pause(500);
				Game.idle();
				assertEquals(2, game.players[0].x);
				assertEquals(3, game.players[0].z);
				assertEquals(3, game.itemCounts[1]);
				assertEquals(FieldTest.stage(game).lastImageIndex, FieldTest.stage(game).tiles[2][2]);
				// and the chest stays paid
				Game.walk(0, 0);
				Game.press(Game.FIRE);
				Game.pause(500);
				Game.idle();
				assertEquals(3, game.itemCounts[1]);
				// a role who joined and left is kept when the overwrite of the slot is declined
				Game.walk(1, 5);
				Game.walk(3, 10);
				Game.walk(1, 0);
				FieldTest.talk();
				FieldTest.talk();
				Game.mainMenu(4);
				// The wait is for three stacked screens, so that fire lands on the slot list and
				// reaches the overwrite prompt.
				Game.until(new Game.Check() {
					public boolean holds() {
						return Game.canvas.getStack().size() == 3;
					}
				});
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				// Soft-right declines the overwrite, which returns to the ItemMenu.
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(ItemMenu.class);
				// tempRoles is a Hashtable read by reflection, and containsKey compares with
				// equals, so the key has to be a Byte and not an Integer.
				assertTrue(((java.util.Hashtable) Game.get(game, "tempRoles")).containsKey(new Byte((byte) 1)));
			} catch (Exception e) {
				// Assertion failures are Errors, not Exceptions, so they pass through this wrapper
				// unchanged.
				throw new RuntimeException(e);
			}
		}
	}

	public static class LoadFromTitle implements Runnable {
		public void run() {
			try {
				Game.untilScene(TitleScreen.class);
				Game.until(Game.scene(), "state", (byte) 2);
				// profile[1] already reads 1 on the title after the restart, so it came from
				// stored data.
				assertEquals(1, GameScreen.profile[1]);
				// the cursor starts on 江湖进度 once a slot has a name
				assertEquals(1, (int) (Integer) Game.get(TitleScreen.class, "cursor"));
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				Game.press(Game.FIRE);
				GameScreen game = Game.field();
				// Fire in the ItemMenu loads the first slot, and the wait for mapId 2 lets the map
				// switch finish.
				Game.until(game, "mapId", (byte) 2);
				Game.idle();
				// The loaded game plays from slot 0, while a new game leaves currentSlot at -1.
				assertEquals(0, GameScreen.currentSlot);
				assertEquals(2, game.players[0].x);
				assertEquals(3, game.players[0].z);
				assertEquals(3, game.itemCounts[1]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void aMemberRecordReadsBackAsWritten() throws Exception {
		// A GameScreen is set on Actor before any PartyMember is built.
		Actor.setGame(new GameScreen());
		PartyMember hero = new PartyMember((byte) 0, "玄宕", (byte) -1, new byte[] { 0, 6, 8, 4, 60, 3 }, false);
		hero.x = 7;
		hero.z = 9;
		hero.currentDir = 2;
		hero.exp = 41;
		hero.addSkill((byte) 4);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		hero.write(new java.io.DataOutputStream(bytes));
		// The read uses the same bytes, so each field below must survive the round trip.
		PartyMember back = new PartyMember(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), false);
		assertEquals("玄宕", back.name);
		assertEquals(hero.getMaxHp(), back.getMaxHp());
		assertEquals(hero.getAttack(), back.getAttack());
		assertEquals(hero.hp, back.hp);
		assertEquals(41, back.exp);
		assertEquals(7, back.x);
		assertEquals(9, back.z);
		assertEquals(2, back.currentDir);
		// homeX is never set on hero, yet it reads back as 7, the written x.
		assertEquals(7, back.homeX);
		assertTrue(java.util.Arrays.equals(hero.skills, back.skills));
		// role 2 keeps all ten skill slots
		PartyMember third = new PartyMember((byte) 2, "花倩", (byte) -1, new byte[] { 0, 6, 8, 4, 60, 3 }, false);
		// Seven more skills, 4 through 10, are added, and comparing whole arrays also checks the
		// length that was written.
		for (byte s = 4; s <= 10; s++) {
			third.addSkill(s);
		}
		// reset empties the buffer, so the second read sees only the third member's bytes.
		bytes.reset();
		third.write(new java.io.DataOutputStream(bytes));
		back = new PartyMember(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), false);
		assertTrue(java.util.Arrays.equals(third.skills, back.skills));
	}

	@Test
	public void storesRenameCountersPersistAndMissingRecordsReadAsAbsent() throws Throwable {
		File home = Game.home();
		Game.boot(home, Stores.class);
		Game.boot(home, CountersKept.class);
	}

	public static class Stores implements Runnable {
		public void run() {
			// a store or record that does not exist yet reads as absent
			PackManager.openEntry("shushan_slot2", 5, null);
			assertNull(PackManager.readBytes(1));
			assertNull(PackManager.readBytes(9));
			PackManager.closeEntry();
			// renaming carries every record and keeps the old store
			PackManager.createEntry("shushan_slot0", 5);
			PackManager.saveEntry(new byte[] { 1, 2, 3 }, 1);
			PackManager.saveEntry(new byte[] { 4 }, 4);
			PackManager.closeEntry();
			// The reads right after the rename need no openEntry and go to the renamed store;
			// record 2 was never saved and reads null.
			PackManager.renameEntry("shushan_slot0", "shushan_slot1");
			assertTrue(java.util.Arrays.equals(new byte[] { 1, 2, 3 }, PackManager.readBytes(1)));
			assertTrue(java.util.Arrays.equals(new byte[] { 4 }, PackManager.readBytes(4)));
			assertNull(PackManager.readBytes(2));
			PackManager.closeEntry();
			// Reopening slot0 shows the old store still holds its record 1.
			PackManager.openEntry("shushan_slot0", 5, null);
			assertEquals(1, PackManager.readBytes(1)[0]);
			PackManager.closeEntry();
			// a purchase of 2 messages: none sent, one sent, then done and reset
			assertEquals(2, Counter.take(19, 2));
			Counter.put(19, 1);
			assertEquals(1, Counter.take(19, 2));
			Counter.put(32, 2);
			assertEquals(0, Counter.take(32, 1));
		}
	}

	public static class CountersKept implements Runnable {
		public void run() {
			// After the restart, key 19 still gives 1 and key 32 still gives 0; key 12 was never
			// put, so it gives its full total of 1.
			assertEquals(1, Counter.take(19, 2));
			assertEquals(0, Counter.take(32, 1));
			assertEquals(1, Counter.take(12, 1));
		}
	}
}
