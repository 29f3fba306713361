/*
 * Status screen for the party: a header row of member icons with the selected one highlighted, and
 * below it a scrolling list of the selected member's stats. loadStats rebuilds values for one
 * Actor and pairs them index by index with labels. Keys 4 and 8 change the member and reload, and
 * keys 1 and 2 scroll. The ActionListener callbacks and the pointer handler do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusPanel extends Widget implements ActionListener {
    private GameScreen state;
    private Image[] icons;
    private int selected;
    private int headerHeight;
    private String[] values;
    private String[] labels;
    private int visibleRows;
    private int scrollOffset;
    private Sprite arrowUp;
    private Sprite arrowDown;

    public StatusPanel(Image[] icons, GameScreen state, GameCanvas canvas, int width, int height) {
        this.state = state;
        setSize(width, height);
        this.icons = icons;
        Sprite.loadSprite("arrowup", null, false);
        arrowUp = Sprite.getSprite("arrowup", false);
        Sprite.loadSprite("arrowdown", null, false);
        arrowDown = Sprite.getSprite("arrowdown", false);
        // Header height is the icon height plus both vertical paddings and 3 pixels.
        headerHeight = (Widget.getPaddingY() << 1) + icons[0].getHeight() + 2 + 1;
        // Starts on the first member, matching the initial selected value of 0.
        loadStats(state.players[0]);
        // Rows that fit below the header: with height 200, headerHeight 40, paddingY 4 and
        // fontHeight 12, (200 - 40 - 8) / 13 gives 11.
        visibleRows = (height - headerHeight - (Widget.getPaddingY() << 1)) / (GameCanvas.fontHeight + 1);
    }

    private void loadStats(Actor member) {
        // Eleven values in the same order as the eleven labels below, since onPaint draws
        // labels[i] beside values[i].
        values = new String[]{
            new StringBuffer(String.valueOf(member.name)).toString(),
            new StringBuffer(String.valueOf(member.level)).toString(),
            new StringBuffer(String.valueOf(member.exp)).append("/").append(member.nextLevelExp()).toString(),
            new StringBuffer(String.valueOf(member.hp)).append("/").append(member.getMaxHp()).toString(),
            new StringBuffer(String.valueOf(member.mp)).append("/").append(member.getMaxMp()).toString(),
            new StringBuffer(String.valueOf(member.getAttack())).toString(),
            new StringBuffer(String.valueOf(member.getDefense())).toString(),
            new StringBuffer(String.valueOf(member.getMagic())).toString(),
            new StringBuffer(String.valueOf(member.getCritRate())).toString(),
            new StringBuffer(String.valueOf(member.getEvasion())).toString(),
            new StringBuffer(String.valueOf(member.getAccuracy())).toString()
        };
        labels = new String[]{
            "名  称:", "等  级:", "经  验:", "生  命:", "魔  法:",
            "物  攻:", "物  防:", "力  量:", "体  质:", "智  力:", "敏  捷:"
        };
    }

    public final void onSelect(Widget widget) {
    }

    public final void onCancel(Widget widget) {
    }

    public final void onMenu(Widget widget) {
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void onKey(int key) {
        if (checkKeyRepeat(key)) {
            return;
        }
        if (key == 1) {
            if (scrollOffset > 0) {
                scrollOffset--;
                return;
            }
        } else if (key == 2) {
            // Scrolling down stops once the last value is on screen. If all rows fit,
            // values.length - visibleRows is zero or less and no scroll happens.
            if (scrollOffset < values.length - visibleRows) {
                scrollOffset++;
                return;
            }
        } else if (key == 4) {
            if (selected > 0) {
                selected--;
                loadStats(state.players[selected]);
                return;
            }
        } else if (key == 8 && selected < state.memberCount - 1) {
            selected++;
            loadStats(state.players[selected]);
        }
    }

    public final void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(ItemMenu.originX, ItemMenu.originY, width, height);
        Widget.drawFrame(ItemMenu.originX, ItemMenu.originY, width, headerHeight, g);
        for (int i = 0; i < state.memberCount; i++) {
            // Icons are picked by each player's id and laid out left to right, each step being
            // that icon's width plus 2 pixels.
            int x = ItemMenu.originX + posX + Widget.paddingX + 2 + i * (icons[state.players[i].id].getWidth() + 2);
            int y = ItemMenu.originY + posY + Widget.paddingY + 2;
            if (selected == i) {
                g.setColor(13421772);
                g.fillRect(x, y, icons[state.players[i].id].getWidth(), icons[state.players[i].id].getHeight());
            }
            g.drawImage(icons[state.players[i].id], x, y, Graphics.TOP | Graphics.LEFT);
        }
        int x = 0 + ItemMenu.originX;
        int y = ItemMenu.originY + headerHeight;
        Widget.drawFrame(x, y, width, height - headerHeight, g);
        g.setColor(16777215);
        int idx = scrollOffset;
        int row = 0;
        // Draws at most visibleRows rows starting at scrollOffset, with labels at the left and
        // values from the horizontal centre.
        while (idx < scrollOffset + visibleRows && idx < values.length) {
            g.setColor(0);
            g.drawString(labels[idx], x + 2 + Widget.paddingX, y + row * (GameCanvas.fontHeight + 1) + Widget.paddingY, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawText(values[idx], (width >> 1) + ItemMenu.originX, y + row * (GameCanvas.fontHeight + 1) + Widget.paddingY, 16777215, 0, Graphics.TOP | Graphics.LEFT, g);
            idx++;
            row++;
        }
        if (scrollOffset != 0) {
            arrowUp.paint((width >> 1) + ItemMenu.originX, y + 6, g);
            arrowUp.nextFrame();
        }
        // The down arrow appears while rows remain below the visible window.
        if (scrollOffset + visibleRows < values.length) {
            arrowDown.paint((width >> 1) + ItemMenu.originX, ItemMenu.originY + height, g);
            arrowDown.nextFrame();
        }
    }
}
