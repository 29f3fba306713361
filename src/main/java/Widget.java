/*
 * Base class for boxed screens. It holds position and size, draws two bordered frame styles,
 * animates a frame that opens from half height, filters held keys and routes input. Widgets link
 * through parent, and addChild appends to the end of that chain, so the widget added last is the
 * root. dispatchKey and dispatchPointer send input to that root, and paint walks up the chain,
 * painting dirty widgets and always the root.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
	protected static int paddingX = 3;
	protected static int paddingY = 3;
	
	public static Image leftEdgeImage;
	public static Image rightEdgeImage;
	public static Image grooveImage;
	
	protected int posX;
	protected int posY;
	
	protected int width;
	protected int height;
	
	/**
	 * Remaining slide in pixels: the frame is drawn smaller by this amount, which drops by stepX
	 * or stepY on each animated paint.
	 */
	private int slideW;
	private int slideH;
	private int stepX;
	private int stepY;
	
	private ActionListener listener;
	
	byte softKeyLeft;
	byte softKeyRight;
	
	Widget parent;
	private boolean dirty;
	
	/**
	 * Key being held and the time it was first pressed, used by checkKeyRepeat.
	 */
	private int heldKey;
	private long pressTime;
	private long lastRepeatTime;
	
	static {
		try {
			Sprite.loadSprite("warinfo", null, false);
			leftEdgeImage = Sprite.getSprite("warinfoleft", false).toImage();
			rightEdgeImage = Sprite.getSprite("warinforight", false).toImage();
			grooveImage = Sprite.getSprite("warinfogroove", false).toImage();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getPaddingY() {
		return paddingY;
	}

	public Widget() {
		stepX = 12;
		stepY = 12;
		softKeyLeft = -1;
		softKeyRight = -1;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
		// Example: a 176 x 64 size keeps stepX at 12 and sets stepY to 64 / max(1, 88 / 12) = 64 /
		// 7 = 9. Steps are never reset, so a later call starts from the values left here.
		slideW = w >> 1;
		slideH = h >> 1;
		if (height > width) {
			// A dimension under twice the step takes its whole slide in one frame.
			stepX = width / Math.max(1, slideH / stepY);
		}
		if (width > height) {
			stepY = height / Math.max(1, slideW / stepX);
		}
		// Only the vertical slide remains, so the frame opens, centred, from half height to full
		// height. With slideH 32 and stepY 9, the slide goes 32, 23, 14, 5, 0, and the fifth paint
		// returns true.
		slideW = 0;
	}

	public final void setPosition(int left, int top) {
		posX = left;
		posY = top;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	protected final boolean checkKeyRepeat(int key) {
		// Key 0 clears the held key. The held key repeated within 300 ms of its first press
		// returns true so that callers ignore it, and a new key restarts the timer.
		if (key == 0) {
			if (heldKey != 0) {
				heldKey = 0;
			}
		} else if (heldKey != 0 && heldKey == key) {
			long now = System.currentTimeMillis();
			if (now - pressTime < 300) {
				return true;
			}
			if (now - lastRepeatTime >= 0) {
				lastRepeatTime = now;
			}
		} else {
			heldKey = key;
			pressTime = System.currentTimeMillis();
		}
		return false;
	}

	public final byte getSoftKeyLeft() {
		return softKeyLeft;
	}

	public final byte getSoftKeyRight() {
		return softKeyRight;
	}

	public abstract void onKey(int key);

	public abstract boolean onPointer(int x, int y);
	
	public abstract void onPaint(Graphics g);
	
	public final boolean paintOpening(Graphics g) {
		// Draws the frame inset by half the remaining slide on each side, then shrinks the slide.
		// It returns true only on a paint where both slides are already 0.
		drawFrame(posX + (slideW >> 1), posY + (slideH >> 1), width - slideW, height - slideH, g);
		if (slideW == 0 && slideH == 0) {
			return true;
		}
		if (slideW != 0) {
			slideW -= stepX;
			if (slideW < 0) {
				slideW = 0;
			}
		}
		if (slideH != 0) {
			slideH -= stepY;
			if (slideH < 0) {
				slideH = 0;
			}
		}
		return false;
	}

	public final boolean paintClosing(Graphics g) {
		// Same slide as paintOpening, drawn in the lighter drawFrameAlt style.
		drawFrameAlt(posX + (slideW >> 1), posY + (slideH >> 1), width - slideW, height - slideH, g);
		if (slideW == 0 && slideH == 0) {
			return true;
		}
		if (slideW != 0) {
			slideW -= stepX;
			if (slideW < 0) {
				slideW = 0;
			}
		}
		if (slideH != 0) {
			slideH -= stepY;
			if (slideH < 0) {
				slideH = 0;
			}
		}
		return false;
	}

	public static void drawFrame(int x, int y, int w, int h, Graphics g) {
		// Fills the frame, then draws a dark outer and a dark inner border with a light line
		// between them. When loaded, the edge images hang from the top corners with their top at
		// y.
		g.setClip(x, y, w, h);
		g.setColor(0xBA8E47);
		g.fillRect(x, y, w, h);
		g.setColor(0x664706);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0xF2F1C3);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		// rightEdgeImage is set last in the static block, so when it is non-null leftEdgeImage is
		// set too; the left image's width places both corners.
		if (rightEdgeImage != null) {
			int y2 = y + leftEdgeImage.getHeight();
			int imgW = leftEdgeImage.getWidth();
			g.drawImage(leftEdgeImage, x, y2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(rightEdgeImage, x + w - imgW, y2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public static void drawFrameAlt(int x, int y, int w, int h, Graphics g) {
		g.setClip(x, y, w, h);
		g.setColor(0xF9E1A3);
		g.fillRect(x, y, w, h);
		g.setColor(0x664706);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		g.setColor(0xF2F1C3);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		if (rightEdgeImage != null) {
			int y2 = y + leftEdgeImage.getHeight();
			int imgW = leftEdgeImage.getWidth();
			g.drawImage(leftEdgeImage, x, y2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(rightEdgeImage, x + w - imgW, y2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final void setListener(ActionListener l) {
		listener = l;
	}

	public final void dispatchKey(int key) {
		// Climbs to the root. A root listener takes 0x20 as select, 0x40 as cancel and 0x10 as
		// menu; any other key, or any key when there is no listener, goes to the root's onKey.
		Widget w = this;
		while (w.parent != null) {
			w = w.parent;
		}
		if (w.listener != null) {
			if (key == 0x20) {
				w.listener.onSelect(w);
				return;
			}
			if (key == 0x40) {
				w.listener.onCancel(w);
				return;
			}
			if (key == 0x10) {
				w.listener.onMenu(w);
				return;
			}
		}
		w.onKey(key);
	}

	public final boolean dispatchPointer(int x, int y) {
		Widget w = this;
		while (w.parent != null) {
			w = w.parent;
		}
		return w.onPointer(x, y);
	}

	public final void setSoftKeys(byte left, byte right) {
		softKeyLeft = left;
		softKeyRight = right;
	}

	public final void markDirty(boolean immediate) {
		// The argument has no effect here; the widget is only flagged for the next paint.
		dirty = true;
	}

	public final void paint(Graphics g) {
		Widget w = this;
		while (true) {
			// Each dirty widget from this one upward is painted and cleared, and the root is
			// painted on every call.
			if (w.dirty || w.parent == null) {
				w.onPaint(g);
				w.dirty = false;
			}
			if (w.parent == null) {
				return;
			}
			w = w.parent;
		}
	}

	public final void addChild(Widget widget) {
		dirty = true;
		// Hands the new widget up the chain until a widget without a parent adopts it, so it
		// becomes the new root. Each widget passed on the way is marked dirty.
		if (parent != null) {
			parent.addChild(widget);
		} else {
			parent = widget;
		}
	}
}
