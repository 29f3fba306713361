/*
 * Shows a party member's three equipment slots with their max HP, max MP, attack and defence, and
 * lets the player change what is worn. The constructor and every member or slot change go through
 * showMember, which rebuilds the slot menu and the stat texts and then calls loadBonus for the
 * slot under the cursor; onPaint only reads that state. Left and right keys step selectedIndex
 * through screen.players, and up and down move the slot cursor. equipSelected runs a modal item
 * choice and writes the result back through screen.assignSlot or screen.releaseSlot before
 * rebuilding the panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel extends Widget {
    private GameCanvas canvas;
    private GameScreen screen;
    private Image[] icons;
    private int selectedIndex;
    private int panelHeight;
    private ItemMenu equipMenu;
    /**
     * Cut into 16 by 16 tiles; onPaint uses tiles 0, 1, 2 and 4 as stat icons.
     */
    private Image[] statIcons = GameCanvas.sliceImage(GameCanvas.loadImage("/ee.png"), 16, 16);
    private Image numberImage1 = GameCanvas.loadImage("/num1.png");
    private Image numberImage2 = GameCanvas.loadImage("/num2.png");
    /**
     * The digit strip holds 11 equal glyphs side by side, so one glyph is an eleventh of the image
     * width; a 110-pixel strip gives 10-pixel digits.
     */
    private int digitWidth = numberImage1.getWidth() / 11;
    private int digitHeight = numberImage1.getHeight();
    private Actor currentMember;
    private ItemData currentEquip;
    private String[] statTexts;
    private String[] bonusTexts;
    /**
     * Slot cursor kept across rebuilds, so switching member or re-equipping leaves the same slot
     * selected.
     */
    private int lastCursor;

    public EquipPanel(Image[] icons, GameScreen screen, GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.screen = screen;
        setSize(width, height);
        this.icons = icons;
        // Height of the icon strip at the top: the icon plus padding above and below, e.g. a
        // 16-pixel icon with padding 4 gives 24.
        panelHeight = (getPaddingY() << 1) + icons[0].getHeight();
        showMember(screen.players[0]);
    }

    private void showMember(Actor member) {
        currentMember = member;
        // Slot i of member m is screen.equipSlots[m.id * 3 + i]; an empty slot keeps its bare
        // label and value 0.
        String[] slotNames = new String[] { "武器： ", "防具： ", "饰品： " };
        byte[] slotValues = new byte[3];
        for (int i = 0; i < 3; i++) {
            ItemData item = ItemData.get(screen.equipSlots[currentMember.id * 3 + i]);
            if (item != null) {
                String name = slotNames[i];
                slotNames[i] = name + " " + item.name;
                slotValues[i] = item.id;
            }
        }
        // Three-row slot menu placed under the icon strip; its cursor is restored from lastCursor.
        equipMenu = new ItemMenu(width, 3, null, slotNames, null, slotValues, canvas);
        equipMenu.setCursor(lastCursor);
        equipMenu.setPosition(ItemMenu.originX + posX, ItemMenu.originY + posY + panelHeight);
        equipMenu.hideFrame(false);
        statTexts = new String[4];
        statTexts[0] = currentMember.getMaxHp() + "";
        statTexts[1] = currentMember.getMaxMp() + "";
        statTexts[2] = currentMember.getAttack() + "";
        statTexts[3] = currentMember.getDefense() + "";
        // loadBonus must run after the menu exists because the slot comes from the menu's cursor.
        loadBonus(equipMenu.getCursor());
    }

    /**
     * Fills bonusTexts for the item in the given slot. Each entry is "+n" for a non-zero bonus and
     * null otherwise, so attack 5 and defence 0 give {"+5", null, ...}. The whole array is null
     * when the slot is empty, and onPaint uses a non-null entry to pick the second digit image.
     */
    private void loadBonus(int slot) {
        currentEquip = ItemData.get(screen.equipSlots[currentMember.id * 3 + slot]);
        if (currentEquip != null) {
            bonusTexts = new String[4];
            bonusTexts[0] = currentEquip.getAttack() != 0 ? "+" + currentEquip.getAttack() : null;
            bonusTexts[1] = currentEquip.getDefense() != 0 ? "+" + currentEquip.getDefense() : null;
            bonusTexts[2] = currentEquip.getMagic() != 0 ? "+" + currentEquip.getMagic() : null;
            bonusTexts[3] = currentEquip.getLuck() != 0 ? "+" + currentEquip.getLuck() : null;
        } else {
            bonusTexts = null;
        }
    }

    public final boolean onPointer(int px, int py) {
        return false;
    }

    final void equipSelected() {
        // The slot index plus one is the item category passed to collectItems, so slots 0, 1 and 2
        // ask for categories 1, 2 and 3.
        Vector items = screen.collectItems(null, (byte) (equipMenu.getCursor() + 1));
        String[] itemNames = new String[items.size() + 1];
        byte[] itemValues = new byte[items.size() + 1];
        for (int i = 0; i < items.size(); i++) {
            ItemData item = (ItemData) items.elementAt(i);
            itemNames[i] = item.name;
            itemValues[i] = item.id;
        }
        // An extra last row unequips the slot; its value -2 is the sentinel tested below.
        itemNames[itemNames.length - 1] = "卸下";
        itemValues[itemValues.length - 1] = -2;
        // Width is three quarters of the panel, e.g. 176 gives 88 + 44 = 132, with four visible
        // rows.
        ItemMenu menu = new ItemMenu((width >> 1) + (width >> 2), 4, null, itemNames, null, itemValues, canvas);
        // Both soft keys are set, which enables confirm and cancel inside selectItem.
        menu.setSoftKeys((byte) 0, (byte) 1);
        // Returns the chosen row's value: an item id, -2 for the unequip row, or -1 when cancelled
        // or the row is disabled.
        byte result = ItemMenu.selectItem(true, menu, canvas);
        if (result != -2 && result != -1) {
            ItemData item = ItemData.get((byte) menu.getValue());
            // An item is assigned only if its matches check passes for this member; otherwise a
            // popup names the member and the item, and the slots stay as they were.
            if (item.matches(currentMember)) {
                screen.assignSlot(currentMember.id, menu.getValue());
                showMember(currentMember);
                return;
            }
            StartupConfig.showPopupAt(currentMember.name + "还没有达到装备" + item.name + "的条件！", 3, (byte) 0, (byte) -1, (byte) 0, canvas, true, ItemMenu.menuWidth, ItemMenu.menuHeight);
            return;
        }
        if (result == -2) {
            // Empties the slot under the slot cursor, using the same plus-one category as the
            // lookup above.
            screen.releaseSlot((byte) currentMember.id, (byte) (equipMenu.getCursor() + 1));
            showMember(currentMember);
        } else if (result == -1) {
            return;
        }
    }

    public final void onKey(int keyCode) {
        if (checkKeyRepeat(keyCode)) {
            return;
        }
        // 1 up, 2 down, 4 left, 8 right
        if (keyCode == 1) {
            if (equipMenu != null) {
                equipMenu.onKey(keyCode);
                // The bonus texts and lastCursor follow the slot cursor after every move.
                loadBonus(equipMenu.getCursor());
                lastCursor = equipMenu.getCursor();
                return;
            }
        } else if (keyCode == 2) {
            if (equipMenu != null) {
                equipMenu.onKey(keyCode);
                loadBonus(equipMenu.getCursor());
                lastCursor = equipMenu.getCursor();
                return;
            }
        } else if (keyCode == 4) {
            // Left and right stop at 0 and memberCount - 1 rather than wrapping.
            if (selectedIndex > 0) {
                selectedIndex--;
                currentMember = screen.players[selectedIndex];
                showMember(currentMember);
                return;
            }
        } else if (keyCode == 8 && selectedIndex < screen.memberCount - 1) {
            selectedIndex++;
            currentMember = screen.players[selectedIndex];
            showMember(currentMember);
        }
    }

    public final void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(ItemMenu.originX, ItemMenu.originY, width, height);
        drawFrame(ItemMenu.originX, ItemMenu.originY, width, panelHeight, g);
        for (int i = 0; i < screen.memberCount; i++) {
            // Icons sit side by side with a 2-pixel gap, each one spaced by that member's own icon
            // width.
            int iconX = ItemMenu.originX + posX + paddingX + 2 + i * (icons[screen.players[i].id].getWidth() + 2);
            int iconY = ItemMenu.originY + posY + paddingY;
            // The selected member gets a filled highlight behind its icon.
            if (selectedIndex == i) {
                g.setColor(13421772);
                g.fillRect(iconX, iconY, icons[screen.players[i].id].getWidth(), icons[screen.players[i].id].getHeight());
            }
            g.drawImage(icons[screen.players[i].id], iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        if (equipMenu != null) {
            equipMenu.onPaint(g);
            int baseX = ItemMenu.originX + posX;
            // The stat frame starts below the icon strip and the slot menu and takes the rest of
            // the panel height.
            int panelTop = ItemMenu.originY + panelHeight + equipMenu.getHeight();
            drawFrame(baseX, panelTop, width, height - panelHeight - equipMenu.getHeight(), g);
            // Two passes draw a 2 by 2 grid: i = 0 draws stats 0 and 1 (max HP, max MP) and i = 2
            // draws stats 2 and 3 (attack, defence). The left column sits at the padding and the
            // right column at half the width.
            for (int i = 0; i < 4; i += 2) {
                int colX = baseX + paddingX;
                int rowY = panelTop + 4;
                g.drawImage(statIcons[i], colX, rowY, Graphics.TOP | Graphics.LEFT);
                // Digits are centred against the 16-pixel icon by (16 - 8) >> 1 = 4; the second
                // number image is used when bonusTexts has an entry at the same index.
                screen.drawDigits(statTexts[i], bonusTexts != null && bonusTexts[i] != null ? numberImage2 : numberImage1, colX + statIcons[i].getWidth() + 2, rowY + (statIcons[i].getHeight() - 8 >> 1), digitWidth, digitHeight);
                colX = baseX + paddingX + (width >> 1);
                // The right column of the second row uses tile 4, so tile 3 is not drawn here.
                g.drawImage(i == 2 ? statIcons[i + 2] : statIcons[i + 1], colX, rowY, Graphics.TOP | Graphics.LEFT);
                screen.drawDigits(statTexts[i + 1], bonusTexts != null && bonusTexts[i + 1] != null ? numberImage2 : numberImage1, colX + statIcons[i].getWidth() + 2, rowY + (statIcons[i + 1].getHeight() - 8 >> 1), digitWidth, digitHeight);
                // Moves down one icon height for the next row.
                panelTop += statIcons[i].getHeight();
            }
        }
    }
}
