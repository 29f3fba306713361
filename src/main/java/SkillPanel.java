/*
 * Shows the party icon strip above a list of the selected member's skills, each row a skill title
 * padded out to its MP figure. Left and right step selectedIndex through screen.players and call
 * showMember, which reloads skill data through a codec opened once and kept, then rebuilds
 * itemMenu. Up and down only move the list cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillPanel extends Widget {
    GameCanvas canvas;
    private GameScreen screen;
    private Image[] icons;
    private int selectedIndex;
    private int panelHeight;
    ItemMenu itemMenu;
    private ByteCodec codec;

    public SkillPanel(Image[] icons, GameScreen screen, GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.screen = screen;
        setSize(width, height);
        this.icons = icons;
        // Icon strip height is the icon, padding above and below and 3 more pixels; onPaint draws
        // the icons 2 pixels down inside it.
        panelHeight = (getPaddingY() << 1) + icons[0].getHeight() + 2 + 1;
        showMember(screen.players[0]);
    }

    private void showMember(Actor member) {
        if (codec == null) {
            // Opened on first use and reused for every later member switch.
            codec = SkillData.openSkillFile();
        }
        SkillData.clearSkills();
        // Every call passes screen.players[selectedIndex] as member, so loading by selectedIndex
        // reads the same member.
        SkillData.loadSkills(screen.players[selectedIndex], codec);
        byte[] skillIds = member.skills;
        String[] skillNames = new String[skillIds.length];
        for (int i = 0; i < skillIds.length; i++) {
            // Ids of 0 or below become "-" rows, which ItemMenu drops when they come last.
            if (skillIds[i] > 0) {
                String padding;
                // Spaces are added until the whole line is wider than 158 pixels, which pushes the
                // MP figure toward the right edge of the row.
                for (padding = "    "; GameCanvas.textWidth(SkillData.find(skillIds[i]).title + padding + "MP" + SkillData.find(skillIds[i]).damage) <= 158; padding = padding + " ") {
                }
                skillNames[i] = SkillData.find(skillIds[i]).title + padding + "MP" + SkillData.find(skillIds[i]).damage;
            } else {
                skillNames[i] = "-";
            }
        }
        // The list fills the panel below the strip; skillIds are its values, so getValue on a row
        // gives that row's skill id.
        itemMenu = new ItemMenu(ItemMenu.originX + posX, ItemMenu.originY + posY + panelHeight, width, height - panelHeight, null, skillNames, skillIds, canvas);
        itemMenu.hideFrame(false);
    }

    public final boolean onPointer(int px, int py) {
        return false;
    }

    public final void onKey(int keyCode) {
        if (checkKeyRepeat(keyCode)) {
            return;
        }
        // 1 up, 2 down, 4 left, 8 right
        if (keyCode == 1) {
            if (itemMenu != null) {
                itemMenu.onKey(keyCode);
                return;
            }
        } else if (keyCode == 2) {
            if (itemMenu != null) {
                itemMenu.onKey(keyCode);
                return;
            }
        } else if (keyCode == 4) {
            // Left and right stop at the first and last member rather than wrapping.
            if (selectedIndex > 0) {
                selectedIndex--;
                showMember(screen.players[selectedIndex]);
                return;
            }
        } else if (keyCode == 8 && selectedIndex < screen.memberCount - 1) {
            selectedIndex++;
            showMember(screen.players[selectedIndex]);
        }
    }

    public final void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(ItemMenu.originX, ItemMenu.originY, width, height);
        drawFrame(ItemMenu.originX, ItemMenu.originY, width, panelHeight, g);
        for (int i = 0; i < screen.memberCount; i++) {
            int iconX = ItemMenu.originX + posX + paddingX + 2 + i * (icons[screen.players[i].id].getWidth() + 2);
            int iconY = ItemMenu.originY + posY + paddingY + 2;
            if (selectedIndex == i) {
                g.setColor(13421772);
                g.fillRect(iconX, iconY, icons[screen.players[i].id].getWidth(), icons[screen.players[i].id].getHeight());
            }
            g.drawImage(icons[screen.players[i].id], iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        if (itemMenu != null) {
            itemMenu.onPaint(g);
        }
    }
}
