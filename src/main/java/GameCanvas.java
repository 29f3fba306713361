import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: an off-screen buffer that the scenes draw into, a stack of widget layers
 * painted over it, the soft-key labels, and the game thread that ticks the current scene.
 * Key codes: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key, raw
 * Canvas.KEY_NUM1/3/7/9; 0 means none.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	public static Image fontImage = Image.createImage(1, fontHeight);
	public static int screenWidth;
	public static int screenHeight;
	/** Soft-key labels by index: 0 confirm, 1 back, 2 value-added services, 3 menu. */
	private static final String[] SOFT_KEY_LABELS = { "确定", "返回", "增值服务", "菜单" };

	private MIDlet midlet;
	private ScreenFactory screenFactory;
	private Screen scene;
	private volatile byte pendingScene;
	private Image buffer;
	private Graphics bufferGraphics;
	/** The layers; the top one gets the keys. Pushing the widget already on top does nothing. */
	private Stack layers = new Stack() {
		public Object push(Object w) {
			// Returns w whether or not it was added.
			return isEmpty() || peek() != w ? super.push(w) : w;
		}
	};
	private byte softKeyLeft = -1;
	private byte softKeyRight = -1;
	/**
	 * Written by the event thread in keyPressed and keyReleased and read by the game thread, hence
	 * volatile.
	 */
	private volatile int key;
	private volatile int lastKey;
	private volatile boolean hidden;

	/**
	 * The game thread starts here, so setScreenFactory must run before the first setScene.
	 */
	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(font);
		new Thread(this).start();
	}

	public final void setScreenFactory(ScreenFactory screenFactory) {
		this.screenFactory = screenFactory;
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	/** Switches to scene id between two ticks of the game thread. */
	public final void setScene(byte id) {
		// 0 means no change is pending, so no scene can have id 0.
		pendingScene = id;
	}

	public final void run() {
		while (true) {
			if (pendingScene != 0) {
				Screen next = screenFactory.createScreen(pendingScene);
				pendingScene = 0;
				// A null from the factory keeps the current scene and its layers.
				if (next != null) {
					if (scene != null) {
						scene.exit();
					}
					// Layers of the old scene are closed before the new scene enters.
					clearScreen();
					scene = next;
					scene.enter(this);
					scene.activate();
				}
			}
			// While hidden, keys and frames stop, but a pending scene switch still happens.
			if (!hidden && scene != null) {
				int k = key;
				// Directions repeat while held; every other key is delivered once per press.
				if (k != 1 && k != 2 && k != 4 && k != 8) {
					key = 0;
				}
				if (layers.isEmpty()) {
					scene.onKey(k);
				} else {
					Widget top = getCurrent();
					// The right soft key reaches only a layer that shows a right label. That layer
					// is popped first and then gets the key.
					if (k == 64) {
						if (top.softKeyRight != -1) {
							dismiss();
							top.dispatchKey(k);
						}
					} else if (k != 16 && k != 32 || top.softKeyLeft != -1) {
						top.dispatchKey(k);
					}
				}
				flushFrame();
			}
			try {
				// About 30 ticks a second, plus the time a tick takes.
				Thread.sleep(33L);
			} catch (InterruptedException e) {
				// the MIDlet was destroyed
				return;
			}
		}
	}

	// ---- keys ----

	protected void keyPressed(int raw) {
		int code = mapKey(raw);
		key = code;
		lastKey = code;
	}

	protected void keyReleased(int raw) {
		// A release clears the key only if it is still the current one, so releasing an earlier
		// key does not cancel a newer press.
		if (key == mapKey(raw)) {
			key = 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		if (!layers.isEmpty()) {
			getCurrent().dispatchPointer(x, y);
		} else if (scene != null) {
			scene.onPointer(x, y);
		}
	}

	private int mapKey(int raw) {
		switch (raw) {
		// These pass through as their raw codes, which differ from 1, 2, 4, 8, 16, 32 and 64.
		case KEY_NUM1:
		case KEY_NUM3:
		case KEY_NUM7:
		case KEY_NUM9:
			return raw;
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16;
		// Soft keys are matched by raw code before getGameAction is asked.
		case -6:
		case -21:
		case 21:
		case -202:
			return 32;
		case -7:
		case -22:
		case 22:
		case -203:
			return 64;
		}
		int action;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key,
			// and such a key maps to 0.
			action = getGameAction(raw);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	/** The current key code, or 0; it is not consumed. */
	public final int pollKey() {
		return key;
	}

	public final int getLastKey() {
		return lastKey;
	}

	/** Forgets the key, so a held key counts as one press. */
	public final void clearKeys() {
		key = 0;
	}

	/** Forgets the key after the hero's action, so a held fire key acts once. */
	public final void refresh() {
		key = 0;
		repaint();
	}

	// ---- layers ----

	public final void pushWidget(Widget w) {
		layers.push(w);
		// The press that opened the layer is not delivered to it.
		key = 0;
	}

	/** StartupConfig's name for pushWidget. */
	public final void setScreen(Widget w) {
		pushWidget(w);
	}

	public final Widget getCurrent() {
		return layers.isEmpty() ? null : (Widget) layers.peek();
	}

	/** StartupConfig's name for getCurrent. */
	public final Widget getScreen() {
		return getCurrent();
	}

	public final Stack getStack() {
		return layers;
	}

	/** Closes the top layer. */
	public final void dismiss() {
		if (!layers.isEmpty()) {
			layers.pop();
		}
		key = 0;
	}

	/** StartupConfig's name for dismiss. */
	public final void restore() {
		dismiss();
	}

	/** Closes every layer. */
	public final void clearScreen() {
		layers.removeAllElements();
		key = 0;
	}

	/** Closes the layers under the top one; the top one stays. */
	public final void clearDialogs() {
		while (layers.size() > 1) {
			// Index 0 is the bottom of the stack.
			layers.removeElementAt(0);
		}
		key = 0;
	}

	// ---- soft keys ----

	public final void setSoftKeys(byte left, byte right) {
		softKeyLeft = left;
		softKeyRight = right;
	}

	public final void resetSoftKeys() {
		setSoftKeys((byte) -1, (byte) -1);
	}

	// ---- painting ----

	public final Graphics getGraphics() {
		return bufferGraphics;
	}

	/** The current scene, which can repaint itself into the buffer. */
	public final Screen getScene() {
		return scene;
	}

	public final void resetBuffer() {
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Shows one frame: the buffer, the layers and the soft-key labels. */
	public final void flushFrame() {
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		// With no layers, the canvas's own soft keys are shown. Otherwise the top layer's are
		// shown, and its -1 hides a label.
		byte left = softKeyLeft;
		byte right = softKeyRight;
		Object[] shown;
		// Copied under the stack's lock so the game thread can push or pop while this paints.
		synchronized (layers) {
			shown = new Object[layers.size()];
			layers.copyInto(shown);
		}
		for (int i = 0; i < shown.length; i++) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setFont(font);
			Widget w = (Widget) shown[i];
			w.paint(g);
			left = w.softKeyLeft;
			right = w.softKeyRight;
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(font);
		// Labels index SOFT_KEY_LABELS, so a shown value must be 0..3.
		if (left >= 0) {
			drawText(SOFT_KEY_LABELS[left], 2, getHeight() - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT, g);
		}
		if (right >= 0) {
			drawText(SOFT_KEY_LABELS[right], getWidth() - 2, getHeight() - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
		}
	}

	public void showNotify() {
		// The hidden flag makes pause and resume run once per change, even if a notification
		// repeats.
		if (hidden && scene != null) {
			scene.resume();
		}
		hidden = false;
	}

	public void hideNotify() {
		if (!hidden && scene != null) {
			scene.pause();
		}
		hidden = true;
	}

	/**
	 * Types text out on the buffer, one character every stepMs; fire or the left soft key shows it
	 * all, and once all is shown closes it. Blocks until then.
	 */
	public final void showText(String text, long stepMs) {
		// It waits for keyPressed to set key, so it must not run on the thread that delivers key
		// events.
		Vector lines = new Vector();
		wrapText(lines, text, screenWidth - 16);
		int shown = 0;
		boolean done = false;
		while (true) {
			int k = key;
			// The first press shows all the text, and a press after that closes it. done is set
			// only after the full text has been drawn once.
			if (k == 16 || k == 32) {
				key = 0;
				if (done) {
					return;
				}
				shown = text.length();
			}
			resetBuffer();
			// left counts characters across lines, and each line's length includes its '\n'. For
			// "ab\ncd" with shown 4, line one shows "ab" and line two shows "c".
			int left = shown;
			for (int i = 0; i < lines.size() && left > 0; i++) {
				String line = (String) lines.elementAt(i);
				// trim drops the '\n' and any edge spaces before drawing.
				drawText(line.substring(0, Math.min(left, line.length())).trim(), 8, 8 + i * fontHeight, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT, bufferGraphics);
				left -= line.length();
			}
			done = shown >= text.length();
			if (!done) {
				shown++;
			}
			flushFrame();
			try {
				Thread.sleep(stepMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// ---- text ----

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int textWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Appends s to out in lines no wider than maxW; a line keeps its '\n', so the lines join back
	 * to s. At least one line, and one character a line, is appended.
	 */
	public static void wrapText(Vector out, String s, int maxW) {
		int start = 0;
		int end = 0;
		while (end < s.length()) {
			char c = s.charAt(end);
			// The width includes the character at end, and if that overflows the line breaks
			// before it. end > start keeps at least one character per line, even a character wider
			// than maxW.
			if (end > start && font.substringWidth(s, start, end - start + 1) > maxW) {
				out.addElement(s.substring(start, end));
				start = end;
			}
			end++;
			if (c == '\n') {
				out.addElement(s.substring(start, end));
				start = end;
			}
		}
		// An empty s still gives one empty line. Text ending in '\n' gets no extra empty line.
		if (start < end || out.isEmpty()) {
			out.addElement(s.substring(start));
		}
	}

	/** Draws s in color with a one-pixel outline in edgeColor. */
	public static void drawText(String s, int x, int y, int color, int edgeColor, int anchor, Graphics g) {
		g.setFont(font);
		g.setColor(edgeColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** A bar len wide and thick high at (x,y), shading from c1 on top to c2 at the bottom. */
	public static void drawGauge(int c1, int c2, int x, int y, int len, int thick, int p7, int p8, boolean p9, Graphics g) {
		// Row 0 is c1 and every lower row is c2. A len of 0 or less draws nothing.
		for (int row = 0; row < thick && len > 0; row++) {
			g.setColor(row == 0 ? c1 : c2);
			g.fillRect(x, y + row, len, 1);
		}
	}

	// ---- images ----

	/** Loads an image, or prints why not and returns null. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image: " + path);
			e.printStackTrace();
			return null;
		}
	}

	public static Image[] loadImages(String path, int cw, int ch) {
		return sliceImage(loadImage(path), cw, ch);
	}

	/** Cuts src into cw x ch cells, left to right, then top to bottom. */
	public static Image[] sliceImage(Image src, int cw, int ch) {
		// Pixels that do not fill a whole cell at the right and bottom are dropped. A 50x20 image
		// cut into 16x16 cells gives 3 cells.
		int cols = src.getWidth() / cw;
		Image[] cells = new Image[cols * (src.getHeight() / ch)];
		for (int i = 0; i < cells.length; i++) {
			// Parsed as (i % cols) * cw and (i / cols) * ch.
			cells[i] = Image.createImage(src, i % cols * cw, i / cols * ch, cw, ch, 0);
		}
		return cells;
	}

	public static void drawRegion(Graphics g, Image src, int xSrc, int ySrc, int w, int h, int transform, int xDst, int yDst, int anchor) {
		g.drawRegion(src, xSrc, ySrc, w, h, transform, xDst, yDst, anchor);
	}
}
