/*
 * Two-tab shop screen: tab 0 lists items for sale and tab 1 the player's bag, both held in items
 * and indexed by tab, selected and scrollOffset. Key input moves the selection or switches tabs,
 * and each change calls updateDescription so descLines tracks the highlighted item. confirmAction
 * buys or sells through a quantity menu from ItemMenu. It moves gold and item counts in
 * state.itemCounts, where index 0 holds gold, and then updates the bag list. onPaint draws a
 * header with tabs and gold, a list of visibleRows rows, and the wrapped description.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends Widget  {
    private GameScreen state;
    private GameCanvas canvas;
    /**
     * items[0] is the shop stock and items[1] the bag. The bag is kept null rather than empty
     * because other methods index items[tab][selected] without a length check.
     */
    private ItemData[][] items;
    private String[] descLines;
    private int tab;
    private int selected;
    private Sprite arrowUp;
    private Sprite arrowDown;
    /**
     * Index of the first list row shown; rows scrollOffset through scrollOffset + visibleRows - 1
     * are drawn.
     */
    private int scrollOffset;
    private int visibleRows;
	private String buyLabel = "购买";
	private String sellLabel = "卖出";

    /**
     * Centres the menu by writing the shared static ItemMenu.originX and originY, which the paint
     * code and other menus read. On a 240-pixel-wide canvas with menuWidth 176, the origin becomes
     * (240 - 176) >> 1 = 32. A canvas no larger than the menu keeps the previous origin.
     */
    public ShopPanel(GameScreen state, GameCanvas canvas) {
        items = new ItemData[2][];
        visibleRows = 4;
        this.state = state;
        this.canvas = canvas;
        if (((Canvas)canvas).getWidth() > ItemMenu.menuWidth) {
            ItemMenu.originX = ((Canvas)canvas).getWidth() - ItemMenu.menuWidth >> 1;
        }
        if (((Canvas)canvas).getHeight() > ItemMenu.menuHeight) {
            ItemMenu.originY = ((Canvas)canvas).getHeight() - ItemMenu.menuHeight >> 1;
        }
        setPosition(ItemMenu.originX, ItemMenu.originY);
        setSize(ItemMenu.menuWidth, ItemMenu.menuHeight);
        Sprite.loadSprite("arrowup", null, false);
        arrowUp = Sprite.getSprite("arrowup", false);
        Sprite.loadSprite("arrowdown", null, false);
        arrowDown = Sprite.getSprite("arrowdown", false);
    }

    public final void setItems(ItemData[] items, ItemData[] items2) {
        this.items[0] = items;
        this.items[1] = items2;
        updateDescription();
    }

    /**
     * Wraps the selected item's description to the list width minus both paddings and 6 pixels.
     * When the current tab has no array, the old lines are left in place.
     */
    private void updateDescription() {
        if (items[tab] == null) {
            return;
        }
        ItemData item;
        if ((item = items[tab][selected]) != null) {
            Vector vector;
            GameCanvas.wrapText(vector = new Vector(), item.description, width - (Widget.paddingX << 1) - 6);
            descLines = null;
            descLines = new String[vector.size()];
            vector.copyInto((Object[])descLines);
        }
        else {
            descLines = null;
        }
    }

    /**
     * Appends obj to the bag unless an entry with the same id exists. It copies into an array one
     * longer, so the newest item ends up last.
     */
    private void addToBag(final ItemData obj) {
        if (items[1] != null) {
            for (int i = 0; i < items[1].length; ++i) {
                if (items[1][i].id == obj.id) {
                    return;
                }
            }
            ItemData[] array = new ItemData[items[1].length + 1];
            System.arraycopy(items[1], 0, array, 0, items[1].length);
            array[array.length - 1] = obj;
            this.items[1] = array;
            return;
        }
        items[1] = new ItemData[1];
        items[1][0] = obj;
    }

    // Drops the first bag entry whose count has reached zero.
    private void removeFromBag() {
        int n;
        for (n = 0; n < items[1].length; ++n) {
            if (state.itemCounts[items[1][n].id] == 0) {
                items[1][n] = null;
                break;
            }
        }
        // When no count is zero, the loop ends with n equal to the length and nothing changes.
        if (n == items[1].length) {
            return;
        }
        // Removing the last entry sets the bag to null, keeping the null-not-empty rule the other
        // methods rely on.
        if (items[1].length == 1) {
            items[1] = null;
            selected = 0;
            descLines = null;
            return;
        }
        // Shifts later entries left over the removed slot, then copies all but the final duplicate
        // into a shorter array. Selection and scroll go back to the top because indices have
        // moved.
        for (int i = n; i < items[1].length - 1; ++i) {
            items[1][i] = items[1][i + 1];
        }
        ItemData[] array = new ItemData[items[1].length - 1];
        System.arraycopy(items[1], 0, array, 0, items[1].length - 1);
        items[1] = array;
        selected = 0;
        scrollOffset = 0;
        descLines = null;
    }
    
    /**
     * Key 1 moves the selection up, key 2 down, and keys 4 or 8 flip between the two tabs. Other
     * keys, and moves past either end, do nothing.
     */
    public final void onKey(int n) {
        if (checkKeyRepeat(n)) {
            return;
        }
        if (n == 1) {
            if (items[tab] == null) {
                return;
            }
            // When the top visible row is selected, the view scrolls with it: selected 3 and
            // scrollOffset 3 become 2 and 2.
            if (scrollOffset != 0) {
                if (scrollOffset != selected) {
                    --selected;
                }
                else {
                    --selected;
                    --scrollOffset;
                }
                updateDescription();
                return;
            }
            if (selected != 0) {
                --selected;
                updateDescription();
                return;
            }
        }
        else {
            if (n == 2) {
                if (items[tab] == null) {
                    return;
                }
                // With four visible rows, stepping from selected 3 to 4 raises scrollOffset to 1,
                // so rows 1 to 4 show.
                if (scrollOffset == 0) {
                    if (selected >= items[tab].length - 1) {
                        return;
                    }
                    ++selected;
                    if (selected >= visibleRows) {
                        ++scrollOffset;
                    }
                    updateDescription();
                    return;
                }
                else if (selected < items[tab].length - 1) {
                    ++selected;
                    if (selected - scrollOffset >= visibleRows) {
                        ++scrollOffset;
                    }
                    updateDescription();
                    return;
                }
            }
            else if (n == 4 || n == 8) {
                // tab alternates between 0 and 1, and the selection resets so selected stays
                // within the new tab's array.
                tab = 1 - tab;
                selected = 0;
                scrollOffset = 0;
                descLines = null;
                updateDescription();
            }
        }
    }
    
    public final void confirmAction() {
        if (items[tab] == null) {
            return;
        }
        ItemData itemData;
        if ((itemData = items[tab][selected]) == null) {
            return;
        }
        // Tab 0 is buying; the else branch sells from the bag.
        if (tab == 0) {
			// Items with id 100 and above are bought by SMS instead of gold.
			if(itemData.id>= 100){
				// Counter.take(12, 1) supplies how many messages must be sent. total bounds the
				// send loop, and n2 + count is what Counter.put records after each partial
				// success.
				int counter = Counter.take(12,1);
				int n2 = 1 - counter;
				int total = counter;
				if(itemData.id==100){
					String message="发送"+total+"条短信(" + 2 + "元/条，不含通信费)"+"您将获得20000G游戏币，体验游戏中更多道具魅力！是否发送？"+state.serviceHotline;
					int code = state.promptPopup(6,message,(byte)0,(byte)1,false,ItemMenu.menuWidth,ItemMenu.menuHeight);
					// Code 0 accepts the prompt. Each pass sends one message through
					// StartupConfig.configure, where a result of 0 counts as sent. The reward is
					// given only when count reaches total, and declining any follow-up dialog
					// returns with nothing credited.
					if (code == 0) {
                    int count = 0;
                    while (count < total) {
                        byte b = new StartupConfig((GameMIDlet)canvas.getMidlet()).configure((byte)12, (byte)1);
                        if (b == 0) {
                            if (++count == total) {
                                // Index 0 of itemCounts is the gold balance shown in the header.
                                state.itemCounts[0] += 20000;
                                state.showDialog("发送成功，获得20000G游戏币！", (byte)0, (byte)1, true, true, false);
                                Counter.put(12, 0);
                            }
                            else {
                                Counter.put(12, n2 + count);
                                if (state.showDialog("还需发送" + (total - count) + "条短信(" + 2 + "元/条，不含通信费)，是否继续？", (byte)0, (byte)1, true, true, false) != 0) {
                                    return;
                                }
                                continue;
                            }
                        }
                        else if (state.showDialog("发送失败，是否再试试？", (byte)0, (byte)1, true, true, false) != 0) {
                            return;
                        }
                    }
                    return;
                };
					return;
				
				}else if(itemData.id==101){
					String message="亲爱的玩家，是否觉得某些怪物烦人而不想去打呢？发送" + 1 + "条短信(" + 2 + "元/条，不含通信费)购买避怪戒指装备后，将满足您的需求！是否发送？"+state.serviceHotline;
				int code = state.promptPopup(6,message,(byte)0,(byte)1,false,ItemMenu.menuWidth,ItemMenu.menuHeight);
				if (code == 0) {
                    int count = 0;
                    while (count < total) {
                        byte b = new StartupConfig((GameMIDlet)canvas.getMidlet()).configure((byte)12, (byte)1);
                        if (b == 0) {
                            if (++count == total) {
                               state.itemCounts[101] ++;
                                state.showDialog("发送成功，获得避怪戒指一枚！", (byte)0, (byte)1, true, true, false);
                                Counter.put(13, 0);
                            }
                            else {
                                Counter.put(13, n2 + count);
                                if (state.showDialog("还需发送" + (total - count) + "条短信(" + 2 + "元/条，不含通信费)，是否继续？", (byte)0, (byte)1, true, true, false) != 0) {
                                    return;
                                }
                                continue;
                            }
                        }
                        else if (state.showDialog("发送失败，是否再试试？", (byte)0, (byte)1, true, true, false) != 0) {
                            return;
                        }
                    }
                    return;
                };
					return;
				}
				return;
			}
            // Each quantity option is disabled when gold is below its cost: with price 30 and 100
            // gold, buying 1 is allowed while 5 (150) and 10 (300) are not.
            final String[] array = { "购买1个", "购买5个", "购买10个" };
            final boolean[] disabled = { state.itemCounts[0] < itemData.price, state.itemCounts[0] < itemData.price * 5, state.itemCounts[0] < itemData.price * 10 };
            final ItemMenu panel;
            (panel = new ItemMenu(width >> 1, 3, null, array, null, null, canvas)).setPosition(ItemMenu.originX + (width >> 2), ItemMenu.originY + (height >> 2));
            panel.setDisabled(disabled);
            panel.setSoftKeys((byte)0, (byte)1);
            byte b2;
            // selectItem returns the chosen option index. Any other result, such as a cancel,
            // leaves gold and stock untouched.
            if ((b2 = ItemMenu.selectItem(false, panel, canvas)) == 0) {
                state.itemCounts[0] -= itemData.price;
                state.addItem(itemData.id, 1);
                // addToBag ignores the item if the bag already lists it, so repeat purchases only
                // raise the count.
                addToBag(itemData);
            }
            else if (b2 == 1) {
                state.itemCounts[0] -= itemData.price * 5;
                state.addItem(itemData.id, 5);
                addToBag(itemData);
            }
            else if (b2 == 2) {
                state.itemCounts[0] -= itemData.price * 10;
                state.addItem(itemData.id, 10);
                addToBag(itemData);
            }
            updateDescription();
            return;
        }
        else {
            // Sell options are enabled by the held count. The sale price is price / 2 in integer
            // division, so an item priced 25 sells for 12 each and five sell for 60.
            final String[] array2 = { "卖出1个", "卖出5个", "卖出10个", "卖出全部" };
            final boolean[] disabled2 = { state.itemCounts[itemData.id] <= 0, state.itemCounts[itemData.id] < 5, state.itemCounts[itemData.id] < 10, state.itemCounts[itemData.id] <= 0 };
            final ItemMenu panel2;
            (panel2 = new ItemMenu(width >> 1, 4, null, array2, null, null, canvas)).setPosition(ItemMenu.originX + (width >> 2), ItemMenu.originY + (height >> 2));
            panel2.setDisabled(disabled2);
            panel2.setSoftKeys((byte)0, (byte)1);
            byte b3;
            if ((b3 = ItemMenu.selectItem(false, panel2, canvas)) == 0) {
                --state.itemCounts[itemData.id];
                state.itemCounts[0] += itemData.price / 2;
                // removeFromBag runs after every sale so that an item whose count reaches zero
                // leaves the bag list.
                removeFromBag();
            }
            else if (b3 == 1) {
                state.itemCounts[itemData.id] -= 5;
                state.itemCounts[0] += itemData.price / 2 * 5;
                removeFromBag();
            }
            else if (b3 == 2) {
                state.itemCounts[itemData.id] -= 10;
                state.itemCounts[0] += itemData.price / 2 * 10;
                removeFromBag();
            }
            else if (b3 == 3) {
                // Gold is credited before the count is zeroed, since the payout multiplies by that
                // count.
                state.itemCounts[0] += itemData.price / 2 * state.itemCounts[itemData.id];
                state.itemCounts[itemData.id] = 0;
                removeFromBag();
            }
            // If the sale emptied the bag, items[1] is now null, so updateDescription returns
            // early with descLines already cleared.
            updateDescription();
        }
    }
    
    public final boolean onPointer(final int n, final int n2) {
        return false;
    }
    
    /**
     * Draws three stacked frames from the shared ItemMenu origin. The header is fontHeight plus
     * two paddings tall, and the item list is sized for visibleRows rows of fontHeight + 1. The
     * description frame takes the remaining height.
     */
    public final void onPaint(final Graphics graphics) {
        final int n = posX + Widget.paddingX;
        int n2 = posY + Widget.paddingY;
        final int n3 = GameCanvas.fontHeight + (Widget.paddingY << 1);
        Widget.drawFrame(ItemMenu.originX, ItemMenu.originY, width, n3, graphics);
        graphics.setColor(13421772);
        // A filled box behind the active tab label marks the tab: at the left edge for buy, or
        // centred on the sell label for sell.
        if (tab == 0) {
            graphics.fillRect(n, n2, GameCanvas.textWidth(buyLabel), GameCanvas.fontImage.getHeight());
        }
        else if (tab == 1) {
            graphics.fillRect(ItemMenu.originX + (width >> 1) - (GameCanvas.textWidth(sellLabel) >> 1), n2, GameCanvas.textWidth(sellLabel), GameCanvas.fontImage.getHeight());
        }
        graphics.setColor(0);
        graphics.drawString(buyLabel, n, n2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(sellLabel, ItemMenu.originX + (width >> 1), n2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16711680);
        GameCanvas.drawText(new StringBuffer(String.valueOf(state.itemCounts[0])).append("G").toString(), ItemMenu.originX + width - Widget.paddingX, n2, 16777215, 16711680, Graphics.TOP | Graphics.RIGHT, graphics);
        final int n4 = visibleRows * (GameCanvas.fontHeight + 1) + (Widget.paddingY << 1);
        Widget.drawFrame(ItemMenu.originX, ItemMenu.originY + n3, width, n4, graphics);
        n2 += n3;
        if (items[tab] != null) {
            int n5 = 0;
            // Row n7 is n5 + scrollOffset. The loop stops early when the array runs out, so a
            // short list leaves blank rows.
            while (n5 < visibleRows) {
                final int n7;
                if ((n7 = n5 + scrollOffset) >= items[tab].length) {
                    break;
                }
                // The highlighted row gets a filled bar first. Both branches then draw the name,
                // the held count at the centre and the price right-aligned.
                if (selected == n7) {
                    graphics.setColor(13421772);
                    graphics.fillRect(n, n2, width - (Widget.paddingX << 1), GameCanvas.fontHeight + 1);
                    graphics.setColor(0);
                    graphics.drawString(items[tab][n7].name, n, n2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer(String.valueOf(state.itemCounts[items[tab][n7].id])).toString(), ItemMenu.originX + (width >> 1), n2, Graphics.TOP | Graphics.LEFT);
                    // The bag shows price >> 1, the same half price that confirmAction pays.
                    final int n8 = (tab == 0) ? items[tab][n7].price : (items[tab][n7].price >> 1);
                    graphics.drawString(new StringBuffer(String.valueOf(n8)).append("G").toString(), ItemMenu.originX + width - Widget.paddingX, n2, Graphics.TOP | Graphics.RIGHT);
                }
                else {
                    graphics.setColor(0);
                    graphics.drawString(items[tab][n7].name, n, n2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer(String.valueOf(state.itemCounts[items[tab][n7].id])).toString(), ItemMenu.originX + (width >> 1), n2, Graphics.TOP | Graphics.LEFT);
                    final int n9 = (tab == 0) ? items[tab][n7].price : (items[tab][n7].price >> 1);
                    graphics.drawString(new StringBuffer(String.valueOf(n9)).append("G").toString(), ItemMenu.originX + width - Widget.paddingX, n2, Graphics.TOP | Graphics.RIGHT);
                }
                n2 += GameCanvas.fontHeight + 1;
                ++n5;
            }
        }
        final int n10 = height - n4 - n3;
        Widget.drawFrame(ItemMenu.originX, ItemMenu.originY + n4 + n3, width, n10, graphics);
        int n11 = ItemMenu.originY + n4 + n3 + Widget.paddingY;
        if (descLines != null) {
            for (int i = 0; i < descLines.length; ++i) {
                graphics.setColor(0);
                graphics.drawString(descLines[i], n, n11, Graphics.TOP | Graphics.LEFT);
                n11 += GameCanvas.fontHeight + 1;
            }
        }
        // The up arrow shows when rows are hidden above, and the down arrow when scrollOffset +
        // visibleRows is still short of the list length.
        if (items[tab] != null) {
            if (scrollOffset != 0) {
                arrowUp.paint(ItemMenu.originX + (width >> 1) - 2, ItemMenu.originY + n3 + 5, graphics);
                arrowUp.nextFrame();
            }
            if (scrollOffset + visibleRows < items[tab].length) {
                arrowDown.paint(ItemMenu.originX + (width >> 1) - 2, ItemMenu.originY + n3 + n4 + 5, graphics);
                arrowDown.nextFrame();
            }
        }
    }
}
