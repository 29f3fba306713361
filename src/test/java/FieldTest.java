import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field's jobs from the title's 开始, played through GameMIDlet and the map scripts. */
public class FieldTest {

	static GameMap stage(GameScreen game) throws Exception {
		return (GameMap) Game.get(game, "stage");
	}

	static byte flag(GameScreen game, int f) throws Exception {
		return ((byte[]) Game.get(game, "flags"))[f];
	}

	/** Talks to whoever the hero faces, then presses fire until no box is left open. */
	static void talk() throws Exception {
		Game.press(Game.FIRE);
		Game.untilTop(ScrollTextView.class);
		// Each FIRE closes or advances a box; the pause lets a following box open before the
		// check.
		while (Game.canvas.getCurrent() != null) {
			Game.press(Game.FIRE);
			Game.pause(300);
		}
		// Waits for the script's flags and items to be applied before they are checked.
		Game.idle();
	}

	@Test
	public void aNewGamePlaysTheOpeningThenStartsInTheVillageWithItsNameMusicAndSoftKeys() throws Throwable {
		Game.boot(Game.home(), NewGame.class);
	}

	public static class NewGame implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				assertEquals(5, game.players[0].x);
				assertEquals(7, game.players[0].z);
				assertEquals("青石村", stage(game).name);
				assertEquals((byte) 1, Game.get(GameScreen.class, "currentMusic"));
				assertEquals((byte) 3, Game.get(Game.canvas, "softKeyLeft"));
				assertEquals((byte) 2, Game.get(Game.canvas, "softKeyRight"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void theHeroTurnsStepsAndIsStoppedWhileTheCameraFollowsToTheEdge() throws Throwable {
		Game.boot(Game.home(), Walking.class);
	}

	public static class Walking implements Runnable {
		public void run() {
			try {
				final GameScreen game = Game.newGame();
				Actor hero = game.players[0];
				// Zero steps only turns him, so x stays 5.
				Game.walk(3, 0);
				assertEquals(3, hero.currentDir);
				assertEquals(5, hero.x);
				Game.walk(3, 1);
				assertEquals(6, hero.x);
				// the elder at (6,3) stops him at (6,4)
				Game.walk(0, 3);
				Game.push(Game.UP);
				assertEquals(4, hero.z);
				// the wall on row 13 stops him at row 12
				Game.walk(1, 8);
				Game.push(Game.DOWN);
				assertEquals(12, hero.z);
				// Back on row 7; the 16 steps east below take x from 6 to 22.
				Game.walk(0, 5);
				// the camera follows east and stops at the map's edge, 384 - 176 pixels
				int widest = 0;
				for (int i = 0; i < 16; i++) {
					Game.walk(3, 1);
					widest = Math.max(widest, game.offsetX);
				}
				assertEquals(22, hero.x);
				assertEquals(384 - 176, widest);
				assertEquals(384 - 176, game.offsetX);
				// the villager wanders, within five cells of home
				final Actor villager = Actor.getById(14);
				// Up to 30 seconds for actor 14 to leave its home cell (19,10).
				Game.until(new Game.Check() {
					public boolean holds() {
						return villager.x != 19 || villager.z != 10;
					}
				}, 30000);
				assertTrue(Math.abs(villager.x - 19) <= 5 && Math.abs(villager.z - 10) <= 5);
				// the pond's tile takes its frames in turn
				final Object[] tiles = (Object[]) Game.get(stage(game), "tileImages");
				// Tile images are swapped as the animation runs, so a new reference at index 4
				// means the frame moved on.
				final Object first = tiles[4];
				Game.until(new Game.Check() {
					public boolean holds() {
						return tiles[4] != first;
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void talkingRunsSpeechChoicesGiftsAndPartyChanges() throws Throwable {
		Game.boot(Game.home(), Talking.class);
	}

	public static class Talking implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				Game.walk(0, 4);
				Game.walk(3, 0);
				// the elder speaks in a box under his face
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				// Gives the box time to draw before the buffer is read.
				Game.pause(300);
				ScrollTextView box = (ScrollTextView) Game.canvas.getCurrent();
				int[] face = new int[1];
				int[] shown = new int[1];
				// Compares the face image's top-left pixel with the buffer at x 5, five pixels
				// above the box.
				GameCanvas.loadImage("/r10.png").getRGB(face, 0, 1, 0, 0, 1, 1);
				((javax.microedition.lcdui.Image) Game.get(Game.canvas, "buffer")).getRGB(shown, 0, 1, 5, box.getY() - 5, 1, 1);
				assertEquals(face[0], shown[0]);
				Game.press(Game.FIRE);
				// then asks; the first answer sets flag 10 to 1
				Game.untilTop(ItemMenu.class);
				Game.press(Game.FIRE);
				Game.idle();
				assertEquals(1, flag(game, 10));
				// which earns a gift, once
				talk();
				assertEquals(100, game.itemCounts[0]);
				assertEquals(2, game.itemCounts[1]);
				// A second talk leaves the count at 100: the gift is given once.
				talk();
				assertEquals(100, game.itemCounts[0]);
				// a role joins, and leaves when asked again
				Game.walk(1, 5);
				Game.walk(3, 7);
				Game.walk(1, 0);
				talk();
				assertEquals(2, game.memberCount);
				assertEquals("游龙绝", game.players[1].name);
				talk();
				assertEquals(1, game.memberCount);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void theDoorLeadsToTheWildsAndBack() throws Throwable {
		Game.boot(Game.home(), Doors.class);
	}

	public static class Doors implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				toTheWilds(game);
				assertEquals("荒野", stage(game).name);
				assertEquals(1, game.players[0].x);
				assertEquals(5, game.players[0].z);
				// One step left off the wilds leads back through the door to the village, at
				// (22,7).
				Game.walk(2, 1);
				Game.until(game, "mapId", (byte) 2);
				Game.idle();
				Actor hero = game.players[0];
				assertEquals(22, hero.x);
				assertEquals(7, hero.z);
				// the camera shows him at the door
				int x = hero.pixelX - game.offsetX, y = hero.pixelY - game.offsetY;
				// The 16-pixel sprite lies wholly on screen.
				assertTrue(x >= 0 && x + 16 <= GameCanvas.screenWidth && y >= 0 && y + 16 <= GameCanvas.screenHeight);
				assertEquals(9, Actor.getById(11).x);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Walks from the start along the village road and through its door to the wilds. */
	static void toTheWilds(GameScreen game) throws Exception {
		// From the start at (5,7), 18 steps east reach the door.
		Game.walk(3, 18);
		Game.until(game, "mapId", (byte) 1);
		Game.idle();
	}

	/** Walks to and fro along the wilds' road for up to ms, or until a battle starts. */
	static boolean roam(GameScreen game, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		int raw = Game.RIGHT;
		while (System.currentTimeMillis() < end) {
			if ((Boolean) Game.get(game, "inBattle")) {
				// Released first so the key is not still down when the battle takes input.
				Game.canvas.keyReleased(raw);
				return true;
			}
			int x = game.players[0].x;
			// Turns back at x 26 or 3, letting go of the old direction before holding the new one.
			if (x >= 26 || x <= 3) {
				Game.canvas.keyReleased(raw);
				raw = x >= 26 ? Game.LEFT : Game.RIGHT;
			}
			// Pressed again every 20 ms while it is held.
			Game.canvas.keyPressed(raw);
			Game.pause(20);
		}
		Game.canvas.keyReleased(raw);
		// A battle may have begun during the last pause.
		return (Boolean) Game.get(game, "inBattle");
	}

	@Test
	public void theWildsGiveRandomBattlesButNoneWhileTheRingIsWorn() throws Throwable {
		Game.boot(Game.home(), Encounters.class);
		Game.boot(Game.home(), Ring.class);
	}

	public static class Encounters implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				toTheWilds(game);
				assertTrue(roam(game, 20000));
				byte war = (Byte) Game.get(game, "warId");
				assertEquals(2, war);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class Ring implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// Slot 2 holds item 101, the ring of the test's name.
				game.equipSlots[2] = 101;
				toTheWilds(game);
				// 12 seconds with no battle, where the scenario above finds one within 20.
				assertFalse(roam(game, 12000));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
