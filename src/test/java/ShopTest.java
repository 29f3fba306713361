import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The merchant's shop, bought from and sold to as a player does. */
public class ShopTest {

	/** Walks to the merchant and talks until his shop opens. */
	static ShopPanel open() throws Exception {
		// These walks end beside the merchant. The first FIRE opens his words and the second opens
		// the shop.
		Game.walk(3, 4);
		Game.walk(0, 3);
		Game.press(Game.FIRE);
		Game.untilTop(ScrollTextView.class);
		Game.press(Game.FIRE);
		Game.untilTop(ShopPanel.class);
		return (ShopPanel) Game.canvas.getCurrent();
	}

	/** Which options the amount popup now open offers disabled. */
	static String disabled() throws Exception {
		Game.untilTop(ItemMenu.class);
		// One flag per amount option, in menu order.
		return Arrays.toString((boolean[]) Game.get(Game.canvas.getCurrent(), "itemDisabled"));
	}

	@Test
	public void buyingTakesTheGoldAndAddsTheItems() throws Throwable {
		Game.boot(Game.home(), Buy.class);
	}

	public static class Buy implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				game.itemCounts[0] = 100;
				ShopPanel shop = open();
				ItemData[] goods = ((ItemData[][]) Game.get(shop, "items"))[0];
				assertEquals("100 101 1 2 10 20", goods[0].id + " " + goods[1].id + " " + goods[2].id + " " + goods[3].id + " "
						+ goods[4].id + " " + goods[5].id);
				// Item 1 is the third of the goods, so the cursor moves down two rows.
				Game.press(Game.DOWN, 2);
				assertEquals("恢复50点生命", ((String[]) Game.get(shop, "descLines"))[0]);
				// 100 gold buys one or five at 20, not ten
				Game.press(Game.FIRE);
				// The options are 1, 5 and 10 at 20 each: 20 and 100 are affordable, 200 is not.
				assertEquals("[false, false, true]", disabled());
				Game.press(Game.DOWN);
				Game.press(Game.FIRE);
				Game.untilTop(ShopPanel.class);
				assertEquals(0, game.itemCounts[0]);
				assertEquals(5, game.itemCounts[1]);
				// The bought items fill the sell tab with one row.
				assertEquals(1, ((ItemData[][]) Game.get(shop, "items"))[1].length);
				// with no gold left, nothing can be bought
				Game.press(Game.FIRE);
				assertEquals("[true, true, true]", disabled());
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(ShopPanel.class);
				// the bag of gold goes through its purchase prompt and pays 20000
				Game.press(Game.UP, 2);
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.press(Game.SOFT_LEFT);
				Game.confirmUntil(ShopPanel.class);
				assertEquals(20000, game.itemCounts[0]);
				assertEquals(1, Counter.take(12, 1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void sellingPaysHalfThePriceAndDropsTheRowAtZero() throws Throwable {
		Game.boot(Game.home(), Sell.class);
	}

	public static class Sell implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				game.itemCounts[1] = 5;
				game.itemCounts[2] = 1;
				game.itemCounts[40] = 1;
				ShopPanel shop = open();
				Game.press(Game.RIGHT);
				assertEquals(1, Game.get(shop, "tab"));
				// the key item is not for sale
				ItemData[] bag = ((ItemData[][]) Game.get(shop, "items"))[1];
				// Items 1, 2 and 40 are held, but only two rows are listed.
				assertEquals(2, bag.length);
				assertEquals(1, bag[0].id);
				// five held: one, five or all, not ten
				Game.press(Game.FIRE);
				// The options are 1, 5, 10 and all; with five held, only 10 is beyond reach.
				assertEquals("[false, false, true, false]", disabled());
				Game.press(Game.DOWN);
				Game.press(Game.FIRE);
				Game.untilTop(ShopPanel.class);
				// Five sold at half of 20 pay 5 × 10 = 50.
				assertEquals(50, game.itemCounts[0]);
				assertEquals(0, game.itemCounts[1]);
				bag = ((ItemData[][]) Game.get(shop, "items"))[1];
				assertEquals(1, bag.length);
				assertEquals(2, bag[0].id);
				// one held: one or all
				Game.press(Game.FIRE);
				assertEquals("[false, true, true, false]", disabled());
				Game.press(Game.FIRE);
				Game.untilTop(ShopPanel.class);
				// One of item 2 pays 15, so 50 + 15 = 65.
				assertEquals(65, game.itemCounts[0]);
				// A tab that has run empty is null, not an empty array.
				assertNull(((ItemData[][]) Game.get(shop, "items"))[1]);
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(null);
				// Leaving the shop clears the hero's target.
				assertNull(game.players[0].target);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
