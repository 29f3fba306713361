/*
 * A scrolling list of text rows, or in one mode image rows, with an optional wrapped title, a
 * cursor, disabled rows, a proportional scrollbar and sideways scrolling of a selected name too
 * wide to fit. The constructors size and place the box and call initItems. onKey moves cursorIndex
 * and scrollTop, onPaint draws rows from scrollTop and records their tops in rowTops, and
 * onPointer reads rowTops back to map taps to rows. The static originX and originY are shared with
 * other panels, and each constructor recentres them on a canvas larger than menuWidth by
 * menuHeight. selectItem and selectItemWithHint run blocking loops that push the menu, feed it
 * keys and return the choice.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu extends Widget {
    private GameCanvas canvas;
    private String[] headerLines;
    private String[] itemNames;
    private Image[] itemIcons;
    private byte[] itemValues;
    /**
     * When set, a true entry makes getCursor and getValue report -1 for that row and changes how
     * the row is painted.
     */
    private boolean[] itemDisabled;
    private int visibleRows;
    /**
     * Index into itemNames; onKey keeps it within scrollTop .. scrollTop + visibleRows - 1.
     */
    private int cursorIndex;
    private int scrollTop;
    private int rowHeight = GameCanvas.fontHeight + 2;
    private int iconOffset;
    public static int menuWidth = 176;
    public static int menuHeight = 208;
    public static int originX = 0;
    public static int originY = 0;
    private boolean bigIcons = false;
    private Image[] bigImages;
    /**
     * Sideways pixel offset of the selected row's text; textScrollBack true means it is moving
     * left.
     */
    private int textScroll;
    private boolean textScrollBack = true;
    private boolean drawFrame = true;
    /**
     * Top y of each painted row, filled by onPaint and used by onPointer; null until the first
     * paint.
     */
    private int[] rowTops;

    public ItemMenu(int boxW, int rows, String title, String[] names, Image[] images, byte[] values, GameCanvas canvas) {
        this.canvas = canvas;
        // E.g. a 240-pixel canvas gives originX (240 - 176) >> 1 = 32; on a smaller canvas the
        // previous value stays.
        if (canvas.getWidth() > menuWidth) {
            originX = (canvas.getWidth() - menuWidth) >> 1;
        }
        if (canvas.getHeight() > menuHeight) {
            originY = (canvas.getHeight() - menuHeight) >> 1;
        }
        this.visibleRows = rows;
        // Height fits the rows plus padding plus 2 for the border, e.g. 4 rows of 14 with padding
        // 4 give 56 + 8 + 2 = 66; the box is then centred on the screen.
        setSize(boxW, rows * rowHeight + (paddingY << 1) + 2);
        setPosition(GameCanvas.getScreenWidth() - width >> 1, GameCanvas.getScreenHeight() - height >> 1);
        initItems(title, names, images, values);
        // A short list shrinks the box to its own row count and recentres it vertically while
        // keeping posX; visibleRows stays at rows.
        if (names.length + headerLines.length < rows) {
            int count = names.length + headerLines.length;
            setSize(width, count * rowHeight + (paddingY << 1) + 2);
            setPosition(posX, GameCanvas.getScreenHeight() - height >> 1);
        }
        bigIcons = false;
    }

    /**
     * Places the box at a given rectangle and derives visibleRows from its height. initItems gets
     * no title here, so headerLines is empty and every row holds an item.
     */
    public ItemMenu(int left, int top, int boxW, int boxH, String title, String[] names, byte[] values, GameCanvas canvas) {
        this.canvas = canvas;
        if (canvas.getWidth() > menuWidth) {
            originX = (canvas.getWidth() - menuWidth) >> 1;
        }
        if (canvas.getHeight() > menuHeight) {
            originY = (canvas.getHeight() - menuHeight) >> 1;
        }
        setSize(boxW, boxH);
        setPosition(left, top);
        initItems(null, names, null, values);
        // E.g. height 66 with padding 4 and rowHeight 14 gives (66 - 8 - 2) / 14 = 4 rows.
        visibleRows = ((boxH - (paddingY << 1) - 2) / rowHeight) - headerLines.length;
        bigIcons = false;
    }

    /**
     * Image-row mode: a fixed 50-pixel-wide box at 0, 0 with 16-pixel rows, where onPaint draws
     * bigImages[i] in place of each row's name.
     */
    public ItemMenu(int left, int top, int boxW, int boxH, String title, String[] names, byte[] values, GameCanvas canvas, boolean big, Image[] images) {
        this.canvas = canvas;
        if (canvas.getWidth() > menuWidth) {
            originX = (canvas.getWidth() - menuWidth) >> 1;
        }
        if (canvas.getHeight() > menuHeight) {
            originY = (canvas.getHeight() - menuHeight) >> 1;
        }
        setSize(50, boxH);
        setPosition(0, 0);
        initItems(null, names, null, values);
        // rowHeight must be set before visibleRows is derived from it.
        rowHeight = 16;
        visibleRows = ((boxH - (paddingY << 1) - 2) / rowHeight) - headerLines.length;
        bigIcons = true;
        bigImages = images;
    }

    private void initItems(String title, String[] names, Image[] icons, byte[] values) {
        if (title != null) {
            Vector lines = new Vector();
            // The title is wrapped to the box width less padding, giving one header line per
            // wrapped piece.
            GameCanvas.wrapText(lines, title, width - paddingX - 2);
            headerLines = new String[lines.size()];
            lines.copyInto(headerLines);
        } else {
            headerLines = new String[0];
        }
        // Trailing "-" entries, which SkillPanel gives for empty skill slots, are dropped because
        // count ends one past the last other entry: {"A", "-", "B", "-", "-"} keeps three rows.
        // count starts at 1, so a list of only "-" keeps its first row.
        int count = 1;
        for (int i = 0; i < names.length; i++) {
            if (names[i] != "-") {
                count = i + 1;
            }
        }
        itemNames = new String[count];
        for (int j = 0; j < count; j++) {
            itemNames[j] = names[j];
        }
        itemIcons = icons;
        itemValues = values;
        if (icons != null) {
            // Text starts after the first icon plus a 2-pixel gap, or 1 pixel in when there are no
            // icons.
            iconOffset = icons[0].getWidth() + 1 + 1;
        } else {
            iconOffset = 1;
        }
    }

    public final void onKey(int keyCode) {
        if (checkKeyRepeat(keyCode)) {
            return;
        }
        // 1 = up
        if (keyCode == 1) {
            cursorIndex--;
            // Moving up from the first row wraps to the last and scrolls so that it is the bottom
            // visible row, e.g. 10 items and 4 visible rows give cursor 9 and scrollTop 6.
            if (cursorIndex < 0) {
                cursorIndex = itemNames.length - 1;
                if (visibleRows < itemNames.length) {
                    scrollTop = itemNames.length - visibleRows;
                }
            } else if (scrollTop > cursorIndex) {
                scrollTop--;
            }
            // Any move restarts the selected row's text scroll from its left edge.
            textScroll = 0;
            textScrollBack = true;
            return;
        }
        // 2 = down
        if (keyCode == 2) {
            cursorIndex++;
            // Moving down past the last row wraps to the top and resets the scroll; otherwise the
            // view follows one row at a time.
            if (cursorIndex >= itemNames.length) {
                cursorIndex = 0;
                scrollTop = 0;
            } else if (cursorIndex >= scrollTop + visibleRows) {
                scrollTop++;
            }
            textScroll = 0;
            textScrollBack = true;
        }
    }

    /**
     * Scrolls only when the index lies below the first page, making it the bottom visible row,
     * e.g. 3 visible rows and index 4 give scrollTop 2; a smaller index leaves scrollTop as it
     * was.
     */
    public final void setCursor(int index) {
        cursorIndex = index;
        if (index >= visibleRows) {
            scrollTop = index - visibleRows + 1;
        }
    }

    /**
     * Returns -1 for a disabled row, the same value selectItem returns on cancel.
     */
    public final int getCursor() {
        if (itemDisabled != null && itemDisabled[cursorIndex]) {
            return -1;
        }
        return cursorIndex;
    }

    /**
     * Gives -1 when there are no values or the cursor row is disabled; otherwise gives the byte
     * value of the cursor row.
     */
    public final int getValue() {
        if (itemValues != null && itemValues.length > 0) {
            if (itemDisabled != null && itemDisabled[cursorIndex]) {
                return -1;
            }
            return itemValues[cursorIndex];
        }
        return -1;
    }

    public final void setItemName(String name, int index) {
        if (index >= 0 && index < itemNames.length) {
            itemNames[index] = name;
        }
    }

    public final void setDisabled(boolean[] disabled) {
        itemDisabled = disabled;
    }

    public final int getItemCount() {
        return itemNames.length;
    }

    public final void hideFrame(boolean hide) {
        drawFrame = false;
    }

    public final boolean onPointer(int px, int py) {
        if (rowTops == null) {
            return false;
        }
        if (px >= posX && px <= posX + width) {
            // Only the rows that hold an item have been painted and have a top.
            for (int i = 0; i < rowTops.length && scrollTop + i < itemNames.length; i++) {
                int top = rowTops[i];
                int bottom = top + rowHeight;
                if (py >= top && py < bottom) {
                    // A tap on the row already under the cursor returns true so the caller can
                    // treat it as a confirm; a tap on another row only moves the cursor and
                    // returns false.
                    if (cursorIndex == i + scrollTop) {
                        setCursor(scrollTop + i);
                        return true;
                    }
                    setCursor(scrollTop + i);
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    public final void onPaint(Graphics g) {
        // While the drawFrame field is false the border is drawn directly. Otherwise paintOpening
        // runs, and while it returns false nothing else is painted this frame.
        if (!drawFrame) {
            drawFrame(posX, posY, width, height, g);
        } else if (!paintOpening(g)) {
            return;
        }
        int contentX = posX + 1 + paddingX;
        int contentY;
        if (bigIcons) {
            // Image rows start 4 pixels lower than text rows.
            contentY = posY + 5 + paddingY;
        } else {
            contentY = posY + 1 + paddingY;
        }
        int contentW = width - (paddingX << 1) - 2;
        int contentH = height - (paddingY << 1) - 2;
        int totalItems = itemNames.length + headerLines.length;
        // The scrollbar shows only when there are more items than visible rows.
        boolean showScrollbar = totalItems > visibleRows + headerLines.length;
        // The scrollbar is a 3-pixel strip at the right edge of the content, and the text area
        // narrows to leave room for it.
        int scrollbarX = contentX + contentW - 3 + 1;
        int scrollbarY = contentY + headerLines.length * rowHeight;
        int scrollbarH = contentH - headerLines.length * rowHeight;
        int textWidth;
        if (showScrollbar) {
            textWidth = contentW - 3 - 2;
        } else {
            textWidth = contentW - 1;
        }
        if (itemIcons != null) {
            textWidth = textWidth - itemIcons[0].getWidth() - 1;
        }
        if (headerLines.length != 0) {
            g.setColor(0);
            for (int i = 0; i < headerLines.length; i++) {
                g.drawString(headerLines[i], posX + (width >> 1), contentY + 1, Graphics.HCENTER | Graphics.TOP);
                contentY += rowHeight;
            }
        }
        // Allocated once with visibleRows entries; each paint updates the tops of the rows it
        // draws.
        if (rowTops == null) {
            rowTops = new int[visibleRows];
        }
        // Draws rows scrollTop through scrollTop + visibleRows - 1, stopping earlier at the end of
        // the list.
        for (int i = scrollTop; i < scrollTop + visibleRows && i < itemNames.length; i++) {
            if (itemNames[i] == "") {
                return;
            }
            if (itemIcons != null) {
                g.setClip(contentX, contentY, itemIcons[i].getWidth(), itemIcons[i].getHeight());
                g.drawImage(itemIcons[i], contentX, contentY + (itemIcons[i].getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);
            }
            if (!bigIcons) {
                // The clip keeps each row's name inside its own text area, so a scrolled name is
                // cut at the edges.
                g.setClip(contentX + iconOffset, contentY, textWidth, rowHeight);
            } else {
                g.setClip(contentX + iconOffset, contentY, textWidth, 18);
            }
            // Records the row top before an image row shifts contentY.
            rowTops[i - scrollTop] = contentY;
            if (i == cursorIndex) {
                if (!bigIcons) {
                    g.setColor(13421772);
                    g.fillRect(contentX + iconOffset, contentY, textWidth, rowHeight);
                    g.setColor(0);
                } else {
                    int cx = contentX + iconOffset;
                    g.setColor(10242341);
                    g.fillRect(cx, contentY, 40, rowHeight + 3);
                    g.setColor(15921603);
                    g.drawLine(cx + 2, contentY + 2, cx + 2, contentY + 15);
                    g.drawLine(cx + 37, contentY + 2, cx + 37, contentY + 15);
                    g.setColor(12226119);
                    g.fillRoundRect(cx + 5, contentY + 1, 30, 16, 13, 13);
                    // Image rows move contentY 9 pixels down before drawing, so with 16-pixel rows
                    // each one advances 25 pixels in all.
                    contentY += 9;
                }
                // Only a name wider than the text area scrolls. textScroll moves 2 pixels per
                // paint and turns back once it passes 10 or drops below -overflow - 10, so an
                // overflow of 20 runs from 0 down to -32, then up to 12, then down again.
                int overflow = GameCanvas.font.stringWidth(itemNames[i]) - textWidth;
                if (overflow > 0) {
                    if (textScrollBack) {
                        textScroll -= 2;
                    } else {
                        textScroll += 2;
                    }
                    if (textScroll > 10 || textScroll < -overflow - 10) {
                        textScrollBack = !textScrollBack;
                    }
                }
                // A disabled selected row is drawn in a different colour from an enabled one.
                if (itemDisabled != null && itemDisabled[i]) {
                    if (!bigIcons) {
                        g.setColor(10066329);
                        g.drawString(itemNames[i], contentX + iconOffset + textScroll, contentY + 1, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(15921603);
                        g.drawImage(bigImages[i], contentX + 6 + iconOffset + 1 + textScroll, contentY - 7, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (!bigIcons) {
                    g.setColor(15921603);
                    g.drawString(itemNames[i], contentX + iconOffset + textScroll, contentY + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(15921603);
                    g.drawImage(bigImages[i], contentX + 6 + iconOffset + 1 + textScroll, contentY - 7, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Unselected image rows get the same tile shape in other colours.
                if (bigIcons) {
                    int cx = contentX + iconOffset;
                    g.setColor(7546644);
                    g.fillRect(cx, contentY, 40, rowHeight + 3);
                    g.setColor(12226119);
                    g.drawLine(cx + 2, contentY + 2, cx + 2, contentY + 15);
                    g.drawLine(cx + 37, contentY + 2, cx + 37, contentY + 15);
                    g.setColor(12226119);
                    g.fillRoundRect(cx + 5, contentY + 1, 30, 16, 13, 13);
                    contentY += 9;
                }
                if (itemDisabled != null && itemDisabled[i]) {
                    if (!bigIcons) {
                        g.setColor(15921603);
                        g.drawString(itemNames[i], contentX + iconOffset, contentY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setColor(15921603);
                        g.drawImage(bigImages[i], contentX + 6 + iconOffset + 1, contentY - 6, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (!bigIcons) {
                    g.setColor(0);
                    g.drawString(itemNames[i], contentX + iconOffset, contentY + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0);
                    g.drawImage(bigImages[i], contentX + 6 + iconOffset + 1, contentY - 7, Graphics.TOP | Graphics.LEFT);
                }
            }
            contentY += rowHeight;
        }
        // Restores a full-screen clip for the scrollbar and for whatever paints after this menu.
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showScrollbar) {
            // Multiplying and then dividing by 10000 amounts to plain integer division. A 58-pixel
            // track with 8 items gives a 7-pixel slider, the remainder of 2 is added to its
            // height, and the slider moves 7 pixels per cursor step.
            int sliderH = (scrollbarH - 2) * 10000 / itemNames.length / 10000;
            int sliderRem = (scrollbarH - 2) % itemNames.length;
            g.setColor(3355443);
            g.fillRect(scrollbarX, scrollbarY, 3, scrollbarH);
            g.setColor(8947848);
            g.fillRect(scrollbarX + 1, scrollbarY + 1 + cursorIndex * sliderH, 1, sliderH + sliderRem);
        }
    }

    /**
     * Blocks until confirm or cancel: pushes the menu, polls a key about every 33 ms, passes other
     * keys to menu.onKey and flushes a frame. Confirm (keys 32 or 16) works only when the left
     * soft key is not -1, and cancel (64) only when the right one is not -1; both dismiss the
     * menu. Confirm returns getValue when returnValue is true and getCursor otherwise, cast to
     * byte; cancel returns -1.
     */
    public static byte selectItem(boolean returnValue, ItemMenu menu, GameCanvas canvas) {
        canvas.pushWidget(menu);
        byte leftKey = menu.getSoftKeyLeft();
        byte rightKey = menu.getSoftKeyRight();
        canvas.getCurrent().markDirty(true);
        while (true) {
            int key = canvas.pollKey();
            // 32 / 16 confirm, 64 cancel
            if (leftKey != -1 && (key == 32 || key == 16)) {
                canvas.dismiss();
                return (byte) (returnValue ? menu.getValue() : menu.getCursor());
            }
            if (rightKey != -1 && key == 64) {
                canvas.dismiss();
                return -1;
            }
            menu.onKey(key);
            canvas.flushFrame();
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like selectItem, with a ScrollTextView below the menu showing hints[cursorIndex];
     * hints needs an entry for every row.
     */
    public static byte selectItemWithHint(boolean returnValue, ItemMenu menu, String[] hints, GameCanvas canvas) {
        ScrollTextView helpView = new ScrollTextView(canvas, menuWidth, menuHeight);
        int lastCursor = menu.cursorIndex;
        helpView.layoutText(hints[lastCursor], 4);
        helpView.animated = false;
        helpView.setPosition(originX, originY + menu.height);
        helpView.markDirty(true);
        // The help view is pushed before the menu, so each exit dismisses twice to remove both.
        canvas.pushWidget(helpView);
        canvas.getCurrent().markDirty(true);
        canvas.flushFrame();
        canvas.pushWidget(menu);
        byte leftKey = menu.getSoftKeyLeft();
        byte rightKey = menu.getSoftKeyRight();
        while (true) {
            int key = canvas.pollKey();
            // 32 / 16 confirm, 64 cancel
            if (leftKey != -1 && (key == 32 || key == 16)) {
                canvas.dismiss();
                canvas.dismiss();
                return (byte) (returnValue ? menu.getValue() : menu.getCursor());
            }
            if (rightKey != -1 && key == 64) {
                canvas.dismiss();
                canvas.dismiss();
                return -1;
            }
            menu.onKey(key);
            // The row under the cursor, disabled or not, picks the hint.
            int newCursor = menu.cursorIndex;
            if (newCursor != lastCursor) {
                // The hint text is laid out again only when the cursor actually moved.
                helpView.layoutText(hints[newCursor], 4);
                helpView.markDirty(true);
                lastCursor = newCursor;
            }
            canvas.flushFrame();
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
