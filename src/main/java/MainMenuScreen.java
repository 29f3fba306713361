/*
 * Runs the in-game main menu: a left-hand icon list of eight commands and a right-hand panel of
 * party cards. Each command opens a sub-panel or hands off to the game screen. showMainMenu builds
 * the list once and pushes it on every call. The list and the panels report back through onSelect,
 * onCancel and onMenu, which compare the source with the held panel references. Cancelling a panel
 * drops its reference and repaints, while cancelling the list returns control to the game screen.
 * Face and attribute icons are loaded once in the constructor and passed to the panels that take
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Widget implements ActionListener {
    private GameCanvas canvas;

    private GameScreen game;

    private ItemMenu itemMenu;

    private StatusPanel statusScreen;

    private BagPanel bagScreen;

    private EquipPanel equipScreen;

    private SkillPanel skillScreen;

    private int menuPanelWidth;

    private int menuPanelHeight;

    /**
     * Party faces, indexed by Actor.id, so hero ids 0 to 3 are expected.
     */
    private Image[] faceImages;

    /**
     * Icons drawn before the level and the experience; slots 0 to 3 are loaded.
     */
    private Image[] attrImages;

    public MainMenuScreen(GameScreen game, GameCanvas canvas) {
        super();
        this.canvas = canvas;
        this.game = game;
        setSize(ItemMenu.menuWidth, ItemMenu.menuHeight);
        // Faces face0 to face3 come from the sysface sprite set. The cache is then cleared, and
        // att0 to att3 come from sysatt. The loop exits through the i > 3 branch once all four
        // faces are read.
        Sprite.reloadSprite("sysface", false);
        faceImages = new Image[4];
        int i = 0;
        do {
            if (i > 3) {
                Sprite.clearCache();
                Sprite.reloadSprite("sysatt", false);
                attrImages = new Image[5];
                for (i = 0; i <= 3; i++) {
                    attrImages[i] = Sprite.getSprite(new StringBuffer("att").append(i).toString(), false).toImage();
                }
                Sprite.clearCache();
                return;
            }
            faceImages[i] = Sprite.getSprite(new StringBuffer("face").append(i).toString(), false).toImage();
            i += 1;
        } while (true);
    }

    final void showMainMenu() {
        if (itemMenu == null) {
            // Each entry's value is its position, 0 to 7, and onSelect switches on that value.
            String[] items = {"物品", "属性", "装备", "技能", "存档", "读档", "设置", "退出"};
            byte[] itemValues = new byte[8];
            itemValues[1] = 1;
            itemValues[2] = 2;
            itemValues[3] = 3;
            itemValues[4] = 4;
            itemValues[5] = 5;
            itemValues[6] = 6;
            itemValues[7] = 7;
            Sprite.reloadSprite("sysitem", false);
            Image[] icons = new Image[8];
            for (int i = 0; i <= 7; i++) {
                icons[i] = Sprite.getSprite(new StringBuffer("item").append(i).toString(), false).toImage();
            }
            Sprite.clearCache();
            itemMenu = new ItemMenu(0, 0, 50, height, null, items, itemValues, canvas, true, icons);
            itemMenu.setListener(this);
            itemMenu.setPosition(ItemMenu.originX, ItemMenu.originY);
            itemMenu.setSoftKeys((byte) 0, (byte) 1);
            itemMenu.hideFrame(false);
            markDirty(true);
            // The party panel fills the width left of the list; onPaint uses these sizes.
            menuPanelWidth = width - itemMenu.getWidth();
            menuPanelHeight = height;
        }
        // Pushed on every call, including when the list already exists.
        canvas.pushWidget(itemMenu);
    }

    final void showBag() {
        bagScreen = new BagPanel(game, canvas, width, height);
        bagScreen.setListener(this);
        bagScreen.setSoftKeys((byte) 0, (byte) 1);
        canvas.pushWidget(bagScreen);
    }

    public final void onSelect(Widget source) {
        if (source == itemMenu) {
            switch (itemMenu.getValue()) {
                case 0:
                    showBag();
                    return;
                case 1:
                    statusScreen = new StatusPanel(faceImages, game, canvas, width, height);
                    statusScreen.setListener(this);
                    // The status screen passes -1 as its first soft key, unlike the other
                    // panels. Like the skill screen, it pushes the current widget onto the stack
                    // before being shown.
                    statusScreen.setSoftKeys((byte) -1, (byte) 1);
                    canvas.getStack().push(canvas.getCurrent());
                    canvas.pushWidget(statusScreen);
                    return;
                case 2:
                    equipScreen = new EquipPanel(faceImages, game, canvas, width, height);
                    equipScreen.setListener(this);
                    equipScreen.setSoftKeys((byte) 0, (byte) 1);
                    canvas.pushWidget(equipScreen);
                    return;
                case 3:
                    skillScreen = new SkillPanel(faceImages, game, canvas, width, height);
                    skillScreen.setListener(this);
                    skillScreen.setSoftKeys((byte) 0, (byte) 1);
                    canvas.getStack().push(canvas.getCurrent());
                    canvas.pushWidget(skillScreen);
                    return;
                case 4:
                    game.openStorageMenu();
                    return;
                case 5:
                    game.openLoadMenu();
                    return;
                case 6:
                    game.openOptionMenu();
                    return;
                case 7:
                    // Exit is passed to the game screen as action 7.
                    game.handleAction((byte) 7);
                    return;
                default:
                    return;
            }
        } else {
            SkillPanel panel;
            int id;
            if (source == bagScreen) {
                bagScreen.useSelected();
            } else if (source == equipScreen) {
                equipScreen.equipSelected();
            } else if (source == skillScreen) {
                panel = (SkillPanel) source;
                // Value 0 opens no popup. Any other value looks up a skill, and its imagePath is
                // wrapped in #b and # for the popup text.
                id = panel.itemMenu.getValue();
                if (id != 0) {
                    SkillData data = SkillData.find((byte) id);
                    StartupConfig.showPopupAt(new StringBuffer("#b").append(data.imagePath).append("#").toString(), 4, (byte) -1, (byte) 1, (byte) 0, panel.canvas, true, ItemMenu.menuWidth, ItemMenu.menuHeight);
                }
            }
        }
    }

    public final void onCancel(Widget source) {
        if (source == itemMenu) {
            canvas.repaint();
            // Only the list's cancel closes the whole menu, through the game screen.
            game.onCancel(this);
        } else if (source == statusScreen) {
            statusScreen = null;
            canvas.repaint();
        } else if (source == bagScreen) {
            bagScreen = null;
            canvas.repaint();
        } else if (source == equipScreen) {
            equipScreen = null;
            canvas.repaint();
        } else if (source == skillScreen) {
            // Skill data is cleared only when the skill panel closes.
            SkillData.clearSkills();
            skillScreen = null;
            canvas.repaint();
        }
    }

    public final void onMenu(Widget source) {
        // The menu key acts exactly like select.
        onSelect(source);
    }

    public final boolean onPointer(int x, int y) {
        return false;
    }

    public final void onKey(int keyCode) {
    }

    public final void onPaint(Graphics g) {
        int i;
        g.setColor(0);
        // Black fill of the whole widget before the frame and cards are drawn.
        g.fillRect(ItemMenu.originX, ItemMenu.originY, width, height);
        if (itemMenu != null) {
            int panelBgX = ItemMenu.originX + itemMenu.getWidth();
            int panelBgY = 0 + ItemMenu.originY;
            int cardX = panelBgX + Widget.paddingX;
            int cardY = panelBgY + Widget.paddingY;
            int heroWidth = menuPanelWidth - (Widget.paddingX << 1);
            drawFrame(ItemMenu.originX + itemMenu.getWidth(), 0 + ItemMenu.originY, menuPanelWidth, menuPanelHeight, g);
            // one card per party member: face, name, two stats, HP and MP bars
            for (i = 0; i < game.memberCount; i++) {
                if (game.players[i] != null) {
                    g.setColor(16376227);
                    // Each card moves cardY down by fontHeight + 46 in total: 3 before the name,
                    // then 1 plus the font height after it, then 42 across the stat lines and
                    // bars.
                    g.fillRoundRect(cardX + 4, cardY + 4, heroWidth - 8, 55, 15, 15);
                    Actor hero = game.players[i];
                    cardY += 3;
                    panelBgX = cardX + 8;
                    panelBgY = cardY + 5;
                    // Text starts one pixel right of the face image, which is drawn last at
                    // panelBgX, panelBgY.
                    int textX = panelBgX + (faceImages[hero.id].getWidth() + 1);
                    GameCanvas.drawText(hero.name, textX, panelBgY - 4, 16777215, 0, Graphics.TOP | Graphics.LEFT, g);
                    cardY = panelBgY - 4 + GameCanvas.fontHeight;
                    g.drawImage(attrImages[0], textX, cardY, Graphics.TOP | Graphics.LEFT);
                    // The return value of drawNumberText is used as the x where the experience
                    // icon is placed.
                    int levelEnd = game.drawNumberText(new StringBuffer(String.valueOf(hero.level)).toString(), attrImages[0].getWidth() + textX + 1, cardY, 0, 11);
                    g.drawImage(attrImages[1], levelEnd + 1, cardY, Graphics.TOP | Graphics.LEFT);
                    game.drawNumberText(new StringBuffer(String.valueOf(hero.exp)).toString(), levelEnd + attrImages[1].getWidth() + 2, cardY, 0, 11);
                    cardY++;
                    int maxHp = hero.getMaxHp();
                    int maxMp = hero.getMaxMp();
                    cardY += 8;
                    game.drawNumberText(new StringBuffer(String.valueOf(hero.hp)).append("/").append(maxHp).toString(), textX, cardY, 0, 11);
                    cardY += 7;
                    // Bar width is 40 * hp / maxHp in long arithmetic. For hp 50 of 200: 40 * 50 *
                    // 10000 = 20,000,000, divided by 200 is 100,000, divided by 10000 is 10
                    // pixels. maxHp and maxMp must be non-zero.
                    drawBar(textX, cardY, 3, (int) (40L * hero.hp * 10000 / maxHp / 10000), 16711680, g);
                    cardY += 8;
                    game.drawNumberText(new StringBuffer(String.valueOf(hero.mp)).append("/").append(maxMp).toString(), textX, cardY, 0, 11);
                    cardY += 7;
                    drawBar(textX, cardY, 3, (int) (40L * hero.mp * 10000 / maxMp / 10000), 255, g);
                    cardY += 7;
                    g.drawImage(faceImages[hero.id], panelBgX, panelBgY, Graphics.TOP | Graphics.LEFT);
                    cardY += 2;
                    cardY += 2;
                }
            }
            g.setColor(15921603);
            // Two nested squares mark the widget's top-left corner.
            g.drawRect(ItemMenu.originX, ItemMenu.originY, 10, 10);
            g.drawRect(ItemMenu.originX + 1, ItemMenu.originY + 1, 8, 8);
            g.setClip(ItemMenu.originX, ItemMenu.originY, width, height);
            // The money line sits directly above y = originY + menuHeight.
            GameCanvas.drawText(new StringBuffer("金钱:").append(game.itemCounts[0]).toString(), cardX, ItemMenu.originY + ItemMenu.menuHeight, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT, g);
        }
    }

    /**
     * Fills a three-pixel strip one pixel right of x, then draws the groove image one pixel higher
     * on top of it, so the groove overlays the fill.
     */
    private static void drawBar(int x, int y, int height, int fillW, int color, Graphics g) {
        g.setColor(color);
        g.fillRect(x + 1, y, fillW, 3);
        g.drawImage(Widget.grooveImage, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
    }
}
