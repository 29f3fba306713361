import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The canvas rules the screens and menus rest on: key codes, their delivery, the layer stack. */
public class GameCanvasTest {

	/** Records what reaches a widget's listener. */
	public static class Heard implements ActionListener {
		String heard = "";

		public void onMenu(Widget w) {
			heard += "menu ";
		}

		public void onSelect(Widget w) {
			heard += "select ";
		}

		public void onCancel(Widget w) {
			// The stack size at cancel shows whether the layer was closed before the listener
			// heard of it.
			heard += "cancel" + Game.canvas.getStack().size() + " ";
		}
	}

	static ItemMenu menu() {
		return new ItemMenu(ItemMenu.menuWidth, 3, null, new String[] { "a", "b" }, null, null, Game.canvas);
	}

	@Test
	public void keysMapToTheGameCodesAndALayerStackUnderTheTop() throws Throwable {
		Game.boot(Game.home(), KeysAndLayers.class);
	}

	public static class KeysAndLayers implements Runnable {
		public void run() {
			try {
				GameCanvas canvas = Game.canvas;
				// Stops the game loop so none of these keys are read by it.
				canvas.hideNotify();
				// Arrows, fire and soft keys become bits 1 to 64; keys 2 and 5 act as up and fire;
				// other keys keep their own code.
				int[][] keys = { { Game.UP, 1 }, { Game.DOWN, 2 }, { Game.LEFT, 4 }, { Game.RIGHT, 8 }, { Game.FIRE, 16 },
						{ Game.SOFT_LEFT, 32 }, { Game.SOFT_RIGHT, 64 }, { Canvas.KEY_NUM2, 1 }, { Canvas.KEY_NUM5, 16 },
						{ Canvas.KEY_NUM1, Canvas.KEY_NUM1 }, { Canvas.KEY_NUM9, Canvas.KEY_NUM9 } };
				for (int[] key : keys) {
					canvas.keyPressed(key[0]);
					assertEquals("key " + key[0], key[1], canvas.pollKey());
					canvas.keyReleased(key[0]);
					assertEquals(0, canvas.pollKey());
					// The last key is remembered after release.
					assertEquals(key[1], canvas.getLastKey());
				}
				// letting go of another key keeps the one held
				canvas.keyPressed(Game.UP);
				canvas.keyReleased(Game.DOWN);
				assertEquals(1, canvas.pollKey());
				canvas.clearKeys();
				assertEquals(0, canvas.pollKey());
				// a widget is pushed once, whoever pushes it
				ItemMenu a = menu(), b = menu();
				canvas.pushWidget(a);
				canvas.pushWidget(a);
				// With a also put on the stack by hand, the stack still holds it once.
				canvas.getStack().push(canvas.getCurrent());
				assertEquals(1, canvas.getStack().size());
				canvas.pushWidget(b);
				assertSame(b, canvas.getCurrent());
				// forgetting keys keeps the layers; dismiss closes the top one
				canvas.keyPressed(Game.FIRE);
				canvas.clearKeys();
				assertEquals(0, canvas.pollKey());
				assertSame(b, canvas.getCurrent());
				canvas.dismiss();
				assertSame(a, canvas.getCurrent());
				// clearing dialogs keeps the top one
				canvas.pushWidget(b);
				// Only the layers under the top are dropped.
				canvas.clearDialogs();
				assertEquals(1, canvas.getStack().size());
				assertSame(b, canvas.getCurrent());
				canvas.clearScreen();
				assertNull(canvas.getCurrent());
				canvas.dismiss();
				assertNull(canvas.getCurrent());
				// boxes narrower or lower than two slide steps still size
				new ItemMenu(0, 0, 10, 20, null, new String[] { "a" }, null, canvas);
				new ItemMenu(0, 0, 20, 10, null, new String[] { "a" }, null, canvas);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void directionsRepeatWhileHeldOtherKeysCountOncePerPress() throws Throwable {
		Game.boot(Game.home(), Delivery.class);
	}

	public static class Delivery implements Runnable {
		public void run() {
			try {
				final GameScreen game = Game.newGame();
				// held, the right arrow walks on
				Game.walk(3, 0);
				Game.push(Game.RIGHT);
				// A 300 ms hold from x 5 walks on at least two cells.
				assertTrue(game.players[0].x >= 7);
				// held, the left soft key opens the menu once and nothing in it
				Game.push(Game.SOFT_LEFT);
				Game.untilTop(ItemMenu.class);
				// The held key opened the menu once.
				assertEquals(2, Game.canvas.getStack().size());
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(null);
				Game.idle();
				// keys go to the top layer: confirm only where its left soft key is set, and
				// cancel closes it before its listener hears of it
				Heard heard = new Heard();
				ItemMenu top = menu();
				top.setListener(heard);
				// Left soft key unset: FIRE and SOFT_LEFT go unheard while DOWN still moves the
				// cursor.
				top.setSoftKeys((byte) -1, (byte) 1);
				Game.canvas.pushWidget(top);
				Game.press(Game.FIRE);
				Game.press(Game.SOFT_LEFT);
				Game.press(Game.DOWN);
				assertEquals("", heard.heard);
				assertEquals(1, top.getCursor());
				top.setSoftKeys((byte) 0, (byte) 1);
				Game.press(Game.FIRE);
				Game.press(Game.SOFT_LEFT);
				Game.press(Game.SOFT_RIGHT);
				// The three presses are heard as menu, select and cancel, and cancel finds the
				// stack empty.
				assertEquals("menu select cancel0 ", heard.heard);
				assertNull(Game.canvas.getCurrent());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
