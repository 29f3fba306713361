/*
 * Tests that open the field's main menu, or one of its panels through Game.mainMenu, and drive
 * them with key presses as a player does, then check both the rows shown, read from private fields
 * with Game.get, and the game state the choices change: item counts, equipment slots, stats and
 * the sound setting. Each press is followed by Game.untilTop or Game.confirmUntil with the layer
 * the test expects, so the next key reaches that layer and not one still closing. The last test
 * calls the item and slot methods of GameScreen directly, without the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The field's main menu and its panels, opened with the left soft key. */
public class MenuTest {

	static String[] names(ItemMenu menu) throws Exception {
		// itemNames is a private field of ItemMenu, read by name through Game.get.
		return (String[]) Game.get(menu, "itemNames");
	}

	/** Takes role 1 into the party while the game holds still. */
	static void secondMember(GameScreen game) throws Exception {
		// The party changes while ticks are stopped, and showNotify starts them again before
		// returning, so callers find the game running.
		Game.canvas.hideNotify();
		Game.pause(100);
		game.loadRole("", (byte) 1);
		Game.canvas.showNotify();
	}

	@Test
	public void theMenuListsItsEightEntriesBesideThePartyCards() throws Throwable {
		Game.boot(Game.home(), Entries.class);
	}

	public static class Entries implements Runnable {
		public void run() {
			try {
				Game.newGame();
				Game.press(Game.SOFT_LEFT);
				Game.untilTop(ItemMenu.class);
				// Eight entries on the top menu, while the bottom of the stack, index 0, is the
				// MainMenuScreen beneath it.
				assertEquals("物品 属性 装备 技能 存档 读档 设置 退出", String.join(" ", names((ItemMenu) Game.canvas.getCurrent())));
				assertTrue(Game.canvas.getStack().elementAt(0) instanceof MainMenuScreen);
				// The right soft key closes the menu; untilTop(null) waits for an empty stack.
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void theBagSwitchesTabsUsesConsumablesAndEquipsWhoMeetsTheNeed() throws Throwable {
		Game.boot(Game.home(), Bag.class);
	}

	public static class Bag implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				Actor hero = game.players[0];
				// HP starts at 10 so the heal shows: 10 plus the 50 of 金创药 gives the 60 checked
				// below.
				hero.hp = 10;
				game.itemCounts[1] = 2;
				game.itemCounts[10] = 1;
				game.itemCounts[11] = 1;
				Game.mainMenu(0);
				Game.untilTop(BagPanel.class);
				BagPanel bag = (BagPanel) Game.canvas.getCurrent();
				ItemMenu list = (ItemMenu) Game.get(bag, "menu");
				// A row carries the item's name and, at its end, the count held.
				assertTrue(names(list)[0].startsWith("金创药") && names(list)[0].endsWith("× 2"));
				assertEquals("恢复50点生命", ((String[]) Game.get(bag, "lines"))[0]);
				// a consumable heals the chosen member
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				// The member picker's first row is the hero's name followed by 使用.
				assertEquals("玄宕使用", names((ItemMenu) Game.canvas.getCurrent())[0]);
				Game.press(Game.FIRE);
				Game.untilTop(BagPanel.class);
				Game.idle();
				assertEquals(60, hero.hp);
				// Using one of two leaves 1.
				assertEquals(1, game.itemCounts[1]);
				// the next tab holds the equipment
				bag = (BagPanel) Game.canvas.getCurrent();
				Game.press(Game.RIGHT);
				list = (ItemMenu) Game.get(bag, "menu");
				// The equipment tab lists items 10 and 11, one held of each.
				assertEquals(2, list.getItemCount());
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				Game.press(Game.FIRE);
				Game.confirmUntil(BagPanel.class);
				assertEquals(10, game.equipSlots[0]);
				// Equipping item 10 moves it from the bag (count 1 to 0) into slot 0.
				assertEquals(0, game.itemCounts[10]);
				// the sword of level 5 is refused at level 1
				list = (ItemMenu) Game.get(bag, "menu");
				// With item 10 gone from the list, the cursor's row now holds item 11; getValue
				// gives the item id.
				assertEquals(11, list.getValue());
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.confirmUntil(BagPanel.class);
				// The refusal is shown as text and changes nothing: slot 0 keeps item 10 and item
				// 11 stays in the bag.
				assertEquals(10, game.equipSlots[0]);
				assertEquals(1, game.itemCounts[11]);
				// and the third tab holds the rest
				Game.press(Game.RIGHT);
				// The tab field holds 4, the same kind number collectItems takes for the remaining
				// items.
				assertEquals(4, Game.get(bag, "tab"));
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(ItemMenu.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void attributesSwitchMembersAndScroll() throws Throwable {
		Game.boot(Game.home(), Attributes.class);
	}

	public static class Attributes implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// A second member gives RIGHT someone to switch to.
				secondMember(game);
				Game.mainMenu(1);
				Game.untilTop(StatusPanel.class);
				StatusPanel panel = (StatusPanel) Game.canvas.getCurrent();
				assertEquals("玄宕", ((String[]) Game.get(panel, "values"))[0]);
				Game.press(Game.RIGHT);
				assertEquals("游龙绝", ((String[]) Game.get(panel, "values"))[0]);
				Game.press(Game.DOWN);
				// DOWN scrolls the panel by one row rather than moving a cursor.
				assertEquals(1, Game.get(panel, "scrollOffset"));
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(ItemMenu.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void equipmentSlotsListFittingItemsAndChangeTheStats() throws Throwable {
		Game.boot(Game.home(), Equipment.class);
	}

	public static class Equipment implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				Actor hero = game.players[0];
				game.itemCounts[10] = 1;
				game.itemCounts[20] = 1;
				// The attack is read before the menu opens, so the check below measures only what
				// the sword adds.
				int attack = hero.getAttack();
				Game.mainMenu(2);
				Game.untilTop(EquipPanel.class);
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				// Slot 0 lists only the sword and 卸下; item 20, also held, goes to another slot.
				assertEquals("铁剑 卸下", String.join(" ", names((ItemMenu) Game.canvas.getCurrent())));
				Game.press(Game.FIRE);
				Game.untilTop(EquipPanel.class);
				assertEquals(10, game.equipSlots[0]);
				// The asserted rise is 8 + 1 * 3 = 11 over the attack read earlier.
				assertEquals(attack + 8 + 1 * 3, hero.getAttack());
				// the robe adds 20 and 8 for its constitution to the maximum HP
				int maxHp = hero.getMaxHp();
				// DOWN moves to the second slot, where the robe fits.
				Game.press(Game.DOWN);
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				Game.press(Game.FIRE);
				Game.untilTop(EquipPanel.class);
				assertEquals(maxHp + 28, hero.getMaxHp());
				// and taking it off gives it back
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				// DOWN in the popup picks its second row, 卸下.
				Game.press(Game.DOWN);
				Game.press(Game.FIRE);
				Game.untilTop(EquipPanel.class);
				// Taking the robe off empties slot 1, puts it back in the bag and restores the
				// earlier maximum HP.
				assertEquals(0, game.equipSlots[1]);
				assertEquals(1, game.itemCounts[20]);
				assertEquals(maxHp, hero.getMaxHp());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void skillsListTheirManaAndShowTheirText() throws Throwable {
		Game.boot(Game.home(), Skills.class);
	}

	public static class Skills implements Runnable {
		public void run() {
			try {
				Game.newGame();
				Game.mainMenu(3);
				Game.untilTop(SkillPanel.class);
				ItemMenu list = ((SkillPanel) Game.canvas.getCurrent()).itemMenu;
				// The first skill's row ends with its mana cost, MP0.
				assertTrue(names(list)[0].startsWith("心剑") && names(list)[0].endsWith("MP0"));
				Game.press(Game.DOWN);
				// getValue gives 1 for the second skill after DOWN.
				assertEquals(1, list.getValue());
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(SkillPanel.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void settingsToggleTheSoundAndQuitReturnsToTheTitle() throws Throwable {
		Game.boot(Game.home(), SettingsAndQuit.class);
	}

	public static class SettingsAndQuit implements Runnable {
		public void run() {
			try {
				Game.newGame();
				// A new game starts with the sound on, so one toggle must turn it off.
				assertTrue(GameScreen.isSoundOn());
				Game.mainMenu(6);
				// a tap above the one option's row, where no row is painted, leaves the cursor on it
				Game.until(new Game.Check() {
					public boolean holds() throws Exception {
						Object top = Game.canvas.getCurrent();
						return top instanceof ItemMenu && ((ItemMenu) top).getItemCount() == 1 && Game.get(top, "rowTops") != null;
					}
				});
				ItemMenu options = (ItemMenu) Game.canvas.getCurrent();
				// y = 1 is above the only row, and the assertion checks that the cursor stays on
				// row 0.
				Game.canvas.pointerPressed(options.getX() + 10, 1);
				assertEquals(0, options.getCursor());
				Game.press(Game.FIRE);
				Game.untilTop(ItemMenu.class);
				assertFalse(GameScreen.isSoundOn());
				// the cursor stays on 设置, one above 退出
				Game.press(Game.DOWN);
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.press(Game.SOFT_LEFT);
				Game.untilScene(TitleScreen.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void itemsFitByLevelAndClassAndSlotsSwapWithTheBag() throws Throwable {
		Game.boot(Game.home(), EquipRules.class);
	}

	public static class EquipRules implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// secondMember turns the ticks back on at its end, so the checks below run while
				// the game ticks.
				Game.canvas.hideNotify();
				secondMember(game);
				Actor hero = game.players[0];
				Actor friend = game.players[1];
				// 青锋剑 wants level 5 and the hero alone; 铁甲 wants role 1 alone
				assertFalse(ItemData.get((byte) 11).matches(hero));
				hero.level = 5;
				assertTrue(ItemData.get((byte) 11).matches(hero));
				assertFalse(ItemData.get((byte) 21).matches(hero));
				// Item 21 fits role 1 but not the hero.
				assertTrue(ItemData.get((byte) 21).matches(friend));
				// a class of -1 admits everyone
				Game.set(ItemData.get((byte) 10), "requiredClass", (byte) -1);
				assertTrue(ItemData.get((byte) 10).matches(friend));
				// a new item takes the slot and the old one goes back to the bag
				game.itemCounts[10] = 1;
				game.itemCounts[11] = 1;
				game.assignSlot(0, 10);
				game.assignSlot(0, 11);
				assertEquals(11, game.equipSlots[0]);
				assertEquals(1, game.itemCounts[10]);
				assertEquals(0, game.itemCounts[11]);
				// none in the bag, nothing happens
				game.assignSlot(0, 11);
				assertEquals(11, game.equipSlots[0]);
				// taking off armour trims HP and MP to the new maximums
				game.itemCounts[30] = 1;
				game.assignSlot(0, 30);
				// MP is set to its maximum with item 30 on, so releasing it must cut MP down to
				// the lower maximum.
				hero.mp = hero.getMaxMp();
				game.releaseSlot((byte) 0, (byte) 3);
				assertEquals(hero.getMaxMp(), hero.mp);
				assertEquals(1, game.itemCounts[30]);
				// the stats count what is worn: the sword's attack, the jade's MP
				assertEquals(hero.baseAttack + 20 + 6, hero.getAttack());
				// Item 30 goes back on before the MP check.
				game.assignSlot(0, 30);
				assertEquals(hero.baseMaxMp + 20 + 6, hero.getMaxMp());
				// the bag's tabs collect by kind
				game.itemCounts[1] = 3;
				game.itemCounts[40] = 1;
				// Item 1 is held three times yet gives one entry: each kind lists items, not
				// units.
				Vector consumables = game.collectItems(null, (byte) 0);
				assertEquals(1, consumables.size());
				assertEquals(1, ((ItemData) consumables.elementAt(0)).id);
				// Kind 1 finds only item 10 in the bag, since items 11 and 30 are worn; kind 4
				// finds item 40.
				assertEquals(1, game.collectItems(null, (byte) 1).size());
				assertEquals(1, game.collectItems(null, (byte) 4).size());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
