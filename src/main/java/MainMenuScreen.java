import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu: an icon list on the left and party cards to the right. It also listens to every
 * sub-screen it opens, so their select and cancel events come back here.
 */
public final class MainMenuScreen extends Widget implements ActionListener {
    private GameCanvas ui;

    private GameScreen canvas;

    private ItemMenu itemMenu;

    private StatusPanel attrScreen;

    private BagPanel bagScreen;

    private EquipPanel statusScreen;

    private SkillPanel skillScreen;

    private int menuPanelWidth;

    private int menuPanelHeight;

    private Image[] faceImages;

    private Image[] attrImages;

    public MainMenuScreen(GameScreen game, GameCanvas canvas) {
        super();
        this.ui = canvas;
        this.canvas = game;
        setSize(ItemMenu.menuWidth, ItemMenu.menuHeight);
        // Each sheet is loaded, its frames are copied out as Images, and then the cache is cleared
        // before the next sheet loads. Only the copies outlive the clear.
        Sprite.reloadSprite("sysface", false);
        faceImages = new Image[4];
        int i = 0;
        // Copies face0..face3. Once i passes 3 the faces are done, and the same call goes on to
        // load the attribute icons.
        do {
            if (i > 3) {
                Sprite.clearCache();
                Sprite.reloadSprite("sysatt", false);
                // Five slots but only att0..att3 are filled, so slot 4 stays null. Only indexes 0
                // and 1 are drawn.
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
            String[] items = {"物品", "属性", "装备", "技能", "存档", "读档", "设置", "退出"};
            // Each value equals its position, so getValue() returns 0..7 in label order, matching
            // the cases in onSelect.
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
            // Built once. Later calls only show the existing menu again, keeping its icons and
            // layout.
            itemMenu = new ItemMenu(0, 0, 50, height, null, items, itemValues, ui, true, icons);
            itemMenu.setListener(this);
            itemMenu.setPosition(ItemMenu.originX, ItemMenu.originY);
            itemMenu.setSoftKeys((byte) 0, (byte) 1);
            itemMenu.hideFrame(false);
            markDirty(true);
            // The card panel takes whatever width the icon list leaves free.
            menuPanelWidth = width - itemMenu.getWidth2();
            menuPanelHeight = height;
        }
        ui.pushWidget(itemMenu);
    }

    final void showBag() {
        // A new bag panel is built on every open, so its contents reflect the current inventory.
        bagScreen = new BagPanel(canvas, ui, width, height);
        bagScreen.setListener(this);
        bagScreen.setSoftKeys((byte) 0, (byte) 1);
        ui.pushWidget(bagScreen);
    }

    public final void onSelect(Widget source) {
        if (source == itemMenu) {
            switch (itemMenu.getValue()) {
                case 0:
                    showBag();
                    return;
                case 1:
                    attrScreen = new StatusPanel(faceImages, canvas, ui, width, height);
                    attrScreen.setListener((ActionListener) this);
                    // The attribute screen passes -1 as its first soft key, unlike the other
                    // panels. Like the skill screen, it pushes the current widget onto the stack
                    // before being shown.
                    attrScreen.setSoftKeys((byte) -1, (byte) 1);
                    ui.getStack().push(ui.getCurrent());
                    ui.pushWidget(attrScreen);
                    return;
                case 2:
                    statusScreen = new EquipPanel(faceImages, canvas, ui, width, height);
                    statusScreen.setListener(this);
                    statusScreen.setSoftKeys((byte) 0, (byte) 1);
                    ui.pushWidget(statusScreen);
                    return;
                case 3:
                    skillScreen = new SkillPanel(faceImages, canvas, ui, width, height);
                    skillScreen.setListener(this);
                    skillScreen.setSoftKeys((byte) 0, (byte) 1);
                    ui.getStack().push(ui.getCurrent());
                    ui.pushWidget(skillScreen);
                    return;
                case 4:
                    canvas.openStorageMenu();
                    return;
                case 5:
                    canvas.openLoadMenu();
                    return;
                case 6:
                    canvas.openOptionMenu();
                    return;
                case 7:
                    canvas.handleAction((byte) 7);
                    return;
                default:
                    return;
            }
        } else {
            SkillPanel panel;
            int id;
            if (source == bagScreen) {
                bagScreen.useSelected();
            } else if (source == statusScreen) {
                statusScreen.equipSelected();
            } else if (source == skillScreen) {
                panel = (SkillPanel) source;
                id = panel.itemMenu.getValue();
                // A value of 0 shows no popup.
                if (id != 0) {
                    SkillData data = SkillData.find((byte) id);
                    // The skill's image path is wrapped in "#b" ... "#" markers for the popup's
                    // text format.
                    StartupConfig.showPopupAt(new StringBuffer("#b").append(data.imagePath).append("#").toString(), 4, (byte) -1, (byte) 1, (byte) 0, panel.canvas, true, ItemMenu.menuWidth, ItemMenu.menuHeight);
                }
            }
        }
    }

    public final void onCancel(Widget source) {
        if (source == itemMenu) {
            ui.repaint();
            canvas.onCancel(this);
        } else if (source == attrScreen) {
            attrScreen = null;
            ui.repaint();
        } else if (source == bagScreen) {
            bagScreen = null;
            ui.repaint();
        } else if (source == statusScreen) {
            statusScreen = null;
            ui.repaint();
        } else if (source == skillScreen) {
            // Skill data is released when the skill screen is left.
            SkillData.clearSkills();
            skillScreen = null;
            ui.repaint();
        }
    }

    public final void onMenu(Widget source) {
        // The menu soft key acts exactly like select.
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
        g.fillRect(ItemMenu.originX, ItemMenu.originY, width, height);
        if (itemMenu != null) {
            int panelBgX = ItemMenu.originX + itemMenu.getWidth2();
            int panelBgY = 0 + ItemMenu.originY;
            // Going by the code, heroY holds the card column's x and posX is the running y,
            // despite their names.
            int heroY = panelBgX + Widget.paddingX;
            int posX = panelBgY + Widget.paddingY;
            int heroWidth = menuPanelWidth - (Widget.paddingX << 1);
            drawFrame(ItemMenu.originX + itemMenu.getWidth2(), 0 + ItemMenu.originY, menuPanelWidth, menuPanelHeight, g);
            // one card per party member: face, name, two stats, HP and MP bars
            for (i = 0; i < canvas.memberCount; i++) {
                if (canvas.players[i] != null) {
                    g.setColor(16376227);
                    g.fillRoundRect(heroY + 4, posX + 4, heroWidth - 8, 55, 15, 15);
                    Actor hero = canvas.players[i];
                    posX += 3;
                    panelBgX = heroY + 8;
                    panelBgY = posX + 5;
                    // Text starts one pixel to the right of the hero's face image.
                    int textX = panelBgX + (faceImages[hero.id].getWidth() + 1);
                    GameCanvas.drawText(hero.name, textX, panelBgY - 4, 16777215, 0, 20, g);
                    posX = panelBgY - 4 + GameCanvas.fontHeight;
                    g.drawImage(attrImages[0], textX, posX, 20);
                    int levelEnd = canvas.drawNumberText(new StringBuffer(String.valueOf(hero.level)).toString(), attrImages[0].getWidth() + textX + 1, posX, 0, 11);
                    g.drawImage(attrImages[1], levelEnd + 1, posX, 20);
                    canvas.drawNumberText(new StringBuffer(String.valueOf(hero.exp)).toString(), levelEnd + attrImages[1].getWidth() + 2, posX, 0, 11);
                    posX++;
                    int maxHp = hero.getMaxHp();
                    int maxMp = hero.getMaxMp();
                    posX += 8;
                    canvas.drawNumberText(new StringBuffer(String.valueOf(hero.hp)).append("/").append(maxHp).toString(), textX, posX, 0, 11);
                    posX += 7;
                    // Bar width scales to 0..40 pixels. For example, hp 50 of maxHp 200 gives
                    // 40*50*10000/200/10000 = 10.
                    drawBar(textX, posX, 3, (int) (40L * hero.hp * 10000 / maxHp / 10000), 16711680, g);
                    posX += 8;
                    canvas.drawNumberText(new StringBuffer(String.valueOf(hero.mp)).append("/").append(maxMp).toString(), textX, posX, 0, 11);
                    posX += 7;
                    drawBar(textX, posX, 3, (int) (40L * hero.mp * 10000 / maxMp / 10000), 255, g);
                    posX += 7;
                    g.drawImage(faceImages[hero.id], panelBgX, panelBgY, 20);
                    posX += 2;
                    posX += 2;
                }
            }
            g.setColor(15921603);
            g.drawRect(ItemMenu.originX, ItemMenu.originY, 10, 10);
            g.drawRect(ItemMenu.originX + 1, ItemMenu.originY + 1, 8, 8);
            g.setClip(ItemMenu.originX, ItemMenu.originY, width, height);
            // Anchor 36 is BOTTOM|LEFT, so the money line sits directly above y = originY +
            // menuHeight. Anchor 20 elsewhere is TOP|LEFT.
            GameCanvas.drawText(new StringBuffer("金钱:").append(canvas.itemCounts[0]).toString(), heroY, ItemMenu.originY + ItemMenu.menuHeight, 16777215, 0, 36, g);
        }
    }

    private static void drawBar(int x, int y, int height, int fillW, int color, Graphics g) {
        g.setColor(color);
        // The fill starts at x+1 and is 3 pixels tall. The groove image is drawn after it, on top.
        g.fillRect(x + 1, y, fillW, 3);
        g.drawImage(Widget.grooveImage, x + 1, y - 1, 20);
    }
}
