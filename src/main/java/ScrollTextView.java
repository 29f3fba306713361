/*
 * Scrollable text box that splits a string into coloured segments, wraps them into numbered rows
 * and paints only the rows inside its visible window. layoutText must run before the first paint,
 * since it builds the segment list and the row counts that onKey and onPaint read. onKey only
 * raises a scroll flag. onPaint then shifts the text a few pixels per frame and commits the row
 * change once a full line has passed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTextView extends Widget {
	private GameCanvas owner;
	private int lineHeight;
	/**
	 * Rows shown at once; layoutText lowers the requested count when the box would not fit on
	 * screen.
	 */
	private int visibleLines;
	/**
	 * Row number at the top of the window, kept between 0 and totalLines - visibleLines by onKey.
	 */
	private int scrollPos;
	private int totalLines;
	private Vector lines;
	/**
	 * Static, so it is shared by every instance; layoutText assigns it only when the text has more
	 * rows than fit.
	 */
	private static Sprite arrowSprite;
	private int arrowIndex;
	private boolean scrollingDown;
	private boolean scrollingUp;
	/**
	 * Pixel shift of the text during a scroll: positive while scrolling down, negative while
	 * scrolling up, and reset to 0 when the row change is committed.
	 */
	private int scrollOffset;
	private int scrollStep;
	/**
	 * When true, onPaint plays the widget's sliding frame before it draws any text.
	 */
	boolean animated;

	/**
	 * The line height is the font unit plus 2 pixels. Scrolling moves a quarter unit per frame, so
	 * a line takes about five paints.
	 */
	public ScrollTextView(GameCanvas owner, int width, int height) {
		this.lineHeight = 2;
		this.arrowIndex = -1;
		this.scrollStep = GameCanvas.fontHeight >> 2;
		this.animated = true;
		lineHeight += GameCanvas.fontHeight;
		this.owner = owner;
		setSize(width, height);
	}

	public ScrollTextView(GameCanvas owner) {
		this.lineHeight = 2;
		this.arrowIndex = -1;
		this.scrollStep = GameCanvas.fontHeight >> 2;
		this.animated = true;
		lineHeight += GameCanvas.fontHeight;
		this.owner = owner;
		setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	public final void layoutText(String text, int rows) {
		// Copy kept for the fallback layout, because the parsing loop below cuts text down as it
		// goes.
		String originalText = new String(text);
		int wrapWidth = width;
		if (arrowIndex != -1) {
			wrapWidth = width - ((Image) null).getWidth();
		}

		try {
			if (lines == null) {
				lines = new Vector();
			} else {
				lines.removeAllElements();
			}

			visibleLines = rows;
			// Height is the rows plus top and bottom padding plus a 2-pixel border. For example,
			// lineHeight 14, 4 rows and padding 3 give 2 + 56 + 6 = 64. On a 60-pixel screen the
			// height is capped at 60 and the rows drop to (60 - 8) / 14 = 3.
			int desiredHeight = 2 + (visibleLines * lineHeight + (paddingY << 1));
			if (desiredHeight > GameCanvas.getScreenHeight()) {
				desiredHeight = GameCanvas.getScreenHeight();
				visibleLines = (desiredHeight - ((paddingY << 1) + 2)) / lineHeight;
			}

			setSize(width, desiredHeight);
			WrappedText wrappedText = null;

			try {
				// '#' plus a colour code ('r' red, 'w' white, other black) opens a segment closed by the next '#'
				int separatorIndex;
				while ((separatorIndex = text.indexOf('#')) != -1) {
					if (separatorIndex != 0) {
						// Text before a marker becomes a black segment. Each new segment gets the
						// previous segment's spare and height, or 0 for the first one.
						wrappedText = new WrappedText(this, 0, text.substring(0, separatorIndex),
								wrappedText == null ? 0 : wrappedText.spare, wrappedText == null ? 0 : wrappedText.height,
								wrapWidth);
						lines.addElement(wrappedText);
					}

					char colorCode = text.charAt(separatorIndex + 1);
					int color = (colorCode == 'r') ? 0xFF0000
							: (colorCode != 'b' && colorCode == 'w') ? 0xFFFFFF
							: 0;
					text = text.substring(separatorIndex + 2, text.length());
					// Without a closing '#', this index is -1 and substring throws. The inner
					// catch then ends parsing, and the text that remains is laid out below as one
					// black segment.
					int nextSeparatorIndex = text.indexOf('#');
					wrappedText = new WrappedText(this, color, text.substring(0, nextSeparatorIndex),
							wrappedText == null ? 0 : wrappedText.spare, wrappedText == null ? 0 : wrappedText.height,
							wrapWidth);
					lines.addElement(wrappedText);
					text = text.substring(nextSeparatorIndex + 1, text.length());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (text != null && text.length() > 0) {
				wrappedText = new WrappedText(this, 0, text, wrappedText == null ? 0 : wrappedText.spare,
						wrappedText == null ? 0 : wrappedText.height, wrapWidth);
				lines.addElement(wrappedText);
			}

			int lineNumber = 0;
			WrappedText previous = null;

			// Row numbering runs across segments: each assignLineNumbers call gets the running
			// number and returns the value the next segment starts from.
			for (int i = 0; i < lines.size(); ++i) {
				previous = (WrappedText) lines.elementAt(i);
				lineNumber = previous.assignLineNumbers(lineNumber);
			}

			// onPaint continues the next segment on a row whose segment has positive spare, so
			// when the last segment has spare left, one more row is added to the total.
			if (previous != null && previous.spare > 0) {
				++lineNumber;
			}

			totalLines = lineNumber;
			if (totalLines > visibleLines) {
				// Only the down arrow is stored in arrowSprite; the up arrow is loaded, but the
				// sprite returned for it is not kept.
				Sprite.loadSprite("arrowup", null, false);
				Sprite.getSprite("arrowup", false);
				Sprite.loadSprite("arrowdown", null, false);
				arrowSprite = Sprite.getSprite("arrowdown", false);
			}
		} catch (Exception e) {
			// Any failure in the layout above falls back to one black segment holding the raw
			// text, markers included, and then counts the rows the same way.
			e.printStackTrace();
			lines = new Vector();
			WrappedText wrappedText = new WrappedText(this, 0, originalText, 0, 0, wrapWidth);
			lines.addElement(wrappedText);

			int lineNumber = 0;
			WrappedText previous = null;

			for (int i = 0; i < lines.size(); ++i) {
				previous = (WrappedText) lines.elementAt(i);
				lineNumber = previous.assignLineNumbers(lineNumber);
			}

			if (previous != null && previous.spare > 0) {
				++lineNumber;
			}

			totalLines = lineNumber;
			if (totalLines > visibleLines) {
				Sprite.loadSprite("arrowup", null, false);
				Sprite.getSprite("arrowup", false);
				Sprite.loadSprite("arrowdown", null, false);
				arrowSprite = Sprite.getSprite("arrowdown", false);
			}
		}
	}

	@Override
	public final void onKey(int key) {
		// While a key is held down, checkKeyRepeat swallows it for its first 300 ms.
		if (checkKeyRepeat(key)) {
			return;
		}
		// Keys 2 and 16 ask for one row down and key 1 for one row up. Each only sets a flag that
		// onPaint carries out, and no move is requested past either end.
		if (key == 2 || key == 16) {
			if (scrollPos >= totalLines - visibleLines) {
				return;
			}
			scrollingDown = true;
		} else if (key == 1 && scrollPos > 0) {
			scrollingUp = true;
		}
	}

	public final boolean isAtEnd() {
		// Also true when all the text fits, since totalLines - visibleLines is then zero or
		// negative.
		if (scrollPos >= totalLines - visibleLines) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean onPointer(int x, int y) {
		return false;
	}

	@Override
	public final void onPaint(Graphics g) {
		if (animated) {
			// Until the frame's slide has finished, paintClosing returns false and no text is
			// drawn that frame.
			if (!paintClosing(g)) {
				return;
			}
		} else {
			Widget.drawFrame(posX, posY, width, height, g);
		}

		int arrowOffset = 0;
		if (arrowIndex == 0) {
			arrowOffset = ((Image) null).getWidth();
		}

		int startX = posX + 1 + paddingX + arrowOffset;
		int startY = posY + 1 + paddingY;

		// Clips to the inside of the border and padding, so that shifted text stays inside the
		// frame.
		g.setClip(startX, startY, width - (paddingX << 1) - 2, height - (paddingY << 1) - 2);

		int lineCount = lines.size();
		// Starting scrollOffset pixels above startY moves every row up while scrolling down, and
		// down while scrolling up.
		int y = startY - scrollOffset;
		int x = startX;

		for (int i = 0; i < lineCount; ++i) {
			WrappedText currentLine = (WrappedText) lines.elementAt(i);
			int lineLength = currentLine.lineNumbers.length;
			g.setColor(currentLine.indent);
			int lastX = x;
			boolean drawn = false;

			for (int j = 0; j < lineLength; ++j) {
				// Only rows numbered from scrollPos up to, but not including, scrollPos +
				// visibleLines are drawn. Each drawn row moves y down one line and x back to the
				// left edge.
				if (currentLine.lineNumbers[j] >= scrollPos && currentLine.lineNumbers[j] < scrollPos + visibleLines) {
					g.drawString(currentLine.lines[j], x, y, Graphics.TOP | Graphics.LEFT);
					lastX = x;
					x = startX;
					y += lineHeight;
					drawn = true;
				}
			}

			// With spare space left, the pen steps back up to this segment's last row and moves
			// right by that row's text width, so the next segment continues on the same row in its
			// own colour.
			if (drawn && currentLine.spare > 0) {
				y -= lineHeight;
				x = lastX + GameCanvas.textWidth(currentLine.lines[lineLength - 1]);
			}
		}

		// scrollPos only changes once the pixel offset reaches a full line height, so text glides
		// smoothly.
		if (scrollingDown) {
			scrollOffset += scrollStep;
			// Example: fontHeight 12 gives lineHeight 14 and step 3, so the offset runs 3, 6, 9,
			// 12, 15 and the row change commits on the fifth paint.
			if (scrollOffset >= lineHeight) {
				scrollOffset = 0;
				scrollingDown = false;
				++scrollPos;
			}
		} else if (scrollingUp) {
			scrollOffset -= scrollStep;
			if (scrollOffset <= -lineHeight) {
				scrollOffset = 0;
				scrollingUp = false;
				--scrollPos;
			}
		}

		// Resets the clip to the whole screen so that the arrow, drawn on the bottom border, is
		// not cut off.
		g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		// arrowSprite is loaded when the text has more lines than visible rows, the only case in
		// which this test is true.
		if (scrollPos + visibleLines < totalLines) {
			// The down arrow is centred on the bottom edge and advances one animation frame per
			// paint while rows remain below the window.
			arrowSprite.paint(posX + (width >> 1) - 2, posY + height - 2, g);
			arrowSprite.nextFrame();
		}
	}

	/**
	 * Exposes the horizontal padding that all widgets share.
	 */
	public static int getPaddingX() {
		return paddingX;
	}
}
