/*
 * Runs an RPG's field exploration and turn-based battles on a MIDP canvas, and keeps the party,
 * inventory, script flags and save data. The host GameCanvas calls enter, then onKey and paint
 * once per frame. In the field, keys go to the hero or open menus. In battle, each call resolves
 * the turn of the next ready actor. Map scripts run by MapLoader call back into the many small
 * public methods, such as flag tests, addNpc, walkTo and startWar. Global settings live in record
 * 1 of the "efgame01" entry. Each save slot keeps base data in record 1 and each member in record
 * 2+id. Most animations are blocking loops that repaint, flush and sleep on their own.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Combines the field controller, the battle engine, the menu dispatcher (handleAction) and the
 * persistence code in one object. Most state lives in package fields so that the map script and
 * the panels can read it directly.
 */
public final class GameScreen implements ActionListener, Runnable, Screen {
    /**
     * Labels indexed by action code: labelsFor turns a code array into these strings, and
     * handleAction receives the same code back from the menu. Codes 8-13 have empty labels because
     * the save and load menus label those entries with slotNames.
     */
    private String[] menuLabels = { "\u4eba\u7269", "\u7269\u54c1",
            "\u6280\u80fd", "\u7cfb\u7edf", "\u4fdd\u5b58", "\u52a0\u8f7d",
            "\u9009\u9879", "\u9000\u51fa", "", "", "", "", "", "",
            "\u58f0\u97f3-\u5df2\u5f00", "\u58f0\u97f3-\u5df2\u5173",
            "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u79fb\u52a8\u901f\u5ea6-\u5feb", "",
            "", "", "", "\u4f7f\u7528", "\u4e22\u5f03", "\u88c5\u5907",
            "\u8d2d\u4e70", "\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u72b6\u6001",
            "\u4f11\u606f", "\u9003\u8dd1", "", "", "", "",
            "\u5f00\u901a\u6c38\u4e45\u53cc\u500d\u7ecf\u9a8c", "\u5f00\u901a\u6c38\u4e45\u4e09\u500d\u7ecf\u9a8c",
            "\u8d2d\u4e7020000G\u6e38\u620f\u5e01", "\u8d2d\u4e70\u907f\u602a\u6212\u6307",
            "\u53d6\u6d88\u4eba\u7269\u7b49\u7ea7\u9650\u5236", "\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d",
            "\u8d2d\u4e70\u901f\u5ea6\u4e4b\u978b", "\u5347\u7ea7", "\u6218\u6597\u80dc\u5229",
            "\u5f00\u901a\u65e0\u9650\u5fc3\u5251\u6280\u80fd" };
    /**
     * Canvas that owns the widget stack, key polling and frame flushing; every blocking loop here
     * paints through it.
     */
    GameCanvas host;
    private GameMIDlet midlet;
    private GameMap stage;
    private byte sceneState = 0;
    int screenWidth;
    int screenHeight;
    int offsetX;
    int offsetY;
    private ChatLog chatLog;
    private MainMenuScreen menuScreen;
    private ShopPanel shopPanel;
    private Graphics graphics;
    /**
     * Up to four party members packed from index 0 to memberCount-1; index 0 is always the hero
     * the camera follows.
     */
    PartyMember[] players;
    /**
     * Party member ids parallel to players; -127 marks an empty position, as the constructor and
     * removeRole write it.
     */
    private byte[] memberIds;
    byte memberCount = 1;
    /**
     * Script flags saved with the slot. Flag 60 allows unlimited use of the first skill, 61+id
     * records that a member used it this battle, 77 raises the level cap from 15 to 30, and 80
     * doubles the drop chance.
     */
    private byte[] flags = new byte[128];
    /**
     * One packed int per box or event: mapId in the top byte, the ByteCodec-encoded x and y in the
     * next two, and a type in the low byte. Type 1 marks an opened box whose tile must be redrawn;
     * 0x11 hides an NPC in spawnNpc.
     */
    private int[] boxItems;
    /**
     * Ids of NPCs consumed by checkNear on the current map; spawnNpc will not recreate them. The
     * list is reset whenever a different map is entered.
     */
    private byte[] recentIds;
    /**
     * Owned count per item id, 128 ids; entry 0 is the gold total (addGold, giveReward with item
     * 0, the 20000 purchase).
     */
    int[] itemCounts = new int[128];
    /**
     * Three equipment slots per member id (kinds 1, 2 and 3 at id*3, id*3+1 and id*3+2); 0 means
     * empty. 16 bytes cover ids 0-4.
     */
    byte[] equipSlots = new byte[16];
    /**
     * Save slot in use, or -1 for a new game. It is static, so a new GameScreen reads it in its
     * constructor and loads that slot.
     */
    static byte currentSlot = -1;
    /**
     * Menu labels of the three save slots; saveSlot replaces an entry with a time stamp and
     * saveGlobal persists them.
     */
    static String[] slotNames = { "\u65e0", "\u65e0", "\u65e0" };
    /**
     * Six global bytes: bit 0 of [0] enables sound, [1..3] mark slots 0-2 as used, [4] holds the
     * move speed (8 fast, 4 slow), and [5] holds the experience tier 0-2, which multiplies battle
     * experience by tier+1.
     */
    static byte[] profile;
    private static byte currentMusic;
    private static byte currentVolume;
    /**
     * Last file given to playTrack, replayed when sound is re-enabled during battle.
     */
    private static String currentMusicFile;
    /**
     * Prefix of each slot entry name, giving names such as prefix_slot0.
     */
    private String saveName = "shushan";
    /**
     * Set true by enterMap and restartBattle and false by startWar; viewHeight returns the same
     * height either way.
     */
    private boolean mapReady;
    int tickCount = 0;
    /**
     * Set by resetWorld, after which the hero's animations were cleared; enterMap reloads them
     * once and clears it.
     */
    private boolean reloadSprites;
    private int recentCount;
    /**
     * Map entered on the first enterMap call; 100 unless a slot supplies another. On map 100 the
     * camera stays at 0,0 and activate shows no soft keys.
     */
    private byte startMap = 100;
    private byte mapId;
    private boolean chatVisible;
    String serviceHotline = "\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000";
    /**
     * Party index of the member an item is used on; the field heal animations read
     * players[activeIndex].
     */
    private byte activeIndex;
    /**
     * Accumulates the titles of skills learned across applyLevelUps calls; onBattleWon appends it
     * to the level-up message and then clears it.
     */
    private String levelUpText;
    /**
     * True while the battle command menu is open, so paint can label the acting member.
     */
    private boolean inMenu;
    /**
     * True only inside pickTarget; onPointer ignores touches otherwise.
     */
    private boolean selectingTarget;
    /**
     * Index into battleSlots of the highlighted target while pickTarget runs.
     */
    private int targetIndex;
    /**
     * Set by onPointer when the highlighted target is touched again, which pickTarget treats as a
     * confirmation.
     */
    private boolean targetReselected;
    /**
     * Actor whose battle turn is being resolved. While it is null, onKey looks for the next ready
     * actor; while it is set, onKey reopens the command menu.
     */
    private Actor activeActor;
    /**
     * Title drawn at the top of the battle screen while a skill resolves; the empty string means
     * no banner.
     */
    private String skillBanner = "";
    /**
     * Screen offsets of each skill effect, indexed by skill id minus 100 (seven entries, ids
     * 100-106).
     */
    static byte[][] skillAnimations;
    /**
     * Same kind of offsets for effects cast by enemies, indexed by skill id minus 103.
     */
    private static byte[][] itemAnimations;
    /**
     * Effect sprite currently attached to target actors by startEffect; cleared when its animation
     * ends.
     */
    Sprite effectSprite;
    /**
     * Price unit per message. Message counts are computed as a total divided by this value, so 2
     * gives one message for a total of 2.
     */
    private byte smsPrice = 2;
    /**
     * Time of the last blink toggle of a full turn gauge; 0 until the first full gauge is drawn.
     */
    private long blinkTime;
    private boolean blinkOn = true;
    /**
     * Which numN.png strip numFont holds; -1 until drawNumberText loads one.
     */
    private int numFontIndex;
    private Image numFont;
    /**
     * Glyph size in pixels, recomputed from the loaded strip (width divided by 11).
     */
    private int digitWidth;
    private int digitHeight;
    /**
     * Frame counter shared by runIntro, runOutro and fadeTransition; each of them resets it to 0
     * when done.
     */
    private static int fadeTick;
    /**
     * Phase of the current fade: 0 starts, 1 and 2 animate, 3 ends the loop.
     */
    private int fadeStep;
    /**
     * Gate for isHeroAt; enterMap clears it, so position triggers fire only after it is set again.
     */
    boolean fieldReady;
    /**
     * Packed map and position key of the last NPC event (same layout as boxItems, low byte 0x11),
     * built by checkNear and isTargeting.
     */
    private int lastEvent;
    /**
     * Facing given to the hero by restoreScene before the new map is entered.
     */
    private byte spawnFace;
    public long walkStart;
    public long walkTime;
    public long pauseStart;
    boolean spawnPending;
    /**
     * Per-zone values written by addMonsterZone, indexed by zone number (0-9).
     */
    byte[] monsterZones;
    /**
     * Item ids queued by queueShopItem for the next openShop; null when no shop is being prepared.
     */
    private Vector pendingShop;
    /**
     * Members removed by removeRole, keyed by Byte id, so loadRole can bring them back with their
     * stats; saveSlot also writes them.
     */
    private Hashtable tempRoles;
    /**
     * Set true by showDefeatScreen and false when a battle is won through the paid options.
     */
    boolean warWon;
    /**
     * 0 lets paint draw the map or battle; setPauseState writes 2 to stop it while other scenes
     * draw.
     */
    private byte pauseState;
    boolean inBattle;
    /**
     * startWar works in two phases: the first call only stores warId and sets this flag, and onKey
     * then calls startWar again after the frame is painted.
     */
    private boolean warPending;
    private byte warId;
    /**
     * Living enemies in the current battle; onKey treats 0 as victory.
     */
    int enemyCount;
    /**
     * Living party members in the current battle; onKey treats 0 as defeat. Target arrays are
     * sized from it, so it must match the members not in state 60.
     */
    private int allyCount;
    /**
     * Hero grid position and facing saved by startWar and restored by restartBattle.
     */
    private byte savedX;
    private byte savedY;
    private byte savedDir;
    /**
     * Read from the war record; tryEscape refuses when false.
     */
    private boolean canEscape;
    /**
     * Number strips loaded for battle and released by resetWorld.
     */
    Image num3Image;
    Image num4Image;
    Image missImage;
    /**
     * Sum of the experience of all enemies in this battle, split among the party in onBattleWon.
     */
    private int expPool;
    /**
     * Drop item ids from every enemy; created by startWar, rolled by pickRewards, and discarded by
     * restartBattle.
     */
    private Vector droppedItems;
    private Sprite cursorSprite;
    private Image barLeft;
    private Image barRight;
    private Image barMid;
    private Image barYellow;
    /**
     * Action-gauge icons: entries 0-3 per member id, 4 for every enemy.
     */
    private Image[] iconImages;
    /**
     * Member portraits indexed by member id, drawn in the battle status panels.
     */
    private Image[] warFaces;
    private Image hpIcon;
    private Image mpIcon;
    private Image htIcon;
    private Image groove;
    private Image leftEdge;
    private Image rightEdge;
    private Image midBar;
    /**
     * Six battle grid cells {x, y}: 0-2 are enemy positions and 3-5 party positions. startWar
     * picks a wider or narrower layout.
     */
    private byte[][] battleSlots;
    /**
     * Actors given a queued route by startRoute that flushActors must wait for.
     */
    private Vector pendingActors;
    /**
     * True while flushActors waits for scripted movement.
     */
    boolean busy;
    /**
     * Guards pause and resume so each runs once per transition.
     */
    private boolean paused;

    static {
        // Default profile: 17 has bit 0 set, so sound starts on, and speed 4 is the slow setting.
        profile = new byte[6];
        GameScreen.profile[0] = 17;
        GameScreen.profile[4] = 4;
        // Byte pairs are x and y offsets added to the effect position; the zero pairs draw the
        // effect at its base point.
        GameScreen.skillAnimations = new byte[][] { { -6, -20 }, { -6, -20 }, new byte[2], new byte[2],
                { 22, 0 }, { -62, 35 }, { 22, 0 } };
        GameScreen.itemAnimations = new byte[][] { { -6, -20 }, { -6, -20 }, new byte[2], new byte[2],
                { 22, 0 }, { -62, 35 }, { 22, 0 } };
    }

    /**
     * Sets glyph defaults and marks party positions 1-3 empty (-127). When a slot was chosen
     * before this screen was built, loads it and keeps the experience tier; a new game resets the
     * tier to 0.
     */
    public GameScreen() {
        this.numFontIndex = -1;
        this.digitWidth = 5;
        this.digitHeight = 8;
        this.lastEvent = 0;
        this.spawnPending = false;
        this.monsterZones = new byte[10];
        this.warWon = false;
        this.pauseState = 0;
        this.memberIds = new byte[4];
        for (int i = 1; i < 4; ++i) {
            this.memberIds[i] = -127;
        }
        if (GameScreen.currentSlot != -1) {
            this.loadSlot(GameScreen.currentSlot);
            return;
        }
        GameScreen.profile[5] = 0;
    }

    /**
     * Reads the global record: version byte 15, a profile length, that many profile bytes, then
     * three UTF slot names. Any other version keeps the built-in defaults and writes them back at
     * once. Errors are printed and the static defaults stay.
     */
    public static void loadGlobal(final DataInputStream dataInputStream) {
        try {
            final byte byte1;
            if ((byte1 = dataInputStream.readByte()) == 15) {
                final byte byte2 = dataInputStream.readByte();
                for (int i = 0; i < byte2; ++i) {
                    GameScreen.profile[i] = dataInputStream.readByte();
                }
                // A fresh array is created so that a short read still leaves three entries, which
                // were all assigned before any failure.
                GameScreen.slotNames = new String[3];
                for (int j = 0; j < GameScreen.slotNames.length; ++j) {
                    GameScreen.slotNames[j] = dataInputStream.readUTF();
                }
            } else {
                System.out.println("invalid global rms version! save new data");
                // Writes into whatever entry the caller has open.
                saveGlobal();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serialises profile and slotNames in the layout loadGlobal expects and stores them as record
     * 1 of the currently open entry. Callers open "efgame01" before and close it after.
     */
    private static void saveGlobal() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(15);
            dataOutputStream.writeByte(GameScreen.profile.length);
            for (int i = 0; i < GameScreen.profile.length; ++i) {
                dataOutputStream.writeByte(GameScreen.profile[i]);
            }
            for (int j = 0; j < GameScreen.slotNames.length; ++j) {
                dataOutputStream.writeUTF(GameScreen.slotNames[j]);
            }
            PackManager.saveEntry(byteArrayOutputStream.toByteArray(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tests bit 0 of profile[0], the sound switch.
     */
    public static boolean isSoundOn() {
        if ((GameScreen.profile[0] & 0x1) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Fast mode is the value 8 in profile[4]; 4 is slow.
     */
    public static boolean isFastSpeed() {
        if (GameScreen.profile[4] == 8) {
            return true;
        }
        return false;
    }

    /**
     * Stores the sound byte, persists the profile, and restarts or stops music. When b2 is true
     * (in battle), the last file track is replayed; otherwise the numbered map music is.
     */
    public static void applyAudio(final byte b, final boolean b2) {
        GameScreen.profile[0] = b;
        PackManager.openEntry("efgame01", 1, null);
        saveGlobal();
        PackManager.closeEntry();
        if ((GameScreen.profile[0] & 0x1) != 0x0) {
            if (b2) {
                playTrack(GameScreen.currentMusicFile, GameScreen.currentVolume);
            } else {
                setMusic(GameScreen.currentMusic, GameScreen.currentVolume);
            }
        } else {
            SoundPlayer.stop();
        }
    }

    /**
     * Persists the experience tier (0, 1 or 2) to the global record; onBattleWon multiplies
     * experience by tier+1.
     */
    private static void saveTier(final byte b) {
        GameScreen.profile[5] = b;
        PackManager.openEntry("efgame01", 1, null);
        saveGlobal();
        PackManager.closeEntry();
    }

    /**
     * Saves the speed and applies it at once to every registered actor that is not a FacingSprite,
     * so the party and battle units change speed while NPCs keep their own.
     */
    public static void setSpeedMode(final byte b) {
        GameScreen.profile[4] = b;
        PackManager.openEntry("efgame01", 1, null);
        saveGlobal();
        PackManager.closeEntry();
        if (Actor.registry != null) {
            final Enumeration elements = Actor.registry.elements();
            while (elements.hasMoreElements()) {
                final Actor actor;
                if (!((actor = (Actor) elements.nextElement())
                        instanceof FacingSprite)) {
                    actor.moveSpeed = b;
                }
            }
        }
    }

    /**
     * Remembers the track so applyAudio can restart it, and plays "/<b>.mid" only while sound is
     * on.
     */
    public static void setMusic(final byte b, final byte b2) {
        GameScreen.currentMusic = b;
        GameScreen.currentVolume = b2;
        if ((GameScreen.profile[0] & 0x1) != 0x0) {
            SoundPlayer.play("/" + b + ".mid", b2);
        }
    }

    /**
     * Like setMusic, but for a full resource path, used for battle and result jingles.
     */
    private static void playTrack(final String s, final byte b) {
        GameScreen.currentMusicFile = s;
        GameScreen.currentVolume = b;
        if ((GameScreen.profile[0] & 0x1) != 0x0) {
            SoundPlayer.play(s, b);
        }
    }

    /**
     * The argument is ignored; all playback stops.
     */
    public static void stopMusic(final byte b) {
        SoundPlayer.stop();
    }

    /**
     * Loads record 1 of slot n. Its layout is version 1, start map, 128 flags, 128 int item
     * counts, 16 equipment bytes, member count, member ids, then an encoded box count and that
     * many ints. The order must match saveSlot exactly. Party members are read later by enterMap
     * from records 2+id.
     */
    private void loadSlot(final int n) {
        try {
            PackManager.openEntry(this.saveName + "_" + "slot" + n, 5, null);
            DataInputStream dataInputStream;
            if ((dataInputStream = PackManager.readStream(1)).readByte() == 1) {
                this.startMap = dataInputStream.readByte();
                final int length = this.flags.length;
                for (int i = 0; i < length; ++i) {
                    this.flags[i] = dataInputStream.readByte();
                }
                // Item definitions are made available here, before enter runs.
                if (ItemData.count() == 0) {
                    ItemData.loadAll();
                }
                for (int j = 0; j < 128; ++j) {
                    this.itemCounts[j] = dataInputStream.readInt();
                }
                for (int k = 0; k < this.equipSlots.length; ++k) {
                    this.equipSlots[k] = dataInputStream.readByte();
                }
                // The member ids decide which records enterMap reads back as PartyMember objects.
                this.memberCount = dataInputStream.readByte();
                for (int l = 0; l < this.memberCount; ++l) {
                    this.memberIds[l] = dataInputStream.readByte();
                }
                // The count is stored through ByteCodec.encode and decoded here. A count of 0
                // leaves boxItems unchanged, so the load path in handleAction nulls it first.
                final int boxCount = ByteCodec.decode(dataInputStream.readByte());
                System.out.println("boxNum: " + boxCount);
                if (boxCount > 0) {
                    this.boxItems = new int[boxCount];
                    for (int m = 0; m < boxCount; ++m) {
                        this.boxItems[m] = dataInputStream.readInt();
                    }
                }
            } else {
                // A record with another version is ignored and the game falls back to a new hero,
                // because currentSlot becomes -1.
                System.out.println("invalid base rms version,skiped!");
                GameScreen.currentSlot = -1;
            }
            PackManager.closeEntry();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns member record b+2 of the current slot as a stream, or null when no slot is loaded or
     * the record is missing or has at most one byte. loadRole then builds the member fresh.
     */
    private DataInputStream readSlotStream(final byte b) {
        if (GameScreen.currentSlot == -1) {
            return null;
        }
        PackManager.openEntry(
                this.saveName + "_" + "slot" + GameScreen.currentSlot,
                5, null);
        final byte[] bytes = PackManager.readBytes(b + 2);
        PackManager.closeEntry();
        if (bytes != null && bytes.length > 1) {
            return new DataInputStream(new ByteArrayInputStream(bytes));
        }
        return null;
    }

    /**
     * Writes the whole game into slot n. A used slot needs confirmation, and a declined overwrite
     * returns false. With no slot yet the entry is created; saving from another slot renames that
     * slot's entry to n, so its member records move along; saving to the same slot reopens it. It
     * then writes record 1, every member and every removed member, marks the slot used and stamps
     * its label.
     */
    private boolean saveSlot(final int n) {
        // showDialog returns 1 when the player declines.
        if (GameScreen.profile[n + 1] == 1 && this.showDialog(
                "\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?",
                (byte) 0, (byte) 1, true, true, true) == 1) {
            return false;
        }
        try {
            if (GameScreen.currentSlot == -1) {
                PackManager.createEntry(this.saveName + "_" + "slot" + n,
                        5);
            } else if (GameScreen.currentSlot != n) {
                PackManager.renameEntry(
                        this.saveName + "_" + "slot" + GameScreen.currentSlot, this.saveName + "_"
                                + "slot" + n);
            } else {
                PackManager.openEntry(this.saveName + "_" + "slot" + n,
                        5, null);
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);
            // Version byte 1, checked by loadSlot.
            dataOutputStream.writeByte(1);
            // The current map is saved as the start map, so loading resumes on this map.
            dataOutputStream.writeByte(this.mapId);
            for (int i = 0; i < this.flags.length; ++i) {
                dataOutputStream.writeByte(this.flags[i]);
            }
            for (int j = 0; j < 128; ++j) {
                dataOutputStream.writeInt(this.itemCounts[j]);
            }
            for (int k = 0; k < this.equipSlots.length; ++k) {
                dataOutputStream.writeByte(this.equipSlots[k]);
            }
            dataOutputStream.writeByte(this.memberCount);
            for (int l = 0; l < this.memberCount; ++l) {
                dataOutputStream.writeByte(this.memberIds[l]);
            }
            if (this.boxItems != null) {
                dataOutputStream.writeByte(ByteCodec.encode(this.boxItems.length));
                for (int n2 = 0; n2 < this.boxItems.length; ++n2) {
                    dataOutputStream.writeInt(this.boxItems[n2]);
                }
            } else {
                dataOutputStream.writeByte(0);
            }
            PackManager.saveEntry(byteArrayOutputStream.toByteArray(),
                    1);
            // Each member goes into record 2+id, which loadSlot, enterMap and readSlotStream read
            // by id.
            for (int n3 = 0; n3 < this.memberCount; ++n3) {
                final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                this.players[n3].write(new DataOutputStream(
                        byteArrayOutputStream2));
                PackManager.saveEntry(
                        byteArrayOutputStream2.toByteArray(), 2 + this.players[n3].id);
            }
            // Removed members keep their state in the save, so loadRole can read them back via
            // readSlotStream after a reload.
            if (this.tempRoles != null) {
                final Enumeration elements = this.tempRoles.elements();
                while (elements.hasMoreElements()) {
                    final Actor role = (PartyMember) elements.nextElement();
                    final ByteArrayOutputStream roleBytes = new ByteArrayOutputStream();
                    role.write(new DataOutputStream(roleBytes));
                    PackManager.saveEntry(roleBytes.toByteArray(),
                            2 + role.id);
                }
            }
            PackManager.closeEntry();
            // Slot n is marked used, so its load entry works and later saves ask before
            // overwriting.
            GameScreen.profile[n + 1] = 1;
            // The global entry is opened around saveGlobal, which writes into the open entry.
            PackManager.openEntry("efgame01", 1, null);
            final String[] labels = GameScreen.slotNames;
            final TimeZone zone = TimeZone.getDefault();
            final Calendar instance = Calendar.getInstance(zone);
            // Calendar field numbers: 1 year, 2 month (zero-based, hence +1), 5 day of month, 11
            // hour of day, 12 minute, 13 second.
            final String year = String.valueOf(instance.get(1));
            final String month = String.valueOf(instance.get(2) + 1);
            final String day = String.valueOf(instance.get(5));
            final String hour = String.valueOf(instance.get(11));
            final String minute = String.valueOf(instance.get(12));
            final String second = String.valueOf(instance.get(13));
            // No zero padding is added, so 9 hours, 5 minutes and 7 seconds give "9:5:7 ".
            String stamp = hour + ":" + minute + ":" + second + " ";
            // All four branches append the same "year-month-day" text, so a month of 3 and a day
            // of 7 end the label with "-3-7".
            if (instance.get(2) + 1 <= 9 && instance.get(5) <= 9) {
                stamp = stamp + year + "-" + month + "-" + day;
            } else if (instance.get(2) + 1 > 9 && instance.get(5) > 9) {
                stamp = stamp + year + "-" + month + "-" + day;
            } else if (instance.get(2) + 1 <= 9 && instance.get(5) > 9) {
                stamp = stamp + year + "-" + month + "-" + day;
            } else if (instance.get(2) + 1 > 9 && instance.get(5) <= 9) {
                stamp = stamp + year + "-" + month + "-" + day;
            }
            labels[n] = stamp;
            saveGlobal();
            PackManager.closeEntry();
            this.showDialog(
                    "\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true,
                    true);
            // Later saves of this game treat n as the current slot.
            GameScreen.currentSlot = (byte) n;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Called each time this screen becomes current. It caches the canvas, graphics and screen
     * size, creates a chat log, forces fast movement, and builds the map only when none exists, so
     * returning from another screen keeps the world as it was.
     */
    public final void enter(final GameCanvas gameCanvas) {
        this.host = gameCanvas;
        this.graphics = gameCanvas.getGraphics();
        this.midlet = (GameMIDlet) gameCanvas.getMidlet();
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        this.chatLog = new ChatLog(gameCanvas);
        setSpeedMode((byte) 8);
        if (ItemData.count() == 0) {
            ItemData.loadAll();
        }
        if (this.stage == null) {
            this.enterMap(this.startMap, false);
        }
        gameCanvas.resetSoftKeys();
        gameCanvas.setSoftKeys((byte) 3, (byte) 2);
    }

    /**
     * Maps each action code to its label by direct index, so every code must be a valid menuLabels
     * index.
     */
    private String[] labelsFor(final byte[] array) {
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = this.menuLabels[array[i]];
        }
        return array2;
    }

    /**
     * Reads one level record of role n from "/r<n>.dat": a count byte, then one 6-byte record per
     * level. n2 is the 1-based level; level 3 skips two records (12 bytes) and returns the third.
     * Returns null for a level beyond the count or on error. applyLevelUps treats the last byte as
     * a newly learned skill id.
     */
    private byte[] readRoleBytes(int n, int n2) {
        try {
            --n2;
            final DataInputStream dataInputStream = new DataInputStream(this
                    .getClass().getResourceAsStream("/r" + n + ".dat"));
            final byte byte1 = dataInputStream.readByte();
            System.out.println("\u7ea7\u6570 num" + byte1);
            for (int i = 0; i < byte1; ++i) {
                if (i == n2) {
                    final byte[] array = new byte[6];
                    dataInputStream.read(array);
                    System.out.println("\u6570\u636e0   " + array[0] + "\u6570\u636e 1  "
                            + array[1] + "\u6570\u636e 2  " + array[2] + "\u6570\u636e 3  "
                            + array[3] + "\u6570\u636e 4  " + array[4] + "\u6570\u636e 5 "
                            + array[5]);
                    dataInputStream.close();
                    return array;
                }
                dataInputStream.skip(6L);
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Scans "/w.dat" (a count byte, then 8-byte records) for the record whose first byte is n.
     * startWar reads [1] as the map, [2] as the music number, [3] as the enemy count, [4] as the
     * escape flag and [5..7] as enemy unit ids. Returns null when no record matches; the finally
     * block closes the stream on every path.
     */
    private byte[] readWarRecord(final int n) {
        DataInputStream dataInputStream = null;
        try {
            try {
                final byte byte1 = (dataInputStream = new DataInputStream(this
                        .getClass().getResourceAsStream("/w.dat")))
                                .readByte();
                final byte[][] array = new byte[byte1][8];
                for (int i = 0; i < byte1; ++i) {
                    dataInputStream.read(array[i]);
                    System.out.println(n + " ==> " + array[i][0]);
                    if (n == array[i][0]) {
                        return array[i];
                    }
                }
            } finally {
                try {
                    dataInputStream.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Height of the visible area; both branches return the full screen height.
     */
    private int viewHeight() {
        if (this.mapReady) {
            return this.screenHeight;
        }
        return this.screenHeight;
    }

    /**
     * Enters map b. It resets walk timers and the camera, builds the GameMap, wires Actor to it,
     * and runs the map script, which registers NPCs and may call back into this object. On the
     * first call it creates or loads the party, then registers and focuses the hero and reapplies
     * opened boxes. b2 is not read.
     */
    private void enterMap(final byte b, final boolean b2) {
        this.walkStart = 0L;
        this.walkTime = 0L;
        this.pauseStart = 0L;
        this.spawnPending = false;
        // The list of recently met NPCs is kept only while staying on the same map. It starts
        // with room for 10 ids.
        if (b != this.mapId) {
            this.recentIds = null;
            this.recentIds = new byte[10];
            this.recentCount = 0;
        }
        // Music stops here; the map script may start the new track.
        SoundPlayer.stop();
        this.offsetX = 0;
        this.offsetY = 0;
        this.mapId = b;
        final String string = String.valueOf(b);
        this.mapReady = true;
        this.stage = new GameMap(string, this);
        // Collects garbage and pauses briefly after the map allocation and again after the script.
        System.gc();
        sleepMs(50L);
        Actor.setGame(this);
        Actor.initLevel(this.stage);
        // The map script can call back into this object, for example addNpc, spawnNpc and
        // setStageName. Actor must have the stage and map set before this call.
        MapLoader.load("/map/s" + b + ".dat", this);
        System.gc();
        sleepMs(50L);
        // The party is built only when none exists: on the first map of this screen or after a
        // slot load nulled players. Later map changes keep the same objects.
        if (this.players == null) {
            this.players = new PartyMember[4];
            if (GameScreen.currentSlot == -1) {
                try {
                    System.out.println("create a new player!");
                    // Level-1 stats of role 0; the hero starts at grid 20,0 facing direction 1.
                    final byte[] roleBytes = this.readRoleBytes(0, 1);
                    this.players[0] = new PartyMember((byte) 0,
                            "\u7384\u5b95", (byte) 0, roleBytes, true);
                    this.players[0].x = 20;
                    this.players[0].z = 0;
                    this.players[0].currentDir = 1;
                    this.players[0].updatePixelPos();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    System.out
                            .println("read player from slot"
                                    + GameScreen.currentSlot
                                    + " memberNum:" + this.memberCount);
                    PackManager.openEntry(
                            this.saveName + "_" + "slot" + GameScreen.currentSlot, 5,
                            null);
                    // Member i is read from record 2+memberIds[i]; only index 0 is built as the
                    // hero.
                    for (int i = 0; i < this.memberCount; ++i) {
                        final DataInputStream stream = PackManager.readStream(2 + this.memberIds[i]);
                        this.players[i] = new PartyMember(stream, i == 0);
                    }
                    PackManager.closeEntry();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        // After resetWorld the hero's animation arrays were nulled, so they are rebuilt and the
        // facing reapplied before drawing.
        if (this.reloadSprites) {
            System.out.println("\u4ece\u65b0\u52a0\u8f7dSprite");
            this.players[0].reloadAnimations();
            this.players[0].setDirection(this.players[0].currentDir);
            this.reloadSprites = false;
        }
        this.stage.setViewSize(this.screenWidth, this.screenHeight);
        System.out.print(this.screenWidth + "---" + this.screenHeight
                + "*--------------\u5bbd\u9ad8");
        // Only the hero is registered on the field; other members exist only in players until a
        // battle registers them.
        Actor.register(this.players[0]);
        if (b != 100) {
            // Map 100 keeps a fixed camera at 0,0 instead of following the hero.
            this.focusActor(this.players[0], 0);
        } else {
            this.stage.setCamera(0, 0);
        }
        this.applyMapItems();
        MapLoader.setMode((byte) 0);
        this.fieldReady = false;
    }

    /**
     * Redraws every box on the current map recorded with type 1 as opened: its tile becomes
     * stage.lastImageIndex. An entry with map 5 in the top byte and low byte 1 is applied only on
     * map 5.
     */
    private void applyMapItems() {
        if (this.boxItems != null && this.boxItems.length > 0) {
            for (int i = 0; i < this.boxItems.length; ++i) {
                if (this.boxItems[i] >>> 24 == this.mapId
                        && (this.boxItems[i] & 0xFF) == 0x1) {
                    final int n3 = ByteCodec.decode(this.boxItems[i] >> 16 & 0xFF);
                    final int n4 = ByteCodec.decode(this.boxItems[i] >> 8 & 0xFF);
                    this.stage.setTile(n3, n4, this.stage.lastImageIndex);
                }
            }
        }
    }

    /**
     * Leaves a battle and rebuilds the field. It clears per-battle skill use (flags 61+id) and
     * effects, fades to black, disposes all battle actors, sprites and images, reloads the field
     * map for mapId, restores the hero's saved position and facing, refocuses the camera,
     * reapplies opened boxes and restores soft keys.
     */
    private void restartBattle() {
        for (int i = 0; i < this.memberCount; ++i) {
            this.players[i].specialType = 0;
            this.players[i].effectAnim = null;
            this.flags[61 + this.players[i].id] = 0;
        }
        // The fade-out is drawn while the battle is still on screen, before its resources are
        // freed.
        this.runIntro(this.graphics);
        this.mapReady = true;
        this.inBattle = false;
        Actor.locked = false;
        this.stage.release();
        Actor.disposeAll();
        Sprite.clearCache();
        this.cursorSprite = null;
        // droppedItems is set to null here and is recreated only by startWar. pickRewards must
        // therefore run before this method.
        this.droppedItems.removeAllElements();
        this.droppedItems = null;
        this.missImage = null;
        this.barLeft = null;
        this.barRight = null;
        this.barMid = null;
        this.barYellow = null;
        this.iconImages = null;
        this.walkStart = 0L;
        this.pauseStart = 0L;
        this.walkTime = 0L;
        this.hpIcon = null;
        this.mpIcon = null;
        this.htIcon = null;
        this.groove = null;
        this.leftEdge = null;
        this.rightEdge = null;
        this.midBar = null;
        this.warFaces = null;
        this.expPool = 0;
        sleepMs(80L);
        // A new GameMap replaces the battle map; the short sleep before it follows the release of
        // the old one.
        this.stage = new GameMap(String.valueOf(this.mapId), this);
        Actor.initLevel(this.stage);
        this.stage.setViewSize(this.screenWidth, this.screenHeight);
        this.players[0].reloadAnimations();
        // Restores the position startWar saved, since the hero was moved onto a battle slot.
        this.players[0].x = this.savedX;
        this.players[0].z = this.savedY;
        this.players[0].animPending = false;
        this.players[0].state = 0;
        this.players[0].setDirection(this.savedDir);
        this.players[0].updatePixelPos();
        Actor.register(this.players[0]);
        this.focusActor(this.players[0], 0);
        this.pauseState = 0;
        this.applyMapItems();
        MapLoader.setMode((byte) 0);
        this.activate();
    }

    /**
     * Scrolls the camera from (n,n2) to (n3,n4) at n5 pixels per frame, repainting and flushing
     * each frame with a 17 ms sleep. It moves along the straight line using an integer square root
     * of the distance. From 0,0 to 30,40 at speed 10 the distance is 50, giving 5 frames at (6,8),
     * (12,16), (18,24), (24,32) and (30,40). A zero distance runs no frames.
     */
    private void panCamera(final int n, final int n2, final int n3, final int n4, final int n5) {
        // integer square root of the squared distance
        long remainder = (n3 - n) * (n3 - n) + (n4 - n2) * (n4 - n2);
        long root = 0L;
        // Bitwise integer square root: bit starts at 4^31 and drops by a factor of 4 each pass,
        // while root collects the result. A remainder of 2500 ends with root 50.
        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            if (remainder >= root + bit) {
                remainder -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        final int distance = (int) root;
        int travelled = 0;
        while (travelled < distance) {
            travelled += n5;
            int cameraX = n + (n3 - n) * travelled / distance;
            int cameraY = n2 + (n4 - n2) * travelled / distance;
            // Clamps each axis at the target, so the last step never overshoots.
            if (n > n3) {
                if (cameraX < n3) {
                    cameraX = n3;
                }
            } else if (cameraX > n3) {
                cameraX = n3;
            }
            if (n2 > n4) {
                if (cameraY < n4) {
                    cameraY = n4;
                }
            } else if (cameraY > n4) {
                cameraY = n4;
            }
            this.stage.setCamera(cameraX, cameraY);
            Actor.updateAll();
            this.paint(this.graphics);
            this.host.flushFrame();
            sleepMs(17L);
        }
    }

    /**
     * Places the camera on actor, whose grid position times 16 gives pixels, and sets where the
     * actor is drawn. Away from map edges the actor is centred. Near an edge the camera is clamped
     * and the actor drawn off-centre; velocityX and velocityY keep its pixel distance from the
     * centre. With n > 0 the camera pans there first.
     */
    final void focusActor(final Actor actor, final int n) {
        if (actor == null) {
            return;
        }
        final int pixelX = actor.x << 4;
        final int pixelY = actor.z << 4;
        final int cameraX = pixelX - (this.screenWidth / 2 - actor.offsetX / 2);
        final int cameraY = pixelY - (this.viewHeight() / 2 - actor.offsetY / 2);
        actor.velocityX = 0;
        actor.velocityY = 0;
        // The fully centred case needs the whole view inside the map on both axes.
        if (cameraX >= 0 && cameraX + this.screenWidth < this.stage.pixelWidth && cameraY >= 0
                && cameraY + this.viewHeight() < this.stage.pixelHeight) {
            if (n > 0) {
                this.panCamera(this.offsetX, this.offsetY, cameraX, cameraY, n);
            }
            this.stage.setCamera(cameraX, cameraY);
            actor.setOffsetX(this.screenWidth / 2 - actor.offsetX / 2);
            actor.setOffsetY(this.viewHeight() / 2 - actor.offsetY / 2);
            return;
        }
        int viewX;
        int drawX;
        // Left edge example: screen 176 wide, actor.offsetX 16, grid x 2 gives pixelX 32 and
        // centre 80, so cameraX is -48. The view starts at 0, the actor is drawn at x 32, and
        // velocityX is -48.
        if (cameraX < 0) {
            viewX = 0;
            drawX = pixelX;
            actor.velocityX = -(this.screenWidth / 2 - actor.offsetX / 2 - pixelX);
        } else if (cameraX + this.screenWidth >= this.stage.pixelWidth) {
            viewX = this.stage.pixelWidth - this.screenWidth;
            actor.velocityX = pixelX - (viewX + (this.screenWidth / 2 - actor.offsetX / 2));
            drawX = actor.velocityX + (this.screenWidth / 2 - actor.offsetX / 2);
        } else {
            viewX = cameraX;
            drawX = this.screenWidth / 2 - actor.offsetX / 2;
        }
        int viewY;
        int drawY;
        if (cameraY < 0) {
            // A map shorter than the view is centred, which gives a negative viewY of half the
            // difference.
            if (this.stage.pixelHeight < this.viewHeight()) {
                viewY = this.stage.pixelHeight - this.viewHeight() >> 1;
                drawY = pixelY - viewY;
            } else {
                viewY = 0;
                drawY = pixelY;
            }
            actor.velocityY = -(this.viewHeight() / 2 - actor.offsetY / 2 - drawY);
        } else if (cameraY + this.viewHeight() >= this.stage.pixelHeight) {
            if (this.stage.pixelHeight < this.viewHeight()) {
                viewY = this.stage.pixelHeight - this.viewHeight() >> 1;
            } else {
                viewY = this.stage.pixelHeight - this.viewHeight();
            }
            actor.velocityY = pixelY - (viewY + (this.viewHeight() / 2 - actor.offsetY / 2));
            drawY = actor.velocityY + (this.viewHeight() / 2 - actor.offsetY / 2);
        } else {
            viewY = cameraY;
            drawY = this.viewHeight() / 2 - actor.offsetY / 2;
        }
        // Rounds each offset toward zero to a multiple of moveSpeed: with speed 8, -45 becomes -40
        // because Java's % keeps the sign.
        actor.velocityX -= actor.velocityX % actor.moveSpeed;
        actor.velocityY -= actor.velocityY % actor.moveSpeed;
        if (n > 0) {
            this.panCamera(this.offsetX, this.offsetY, viewX, viewY, n);
        }
        this.stage.setCamera(viewX, viewY);
        actor.setOffsetX(drawX);
        actor.setOffsetY(drawY);
    }

    /**
     * Finds a party member by actor id; null when the id is not in the party.
     */
    private PartyMember findMember(final byte b) {
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.players[i].id == b) {
                return this.players[i];
            }
        }
        return null;
    }

    private void hideMenu() {
        this.host.clearScreen();
        this.menuScreen = null;
    }

    /**
     * Shows s in a blocking dialog and keeps the chat log drawn until it empties.
     */
    private synchronized void showMessage(final String s) {
        this.showDialog(s, (byte) 0, (byte) -1, true, true, true);
        this.chatVisible = true;
    }

    /**
     * Adds n2 to the count of item n; no limit or bounds check is applied.
     */
    final void addItem(final int n, final int n2) {
        this.itemCounts[n] += n2;
    }

    /**
     * n2 of 0 means remove every unit. Otherwise the count is reduced and clamped at 0, so
     * removing 5 of 3 leaves 0.
     */
    private void removeItem(final int n, final int n2) {
        if (n2 == 0) {
            this.itemCounts[n] = 0;
            return;
        }
        this.itemCounts[n] -= n2;
        if (this.itemCounts[n] < 0) {
            this.itemCounts[n] = 0;
        }
    }

    /**
     * Equips item n2 on member id n when at least one is owned. The item's kind (1, 2 or 3)
     * selects the slot. releaseSlot first returns the old item to stock, then the stock of the new
     * item drops by one. equipItemTo calls it only for kinds 1-3.
     */
    final void assignSlot(final int n, final int n2) {
        if (this.itemCounts[n2] <= 0) {
            return;
        }
        final ItemData value;
        if ((value = ItemData.get((byte) n2)).kind == 1) {
            this.releaseSlot((byte) n, (byte) 1);
            this.equipSlots[n * 3] = (byte) n2;
        } else if (value.kind == 2) {
            this.releaseSlot((byte) n, (byte) 2);
            this.equipSlots[n * 3 + 1] = (byte) n2;
        } else if (value.kind == 3) {
            this.releaseSlot((byte) n, (byte) 3);
            this.equipSlots[n * 3 + 2] = (byte) n2;
        }
        this.itemCounts[n2]--;
    }

    /**
     * Empties slot kind b2 (1-3) of member id b and returns its item to stock. Without the item
     * the maximums may fall, so hp and mp are clamped to the new getMaxHp and getMaxMp. An empty
     * slot (0) changes nothing.
     */
    final void releaseSlot(final byte b, final byte b2) {
        byte b3 = 0;
        if (b2 == 1) {
            b3 = this.equipSlots[b * 3];
            this.equipSlots[b * 3] = 0;
        } else if (b2 == 2) {
            b3 = this.equipSlots[b * 3 + 1];
            this.equipSlots[b * 3 + 1] = 0;
        } else if (b2 == 3) {
            b3 = this.equipSlots[b * 3 + 2];
            this.equipSlots[b * 3 + 2] = 0;
        }
        if (b3 != 0) {
            this.addItem(b3, 1);
            final Actor member;
            if ((member = this.findMember(b)).hp > member.getMaxHp()) {
                member.hp = member.getMaxHp();
            }
            if (member.mp > member.getMaxMp()) {
                member.mp = member.getMaxMp();
            }
        }
    }

    /**
     * Names of the four party positions, with "-" for empty ones.
     */
    final String[] getMemberNames() {
        final String[] array = new String[4];
        for (int i = 0; i < 4; ++i) {
            if (this.players[i] != null) {
                array[i] = this.players[i].name;
            } else {
                array[i] = "-";
            }
        }
        return array;
    }

    /**
     * Ids of the four party positions, with -127 for empty ones, the same marker memberIds uses.
     */
    final byte[] getMemberIds() {
        final byte[] array = new byte[4];
        for (int i = 0; i < 4; ++i) {
            if (this.players[i] != null) {
                array[i] = (byte) this.players[i].id;
            } else {
                array[i] = -127;
            }
        }
        return array;
    }

    /**
     * Dispatches an action code chosen from a menu; codes match menuLabels indices. Submenus built
     * here call back into this method with the code the player picks, so menus nest through
     * recursion. Paid options follow one pattern: work out the messages still owed, confirm, send
     * one per loop pass, record progress, and grant the feature after the last one.
     */
    final void handleAction(final byte b) {
        switch (b) {
        case -3: {
            this.openPaidMenu();
            return;
        }
        case 0:
        case 1:
        case 2:
            return;
        case 3: {
            // System submenu with save, load, options and quit.
            this.showChoice(new byte[] { 4, 5, 6, 7 }, this.menuLabels[3]);
            return;
        }
        // Save menu: the three slot labels map to codes 8-10.
        case 4: {
            final String[] array = { GameScreen.slotNames[0],
                    GameScreen.slotNames[1], GameScreen.slotNames[2] };
            final byte[] array2 = { 8, 9, 10 };
            final ItemMenu menu;
            (menu = new ItemMenu(ItemMenu.menuWidth, array.length + 1,
                    this.menuLabels[4], array, null, array2, this.host)).setSoftKeys((byte) 0,
                    (byte) 1);
            this.handleAction(ItemMenu.selectItem(true, menu, this.host));
            return;
        }
        case 5: {
            this.openLoadMenu();
            return;
        }
        case 6: {
            this.openOptionMenu();
            return;
        }
        case 7: {
            if (this.showDialog(
                    "\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", (byte) 0, (byte) 1,
                    true, true, true) == 0) {
                // Two dismiss calls close the menu stacked above this screen before the fade and
                // the return to the title scene.
                this.host.dismiss();
                this.host.dismiss();
                this.runIntro(this.graphics);
                Actor.locked = false;
                this.exitToTitle();
                return;
            }
            break;
        }
        case 8:
        case 9:
        case 10: {
            // Slot 0 (code 8) saves directly; slots 1 and 2 first settle any messages still owed
            // under counter 32.
            if (b - 8 > 0) {
                // With smsPrice 2 the total is 1 message; Counter.take's result is used as the
                // number still to send.
                final int total = 2 / this.smsPrice;
                final int remaining = Counter.take(32, total);
                final int sent = total - remaining;
                int done = 0;
                if (remaining > 0) {
                    if (this.promptPopup(
                            6,
                            " \u7b2c2\u30013\u4e2a\u5b58\u6863\u5c1a\u672a\u5f00\u901a \uff01\u53d1\u9001"
                                    + remaining + "\u6761\u77ed\u4fe1("
                                    + this.smsPrice
                                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                                    + "\u5373\u53ef\u5f00\u901a\u7b2c2\u30013\u4e2a\u5b58\u6863,\u5e76\u4e14\u53ef\u4ee5\u5f00\u901a\u968f\u65f6\u5b58\u6863\u529f\u80fd!\u662f\u5426\u53d1\u9001\uff1f"
                                    + this.serviceHotline, (byte) 0, (byte) 1,
                            false, ItemMenu.menuWidth,
                            ItemMenu.menuHeight) != 0) {
                        return;
                    }
                    while (done < remaining) {
                        // A configure result of 0 counts as one message sent; anything else offers
                        // a retry.
                        if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                                (byte) 32, (byte) 1) == 0) {
                            if (++done == remaining) {
                                this.showDialog(
                                        "\u53d1\u9001\u6210\u529f\uff08ruansky.com\u7834\u89e3\u5206\u4eab\uff09",
                                        (byte) 0, (byte) 1, true, true, false);
                                // After the last message the counter is set to 2, and continue
                                // ends the loop so the save below runs.
                                Counter.put(32, 2);
                                continue;
                            }
                            // Records how many messages have been sent so far, then asks whether
                            // to send the next one; declining returns without saving.
                            Counter.put(32, sent + done);
                            if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                    + (remaining - done) + "\u6761\u77ed\u4fe1("
                                    + this.smsPrice
                                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                    (byte) 0, (byte) 1, true, true, false) != 0) {
                                return;
                            }
                            continue;
                        }
                        if (this.showDialog(
                                "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                                (byte) 1, true, true, false) != 0) {
                            return;
                        }
                    }
                }
            }
            // Removed roles were just written into the slot, so the in-memory copies are dropped;
            // a declined or failed save keeps them.
            if (this.saveSlot(b - 8) && this.tempRoles != null) {
                this.tempRoles.clear();
                this.tempRoles = null;
                return;
            }
            break;
        }
        case 11:
        case 12:
        case 13: {
            final byte b2 = (byte) (b - 11);
            // Loading needs a slot marked used in profile; otherwise nothing happens.
            if (GameScreen.profile[b2 + 1] == 1) {
                this.host.dismiss();
                this.host.dismiss();
                this.runIntro(this.graphics);
                // Clears the party, boxes and item counts and releases the world before loadSlot
                // refills them. enterMap rebuilds the party because players is null.
                this.players = null;
                this.boxItems = null;
                this.resetWorld();
                for (int i = 0; i < 128; ++i) {
                    this.itemCounts[i] = 0;
                }
                GameScreen.currentSlot = b2;
                this.loadSlot(b2);
                this.enterMap(this.startMap, false);
                this.host.setSoftKeys((byte) 3, (byte) -1);
                if (this.tempRoles != null) {
                    this.tempRoles.clear();
                    this.tempRoles = null;
                    return;
                }
            }
            break;
        }
        case 14: {
            // Code 14 is the label shown while sound is on, so choosing it turns sound off; 15
            // turns it on.
            applyAudio((byte) 0, this.inBattle);
            return;
        }
        case 15: {
            applyAudio((byte) 1, this.inBattle);
            return;
        }
        case 16: {
            // Code 16 is offered while movement is slow and switches to fast (8); 17 switches to
            // slow (4).
            setSpeedMode((byte) 8);
            return;
        }
        case 17: {
            setSpeedMode((byte) 4);
            return;
        }
        // Battle skill code. The first skill of an actor whose gauge is full can be used once per
        // battle, or any number of times once flag 60 is set.
        case 26: {
            if (this.activeActor.gaugeFull) {
                if (this.flags[60] == 0
                        && this.flags[61 + this.activeActor.id] == 0) {
                    this.flags[61 + this.activeActor.id] = 1;
                    this.useSkill(this.activeActor.skills[0]);
                    return;
                }
                // Without flag 60 a second use in the same battle requires the paid unlock,
                // counter 12.
                if (this.flags[60] == 0) {
                    final int total = 2 / this.smsPrice;
                    final int remaining = Counter.take(12, total);
                    final int sent = total - remaining;
                    if (this.promptPopup(
                            5,
                            "\u5fc3\u5251\u6280\u80fd\u6bcf\u573a\u6218\u6597\u53ea\u80fd\u7528\u4e00\u6b21\uff0c\u5f88\u4e0d\u8fc7\u763e\u5427\uff1f\u53d1\u9001"
                                    + remaining
                                    + "\u6761\u77ed\u4fe1("
                                    + this.smsPrice
                                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                                    + "\u5f00\u901a\u540e\uff0c\u6bcf\u573a\u6218\u6597\u53ef\u4ee5\u65e0\u9650\u6b21\u4f7f\u7528\uff01\u662f\u5426\u53d1\u9001\uff1f"
                                    + this.serviceHotline, (byte) 0,
                            (byte) 1, true, ItemMenu.menuWidth,
                            ItemMenu.menuHeight) == 0) {
                        int done = 0;
                        while (done < remaining) {
                            if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                                    (byte) 12, (byte) 1) == 0) {
                                if (++done == remaining) {
                                    this.flags[60] = 1;
                                    this.showDialog(
                                            "\u53d1\u9001\u6210\u529f\uff0c\u4ee5\u540e\u5fc3\u5251\u6280\u80fd\u6bcf\u573a\u6218\u6597\u53ef\u4ee5\u65e0\u9650\u6b21\u4f7f\u7528\uff01",
                                            (byte) 0, (byte) 1, true, true, false);
                                    // Unlocking sets flag 60 and uses the skill at once.
                                    this.useSkill(this.activeActor.skills[0]);
                                    Counter.put(12, 0);
                                    continue;
                                }
                                Counter.put(12, sent + done);
                                if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                        + (remaining - done) + "\u6761\u77ed\u4fe1("
                                        + this.smsPrice
                                        + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                        (byte) 0, (byte) 1, true, true, false) != 0) {
                                    return;
                                }
                                continue;
                            }
                            if (this.showDialog(
                                    "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                                    (byte) 1, true, true, false) != 0) {
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                // With the unlock, the skill can be used again in the same battle.
                if (this.flags[60] == 1) {
                    this.useSkill(this.activeActor.skills[0]);
                    return;
                }
            }
            break;
        }
        case 27: {
            this.openItemMenu();
            return;
        }
        case 28: {
            final Vector vector;
            String[] itemLabels;
            String[] itemHints;
            byte[] ids;
            // Battle item menu: only kind 0 items (consumables). An empty bag shows one entry with
            // id -1.
            if ((vector = this.collectItems(null, (byte) 0)).size() == 0) {
                itemLabels = new String[] { "\u7a7a" };
                itemHints = new String[] { "\u65e0\u7269\u54c1" };
                ids = new byte[] { -1 };
            } else {
                itemLabels = this.itemLabels(vector);
                itemHints = itemHints(vector);
                ids = itemIds(vector);
            }
            final ItemMenu menu;
            (menu = new ItemMenu(ItemMenu.menuWidth, 5,
                    null, itemLabels, null, ids,
                    this.host)).setPosition(ItemMenu.originX,
                    ItemMenu.originY);
            menu.setSoftKeys((byte) 0, (byte) 1);
            final byte selected;
            if ((selected = ItemMenu.selectItemWithHint(
                    true, menu, itemHints, this.host)) != -1) {
                // Uses the chosen item with the acting member as the user; slotOf turns the actor
                // id into a party index.
                this.equipItemTo(
                        this.slotOf((byte) this.activeActor.id),
                        selected);
            }
            return;
        }
        case 29: {
            this.openStatusMenu();
            return;
        }
        case 30: {
            // Rest restores 5% of base max hp and mp with a minimum of 2: a max of 100 gives 5, a
            // max of 30 gives 1, raised to 2. The turn then ends.
            final int hpGain = this.activeActor.baseMaxHp / 20;
            this.activeActor.changeHp(hpGain < 2 ? 2 : hpGain);
            final int mpGain = this.activeActor.baseMaxMp / 20;
            this.activeActor.changeMp(mpGain < 2 ? 2 : mpGain);
            this.activeActor.stopAction();
            this.activeActor = null;
            return;
        }
        case 31: {
            this.tryEscape();
            return;
        }
        case 32:
        case 33:
        case 34:
        case 35: {
            return;
        }
        // Double-experience offer: after the last message saveTier stores tier 1.
        case 36: {
            final int total = 2 / this.smsPrice;
            final int remaining = Counter.take(18, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    6,
                    "\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u662f\u5426\u89c9\u5f97\u5347\u7ea7\u6162\u5462\uff1f\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c\u540e\uff0c\u5c06\u6ee1\u8db3\u60a8\u7684\u5feb\u901f\u51b2\u7ea7\u6b32\u671b\uff0c\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 18, (byte) 1) == 0) {
                        if (++done == remaining) {
                            saveTier((byte) 1);
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff0c\u6240\u6709\u89d2\u8272\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd\u5df2\u7ecf\u5f00\u901a\uff01\u6ce8\u610f\u8981\u5b58\u6863\uff01\uff01\uff01",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(18, 0);
                            continue;
                        }
                        Counter.put(18, sent + done);
                        if (this.showDialog("\u53d1\u751f\u6210\u529f\uff01\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            // Declining returns to the service list.
            this.openServiceMenu();
            return;
        }
        // Triple experience costs a total of 4, so 2 messages at price 2, and stores tier 2.
        case 37: {
            final int total = 4 / this.smsPrice;
            final int remaining = Counter.take(19, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    6,
                    "\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u662f\u5426\u89c9\u5f97\u5347\u7ea7\u901f\u5ea6\u6ee1\u8db3\u4e0d\u4e86\u60a8\u5f3a\u70c8\u7684\u51b2\u7ea7\u6b32\u671b\uff1f\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\u5f00\u901a\u4e09\u500d\u7ecf\u9a8c\u53bb\u611f\u53d7\u7ecf\u9a8c\u98d9\u6da8\u7684\u5feb\u611f\u5427\uff01\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 19, (byte) 1) == 0) {
                        if (++done == remaining) {
                            saveTier((byte) 2);
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff0c\u6240\u6709\u89d2\u8272\u4e09\u500d\u7ecf\u9a8c\u529f\u80fd\u5df2\u7ecf\u5f00\u901a\uff01\u6ce8\u610f\u8981\u5b58\u6863\uff01\uff01\uff01",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(19, 0);
                            continue;
                        }
                        Counter.put(19, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            this.openServiceMenu();
            return;
        }
        // After all messages, 20000 is added to item 0, the gold count.
        case 38: {
            final int total = 2 / this.smsPrice;
            final int remaining = Counter.take(13, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    6,
                    "\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\u60a8\u5c06\u83b7\u5f9720000G\u6e38\u620f\u5e01\uff0c\u4f53\u9a8c\u6e38\u620f\u4e2d\u66f4\u591a\u9053\u5177\u9b45\u529b\uff01\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 13, (byte) 1) == 0) {
                        if (++done == remaining) {
                            this.itemCounts[0] += 20000;
                            this.showDialog(
                                    "\u6210\u529f\uff0c\u83b7\u5f9720000G\u5e01\uff01\uff08ruansky.com\u7834\u89e3\u5206\u4eab\uff09",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(13, 0);
                            continue;
                        }
                        Counter.put(13, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            this.openServiceMenu();
            return;
        }
        // After all messages the player receives one item 101, the item addMonsterZone checks for
        // to suppress encounters.
        case 39: {
            final int total = 2 / this.smsPrice;
            final int remaining = Counter.take(12, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    6,
                    "\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u662f\u5426\u89c9\u5f97\u67d0\u4e9b\u602a\u7269\u70e6\u4eba\u800c\u4e0d\u60f3\u53bb\u6253\u5462\uff1f\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\u8d2d\u4e70\u907f\u602a\u6212\u6307\u88c5\u5907\u540e\uff0c\u5c06\u6ee1\u8db3\u60a8\u7684\u9700\u6c42\uff01\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 12, (byte) 1) == 0) {
                        if (++done == remaining) {
                            this.itemCounts[101]++;
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff0c\u83b7\u5f97\u907f\u602a\u6212\u6307\u4e00\u679a\uff01\uff01",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(13, 0);
                            continue;
                        }
                        Counter.put(13, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            if (this.inBattle) {
                this.openPaidMenu();
                return;
            }
            this.openServiceMenu();
            return;
        }
        // After all messages flag 77 is set, raising the level cap in applyLevelUps from 15 to 30.
        case 40: {
            final int total = 2 / this.smsPrice;
            final int remaining = Counter.take(30, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    6,
                    "\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u4eba\u7269\u5c01\u9876\u624d15\u7ea7\u662f\u4e0d\u662f\u4e0d\u8fc7\u763e\uff1f\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\u4eba\u7269\u7b49\u7ea7\u5c06\u4e0d\u53d7\u9650\u5236\uff0c\u5c3d\u60c5\u4eab\u53d7\u5347\u7ea7\u5feb\u611f\u53bb\u5427\uff01\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 30, (byte) 1) == 0) {
                        if (++done == remaining) {
                            this.flags[77] = 1;
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff0c\u4eba\u7269\u6700\u9ad8\u7b49\u7ea7\u5c06\u4e0d\u53d7\u9650\u5236\uff01\u6ce8\u610f\u8981\u5b58\u6863\uff01\uff01\uff01",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(30, 0);
                            continue;
                        }
                        Counter.put(30, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            if (this.inBattle) {
                this.openPaidMenu();
                return;
            }
            this.openServiceMenu();
            return;
        }
        // Total of 4, so 2 messages at price 2; sets flag 80, which doubles drop chances in
        // pickRewards.
        case 41: {
            final int total = 4 / this.smsPrice;
            final int remaining = Counter.take(22, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    6,
                    "\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u662f\u4e0d\u662f\u89c9\u5f97\u7269\u54c1\u6389\u843d\u6982\u7387\u592a\u5c0f\u4e86\uff1f\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\uff0c\u60a8\u7684\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d\uff01\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 22, (byte) 1) == 0) {
                        if (++done == remaining) {
                            this.flags[80] = 1;
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff0c\u7269\u54c1\u6389\u843d\u6982\u7387\u7ffb\u500d\u4e86\uff01\u6ce8\u610f\u8981\u5b58\u6863\uff01\uff01\uff01",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(22, 0);
                            continue;
                        }
                        Counter.put(22, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            if (this.inBattle) {
                this.openPaidMenu();
                return;
            }
            this.openServiceMenu();
            return;
        }
        // One message either way at price 2; at any other price the count is 1 divided by the
        // price.
        case 43: {
            int count = 1;
            if (this.smsPrice == 2) {
                count = 2;
            }
            final int messages = count / this.smsPrice;
            if (this.promptPopup(
                    6,
                    "\u53d1\u9001"
                            + messages
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\uff0c\u8be5\u89d2\u8272\u5c06\u5347\u4e00\u7ea7\uff0c\u4e14\u52a0\u6ee1\u751f\u547d\u548c\u9b54\u6cd5\u503c\uff0c\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                        (byte) 20, (byte) messages) == 0) {
                    // Sets the acting member's experience to the next threshold, so applyLevelUps
                    // raises exactly one level when the cap allows.
                    this.activeActor.exp = (short) this.activeActor.nextLevelExp();
                    this.applyLevelUps(this.activeActor, true);
                    this.activeActor.updateDisplayStats();
                    this.showDialog(
                            "\u6210\u529f\uff0c\u89d2\u8272\u5347\u7ea7\uff01\uff08ruansky.com\u7834\u89e3\u5206\u4eab\uff09",
                            (byte) 0, (byte) 1, true, true, false);
                    return;
                }
                break;
            }
            if (this.inBattle) {
                this.openPaidMenu();
                return;
            }
            this.openServiceMenu();
            break;
        }
        // A single confirmed message ends the battle as a win through onBattleWon.
        case 44: {
            int count = 1;
            if (this.smsPrice == 2) {
                count = 2;
            }
            final int messages = count / this.smsPrice;
            if (this.promptPopup(
                    6,
                    "\u60f3\u7acb\u523b\u6218\u80dc\u5229\u5417\uff0c\u53d1\u9001"
                            + messages
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\uff0c\u60a8\u5c06\u9a6c\u4e0a\u83b7\u5f97\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    false, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0
                    && new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 25, (byte) messages) == 0) {
                this.warWon = false;
                this.showDialog(
                        "\u53d1\u9001\u6210\u529f\uff0c\u83b7\u5f97\u4e86\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff01",
                        (byte) 0, (byte) 1, true, true, false);
                this.onBattleWon();
                return;
            }
            this.openPaidMenu();
            return;
        }
        // Same unlock as the paid branch of code 26, offered from the service menus without using
        // the skill.
        case 45: {
            final int total = 2 / this.smsPrice;
            final int remaining = Counter.take(12, total);
            final int sent = total - remaining;
            if (this.promptPopup(
                    5,
                    "\u5fc3\u5251\u6280\u80fd\u6bcf\u573a\u6218\u6597\u53ea\u80fd\u7528\u4e00\u6b21\uff0c\u5f88\u4e0d\u8fc7\u763e\u5427\uff1f\u53d1\u9001"
                            + remaining
                            + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                            + "\u5f00\u901a\u540e\uff0c\u6bcf\u573a\u6218\u6597\u53ef\u4ee5\u65e0\u9650\u6b21\u4f7f\u7528\uff01\u662f\u5426\u53d1\u9001\uff1f"
                            + this.serviceHotline, (byte) 0, (byte) 1,
                    true, ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
                int done = 0;
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 12, (byte) 1) == 0) {
                        if (++done == remaining) {
                            this.flags[60] = 1;
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff0c\u4ee5\u540e\u5fc3\u5251\u6280\u80fd\u6bcf\u573a\u6218\u6597\u53ef\u4ee5\u65e0\u9650\u6b21\u4f7f\u7528\uff01",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(12, 0);
                            continue;
                        }
                        Counter.put(12, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Blocking message or confirm box. Only s, b2 and b5 are passed on (as button mode and the
     * last flag of the popup); b, b3 and b4 are not read. Returns 0 for yes or OK and 1 otherwise.
     */
    final int showDialog(final String s, final byte b, final byte b2,
            final boolean b3, final boolean b4, final boolean b5) {
        return this.promptPopup(3, s, (byte) 0, b2, b5, ItemMenu.menuWidth,
                ItemMenu.menuHeight);
    }

    /**
     * Maps StartupConfig.showPopupAt's boolean to 0 (true) or 1 (false), so callers test == 0 for
     * yes.
     */
    final int promptPopup(final int n, final String s, final byte b, final byte b2, final boolean b3, final int n2,
            final int n3) {
        if (StartupConfig.showPopupAt(s, n, b, b2, (byte) 0,
                this.host, b3, n2, n3)) {
            return 0;
        }
        return 1;
    }

    /**
     * Sleeps the calling thread; an interruption is printed and ignored.
     */
    private static void sleepMs(
            final long n) {
        try {
            Thread.sleep(n);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the shop panel reacts to selection, by confirming the highlighted trade.
     */
    public final void onSelect(final Widget widget) {
        if (widget != this.menuScreen && widget == this.shopPanel) {
            this.shopPanel.confirmAction();
        }
    }

    /**
     * Cancelling the main menu or the shop pops it. The shop also releases the NPC the hero was
     * talking to.
     */
    public final void onCancel(final Widget widget) {
        if (widget == this.menuScreen) {
            this.menuScreen = null;
            this.host.dismiss();
            return;
        }
        if (widget == this.shopPanel) {
            this.shopPanel = null;
            this.host.dismiss();
            this.clearSelection();
        }
    }

    /**
     * A select from any widget except BagPanel is treated as a selection.
     */
    public final void onMenu(final Widget widget) {
        if (!(widget instanceof BagPanel)) {
            this.onSelect(widget);
        }
    }

    /**
     * Field maps other than 100 show soft keys 3 and 2; battles and map 100 clear them.
     */
    public final void activate() {
        if (!this.inBattle && this.mapId != 100) {
            this.host.setSoftKeys((byte) 3, (byte) 2);
            return;
        }
        this.host.resetSoftKeys();
    }

    /**
     * Releases the world and forgets removed members when this screen is left.
     */
    public final void exit() {
        this.resetWorld();
        if (this.tempRoles != null) {
            this.tempRoles.clear();
            this.tempRoles = null;
        }
    }

    /**
     * Frees the current world: it stops sound, clears the sprite cache, nulls every registered
     * actor's animations, disposes all actors, releases the map loader, skills and stage, and
     * drops the number images. Stage is null afterwards, so enterMap must run before the next
     * paint. reloadSprites tells enterMap to rebuild the hero's animations.
     */
    private void resetWorld() {
        SoundPlayer.stop();
        Sprite.clearCache();
        this.reloadSprites = true;
        final Enumeration elements = Actor.registry.elements();
        while (elements.hasMoreElements()) {
            final Actor actor;
            (actor = (Actor) elements.nextElement()).currentAnim = null;
            if (actor.animations != null) {
                for (int i = 0; i < actor.animations.length; ++i) {
                    actor.animations[i] = null;
                }
                actor.animations = null;
            }
        }
        Actor.disposeAll();
        MapLoader.release();
        SkillData.clearSkills();
        this.stage.release();
        this.stage = null;
        this.numFont = null;
        this.num3Image = null;
        this.num4Image = null;
        System.gc();
    }

    /**
     * Marks a skill disabled when it has no SkillData or when its cost (the damage field) exceeds
     * the actor's current mp.
     */
    private static boolean[] disabledFlags(final byte[] array, final Actor actor) {
        final boolean[] array2 = new boolean[array.length];
        for (int i = 0; i < array2.length; ++i) {
            final SkillData find;
            if ((find = SkillData.find(array[i])) == null
                    || find.damage > actor.mp) {
                array2[i] = true;
            }
        }
        return array2;
    }

    /**
     * Appends the definitions of owned items to vector (a new one when null). b selects a kind; -1
     * takes every kind; 123 takes every kind except 4, the sell list openShop uses. Items are
     * listed in id order.
     */
    final Vector collectItems(Vector vector, final byte b) {
        if (vector == null) {
            vector = new Vector();
        }
        for (int i = 0; i < 128; ++i) {
            if (this.itemCounts[i] != 0) {
                final ItemData value = ItemData.get((byte) i);
                if (value != null && (value.kind == b || b == -1)) {
                    vector.addElement(value);
                }
                if (value != null && b == 123 && value.kind != 4) {
                    vector.addElement(value);
                }
            }
        }
        return vector;
    }

    /**
     * Builds "name padding × count" for each item, adding spaces until the text is wider than 158
     * pixels, so counts line up near the right edge.
     */
    final String[] itemLabels(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            final ItemData item = (ItemData) vector.elementAt(i);
            String padding;
            for (padding = "    "; GameCanvas.textWidth(item.name + padding + "\u00d7 "
                    + this.itemCounts[item.id]) <= 158; padding = padding + " ") {
            }
            array[i] = item.name + padding + "\u00d7 "
                    + this.itemCounts[item.id];
        }
        return array;
    }

    /**
     * Description of each item, shown as the menu hint.
     */
    private static String[] itemHints(final Vector vector) {
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((ItemData) vector.elementAt(i)).getDescription();
        }
        return array;
    }

    /**
     * Item ids in the same order as the labels, used as the menu's return codes.
     */
    static byte[] itemIds(final Vector vector) {
        final byte[] array = new byte[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((ItemData) vector.elementAt(i)).id;
        }
        return array;
    }

    /**
     * Uses or equips item b2 for party index b (-127 does nothing). Consumables are removed first.
     * Quality 5 revives a dead target, quality 6 clears effects, baseAttack changes hp and
     * baseDefense changes mp. In battle a party target is picked; in the field the numbers rise
     * over the hero. Equipment kinds 1-3 are equipped when value.matches accepts the member.
     */
    final void equipItemTo(final byte b, final byte b2) {
        final ItemData value = ItemData.get(b2);
        if (b == -127) {
            return;
        }
        final Actor actor = this.players[b];
        this.activeIndex = b;
        if (value.kind == 0) {
            this.removeItem(b2, 1);
            Actor target = null;
            // pickTarget(3, 5) limits the choice to the party slots.
            if (value.quality == 5 && this.inBattle) {
                if ((target = this.pickTarget(3, 5)) == null) {
                    return;
                }
                // State 60 is a dead member; reviving returns it to idle and adds it back to
                // allyCount.
                if (target.state == 60) {
                    target.setIdleAnim();
                    ++this.allyCount;
                }
            }
            if (value.quality == 6 && this.inBattle) {
                if ((target = this.pickTarget(3, 5)) == null) {
                    return;
                }
                if (target.state != 60) {
                    target.clearEffects();
                }
            }
            if (value.baseAttack != 0) {
                if (this.inBattle) {
                    // Revive and cure items already chose their target above, so they apply their
                    // hp change to the same actor.
                    if (value.quality != 5 && value.quality != 6) {
                        target = this.pickTarget(3, 5);
                    }
                    if (target == null) {
                        return;
                    }
                    target.showPopup(target.changeHp(value.baseAttack), true);
                    target.updateDisplayStats();
                    // Blocks, animating, until the hp popup has finished.
                    while (target.showPopup) {
                        Actor.updateAll();
                        this.paint(this.graphics);
                        this.host.flushFrame();
                        sleepMs(18L);
                    }
                } else {
                    final short amount = value.baseAttack;
                    final Actor member = this.players[this.activeIndex];
                    this.host.clearScreen();
                    final int healed = member.changeHp(amount);
                    final Actor hero = this.players[0];
                    // Field animation: the value floats up one pixel per frame for 16 frames over
                    // the hero, after which the menu and bag are shown again.
                    int frame = 0;
                    boolean running = true;
                    while (running) {
                        Actor.updateAll();
                        this.paint(this.graphics);
                        if (frame >= 16) {
                            running = false;
                        } else {
                            final int textX = hero.pixelX + 8 - this.offsetX;
                            final int textY = hero.pixelY + 8 - this.offsetY;
                            ++frame;
                            this.graphics.setClip(0, 0, this.screenWidth, this.viewHeight());
                            GameCanvas.drawText(
                                    (healed > 0) ? ("+" + healed) : ("" + healed), textX,
                                    textY - frame, 16777215, 16711680, 33,
                                    this.graphics);
                        }
                        this.host.flushFrame();
                        sleepMs(17L);
                    }
                    if (this.menuScreen != null) {
                        this.host.pushWidget(this.menuScreen);
                        this.menuScreen.showMainMenu();
                        this.menuScreen.showBag();
                    }
                }
            }
            if (value.baseDefense != 0) {
                if (this.inBattle) {
                    // An item with both effects reuses the target picked for hp.
                    if (value.baseAttack == 0) {
                        target = this.pickTarget(3, 5);
                    }
                    if (target == null) {
                        return;
                    }
                    target.showPopup(target.changeMp(value.baseDefense), false);
                    target.updateDisplayStats();
                    while (target.showPopup) {
                        Actor.updateAll();
                        this.paint(this.graphics);
                        this.host.flushFrame();
                        sleepMs(18L);
                    }
                } else {
                    this.showDamageNumber(value.baseDefense);
                }
            }
            // In battle, using an item ends the user's turn.
            if (this.inBattle) {
                this.activeActor.stopAction();
                this.activeActor = null;
            }
        } else if (value.kind == 1 || value.kind == 3
                || value.kind == 2) {
            // Equipment the member does not qualify for is rejected with a message and keeps its
            // stock.
            if (value.matches(actor)) {
                this.assignSlot(actor.id, b2);
                this.showDialog(actor.name + "\u5df2\u7ecf\u88c5\u5907\u4e86" + value.name,
                        (byte) 0, (byte) -1, true, true, true);
                return;
            }
            this.showDialog(
                    actor.name
                            + "\u6ca1\u6709\u8fbe\u5230\u88c5\u5907"
                            + value.name + "\u7684\u6761\u4ef6\uff01",
                    (byte) 0, (byte) -1, false, false,
                    true);
        }
    }

    /**
     * Raises actor while its experience reaches the next threshold, up to level 15, or 30 with
     * flag 77. One large gain can raise several levels. Each level applies the stat record for the
     * new level, and a non-zero last byte teaches that skill. Level 14 with experience for 16
     * stops at 15 under the default cap. b is not read.
     */
    private boolean applyLevelUps(final Actor actor, final boolean b) {
        boolean leveled = false;
        final int cap = (this.flags[77] == 1) ? 30 : 15;
        while (actor.level < cap && actor.exp >= actor.nextLevelExp()) {
            leveled = true;
            actor.level++;
            final byte[] roleBytes = this.readRoleBytes(actor.id, actor.level);
            actor.applyStatBonus(roleBytes);
            final byte skillId;
            if ((skillId = roleBytes[roleBytes.length - 1]) != 0) {
                // The skill's data is loaded into SkillData before use, so its title can be read
                // for the message.
                SkillData.addSkill(skillId, SkillData.openSkillFile().readFields(String.valueOf(skillId)));
                final SkillData skillData = SkillData.find(skillId);
                if (this.levelUpText == null) {
                    this.levelUpText = "\u5b66\u4f1a\u4e86#r"
                            + skillData.title + "#";
                } else {
                    this.levelUpText = this.levelUpText
                            + "\u3001#r"
                            + skillData.title + "#";
                }
                actor.addSkill(skillId);
            }
        }
        return leveled;
    }

    /**
     * Walks the sprite step by step along a path of {x,y} byte pairs, computing one with
     * GameMap.findPath when none is given. Each step blocks until the sprite is idle (state 0). With b3
     * set, the camera follows.
     */
    private void walkAlong(final byte[][] array,
            final Actor actor, final byte b, final byte b2,
            Vector vector, final boolean b3) {
        // With no path given, GameMap.findPath builds one from the actor's cell to (b, b2).
        if (vector == null) {
            vector = this.stage.findPath(actor.x, actor.z, b, b2);
        }
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            final byte[] step;
            // Path entries equal to the current cell are skipped, so a path that starts with the
            // actor's own cell costs no step.
            if ((step = (byte[]) vector.elementAt(i))[0] != actor.x
                    || step[1] != actor.z) {
                actor.beginWalk(directionOf((int) (byte) actor.x,
                        (int) (byte) actor.z, (int) step[0], (int) step[1]));
                // State 0 marks the end of a step; until then frames are drawn, and with b3 set
                // the camera preview follows the actor.
                while (actor.state != 0) {
                    sleepMs(17L);
                    if (b3) {
                        actor.previewMove();
                    }
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.host.flushFrame();
                }
            }
        }
        // Forces idle with the matching idle pose, even when the path was empty.
        actor.state = 0;
        actor.updateIdleAnim();
        sleepMs(17L);
    }

    /**
     * Direction from (n,n2) to (n3,n4): 0 up (y decreases), 1 down, 2 left, 3 right. Diagonal
     * moves and staying put return 0. walkTo uses the same numbering.
     */
    private static int directionOf(final int n, final int n2,
            final int n3, final int n4) {
        if (n == n3) {
            if (n2 > n4) {
                return 0;
            }
            return 1;
        } else if (n2 == n4) {
            if (n > n3) {
                return 2;
            }
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Shows the labelled codes in a menu (the title takes one row) and dispatches the chosen code.
     */
    private void showChoice(final byte[] array,
            final String s) {
        final String[] labels = this.labelsFor(array);
        final ItemMenu menu;
        (menu = new ItemMenu(ItemMenu.menuWidth,
                labels.length + (s != null ? 1 : 0),
                s, labels, null, array,
                this.host)).setSoftKeys((byte) 0, (byte) 1);
        this.handleAction(ItemMenu.selectItem(true, menu, this.host));
    }

    /**
     * Save menu opened from outside the system menu. While counter 32 reports messages owed, the
     * purchase prompt comes first, and the slot menu opens only after the last message. When
     * nothing is owed it opens directly.
     */
    final void openStorageMenu() {
        final String[] array = { GameScreen.slotNames[0], GameScreen.slotNames[1],
                GameScreen.slotNames[2] };
        final byte[] array2 = { 8, 9, 10 };
        final ItemMenu menu;
        (menu = new ItemMenu(
                ItemMenu.menuWidth,
                array.length + 1,
                this.menuLabels[4], array, null, array2,
                this.host)).setSoftKeys((byte) 0, (byte) 1);
        final int total = 2 / this.smsPrice;
        final int remaining = Counter.take(32, total);
        final int sent = total - remaining;
        int done = 0;
        if (remaining > 0) {
            if (this.promptPopup(
                    6,
                    " \u968f\u65f6\u5b58\u6863\u529f\u80fd\u5c1a\u672a\u5f00\u901a \uff01\u53d1\u9001"
                            + remaining + "\u6761\u77ed\u4fe1(" + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)" + "\u5373\u53ef\u5f00\u901a\u7b2c2\u30013\u4e2a\u5b58\u6863,\u5e76\u4e14\u53ef\u4ee5\u5f00\u901a\u968f\u65f6\u5b58\u6863\u529f\u80fd!\u662f\u5426\u53d1\u9001\uff1f" + this.serviceHotline,
                    (byte) 0, (byte) 1, false, ItemMenu.menuWidth,
                    ItemMenu.menuHeight) == 0) {
                while (done < remaining) {
                    if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                            (byte) 32, (byte) 1) == 0) {
                        if (++done == remaining) {
                            this.showDialog(
                                    "\u53d1\u9001\u6210\u529f\uff08ruansky.com\u7834\u89e3\u5206\u4eab\uff09",
                                    (byte) 0, (byte) 1, true, true, false);
                            Counter.put(32, 2);
                            this.handleAction(ItemMenu.selectItem(
                                    true, menu, this.host));
                            continue;
                        }
                        Counter.put(32, sent + done);
                        if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                                + (remaining - done) + "\u6761\u77ed\u4fe1("
                                + this.smsPrice
                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                (byte) 0, (byte) 1, true, true, false) != 0) {
                            return;
                        }
                        continue;
                    }
                    if (this.showDialog(
                            "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                            (byte) 1, true, true, false) != 0) {
                        return;
                    }
                }
                return;
            }
            return;
        }
        this.handleAction(ItemMenu.selectItem(true, menu, this.host));
    }

    /**
     * Load menu; slots map to codes 11-13, which handleAction loads only when marked used.
     */
    final void openLoadMenu() {
        final String[] array = { GameScreen.slotNames[0], GameScreen.slotNames[1],
                GameScreen.slotNames[2] };
        final byte[] array2 = { 11, 12, 13 };
        final ItemMenu menu;
        (menu = new ItemMenu(
                ItemMenu.menuWidth,
                array.length + 1,
                this.menuLabels[5], array, null, array2,
                this.host)).setSoftKeys((byte) 0, (byte) 1);
        this.handleAction(ItemMenu.selectItem(true, menu,
                this.host));
    }

    /**
     * In battle the options are sound, speed and quit (code 7). In the field only sound is
     * offered. Each toggle shows the label of the action it will perform.
     */
    final void openOptionMenu() {
        final byte[] array;
        int index;
        byte value;
        if (this.inBattle) {
            array = new byte[3];
            array[0] = isSoundOn() ? (byte) 14 : (byte) 15;
            array[1] = isFastSpeed() ? (byte) 17 : (byte) 16;
            index = 2;
            value = 7;
        } else {
            array = new byte[1];
            index = 0;
            value = isSoundOn() ? (byte) 14 : (byte) 15;
        }
        array[index] = value;
        final String[] labels = this.labelsFor(array);
        final ItemMenu menu;
        (menu = new ItemMenu(ItemMenu.menuWidth,
                labels.length + 1, this.menuLabels[6], labels,
                null, array, this.host)).setSoftKeys((byte) 0, (byte) 1);
        this.handleAction(ItemMenu.selectItem(true, menu,
                this.host));
    }

    /**
     * Battle command menu (skill, skills, items, rest, escape). It blinks when the acting member's
     * gauge is full, meaning the first skill is ready.
     */
    private void openBattleMenu() {
        this.inMenu = true;
        final byte[] array = { 26, 27, 28, 30, 31 };
        final String[] labels = this.labelsFor(array);
        final ArrowMenu menu = new ArrowMenu(null, labels, array, this.host);
        if (this.activeActor != null) {
            if (this.activeActor.gaugeFull) {
                menu.blinking = true;
            } else {
                menu.blinking = false;
            }
        }
        menu.setSoftKeys((byte) 0, (byte) 2);
        this.handleAction(ArrowMenu.pollChoice(menu, this.host));
        this.inMenu = false;
    }

    /**
     * Party index of actor id b; 0 (the hero's index) when not found.
     */
    final byte slotOf(final byte b) {
        for (byte b2 = 0; b2 < this.players.length; ++b2) {
            if (this.players[b2] != null
                    && this.players[b2].id == b) {
                return b2;
            }
        }
        return 0;
    }

    /**
     * Skill menu of the acting member without skills[0], which is used through code 26. Each row
     * shows the name and "MP" with the cost, padded to about 158 pixels; empty entries show "-".
     * Skills the member cannot afford are disabled, and only a positive selection is used.
     */
    private void openItemMenu() {
        final byte[] array = new byte[this.activeActor.skills.length - 1];
        for (int n = 0; n < this.activeActor.skills.length - 1; ++n) {
            array[n] = this.activeActor.skills[n + 1];
        }
        final String[] array2 = new String[array.length];
        for (int n2 = 0; n2 < array2.length; ++n2) {
            if (array[n2] != 0) {
                String padding;
                for (padding = "    "; GameCanvas.textWidth(SkillData.nameOf(array[n2]) + padding + "MP"
                        + SkillData.damageOf(array[n2])) <= 158; padding = padding + " ") {
                }
                array2[n2] = SkillData.nameOf(array[n2]) + padding + "MP"
                        + SkillData.damageOf(array[n2]);
            } else {
                array2[n2] = "-";
            }
        }
        final ItemMenu menu;
        (menu = new ItemMenu(ItemMenu.menuWidth, 6, null,
                array2, null, array, this.host)).setPosition(
                ItemMenu.originX, ItemMenu.originY);
        menu.setDisabled(disabledFlags(array, this.activeActor));
        menu.setSoftKeys((byte) 0, (byte) 1);
        final byte selected;
        if ((selected = ItemMenu.selectItem(true, menu, this.host)) > 0) {
            this.useSkill(selected);
        }
    }

    /**
     * Runs its own key loop until key 64 closes the panel, flushing every 20 ms.
     */
    private void openStatusMenu() {
        StatusPanel panel;
        (panel = new StatusPanel(this.warFaces, this,
                this.host, this.screenWidth, this.viewHeight())).setListener(this);
        panel.setSoftKeys((byte) -1, (byte) 1);
        this.host.pushWidget(panel);
        while (panel != null) {
            final int pollKey;
            if ((pollKey = this.host.pollKey()) == 64) {
                this.host.clearKeys();
                panel = null;
                this.host.dismiss();
            } else {
                panel.onKey(pollKey);
            }
            this.host.flushFrame();
            sleepMs(20L);
        }
    }

    /**
     * Escape succeeds when a roll of 0-99 is at most 35 + the member's cooldown - the highest
     * baseCooldown among enemies. With cooldown 20 against 25 the chance is 30, so rolls 0-30 (31
     * of 100) escape. Either way the turn ends. On success dead members return with 1 hp before
     * the field is restored.
     */
    private void tryEscape() {
        if (!this.canEscape) {
            this.activeActor.stopAction();
            this.activeActor = null;
            this.showMessage("\u8be5\u6218\u6597\u4e0d\u5141\u8bb8\u9003\u8dd1\uff01");
            return;
        }
        short fastest = 0;
        final Enumeration elements = Actor.registry.elements();
        while (elements.hasMoreElements()) {
            final Actor actor;
            if ((actor = (Actor) elements.nextElement()).kind == 2) {
                fastest = (fastest < actor.baseCooldown) ? actor.baseCooldown : fastest;
                System.out.println(fastest);
            }
        }
        final int chance = 35 + this.activeActor.getCooldown() - fastest;
        final int roll = Math.abs(Actor.random.nextInt() % 100);
        System.out.println(roll + " --> " + chance);
        this.activeActor.stopAction();
        this.activeActor = null;
        if (roll > chance) {
            this.showMessage("\u9003\u8dd1\u5931\u8d25\uff01");
            return;
        }
        this.showMessage("\u9003\u8dd1\u6210\u529f\uff01");
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.players[i].state == 60) {
                this.players[i].hp++;
                this.players[i].state = 0;
            }
        }
        this.restartBattle();
    }

    /**
     * While choosing a target, a touch inside a 32x40 box around one of the enemy slots 0-2
     * highlights that slot. Touching the highlighted slot again confirms it through
     * targetReselected.
     */
    public final boolean onPointer(final int n, final int n2) {
        if (!this.selectingTarget) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            final int n3 = (this.battleSlots[i][0] << 4) + 8;
            final int n4 = (this.battleSlots[i][1] << 4) + 8;
            if (n >= n3 - 16 && n < n3 + 16 && n2 >= n4 - 32 && n2 < n4 + 8) {
                if (this.targetIndex == i) {
                    this.targetReselected = true;
                } else {
                    this.targetIndex = i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking choice among battleSlots n..n2 that hold an actor. Keys 1 and 2 move forward and
     * back, wrapping from n2 to n and back. Keys 16 or 32, or a repeated touch, return the actor;
     * 64 returns null. Empty slots are skipped in the current direction. Each frame draws the
     * cursor and the target's name.
     */
    private Actor pickTarget(final int n, final int n2) {
        this.host.setSoftKeys((byte) 0, (byte) 1);
        this.targetIndex = n;
        int step = 1;
        this.selectingTarget = true;
        this.targetReselected = false;
        while (true) {
            final Actor at;
            if ((at = Actor.getAt(this.battleSlots[this.targetIndex][0],
                    this.battleSlots[this.targetIndex][1])) != null) {
                final int pollKey = this.host.pollKey();
                this.host.clearKeys();
                // Keys 1 and 2 only set the direction; execution falls through to the advance
                // below, which moves the highlight.
                if (pollKey == 1) {
                    step = 1;
                } else if (pollKey == 2) {
                    step = -1;
                } else {
                    if (this.targetReselected || pollKey == 16
                            || pollKey == 32) {
                        this.host.resetSoftKeys();
                        this.selectingTarget = false;
                        return at;
                    }
                    if (pollKey == 64) {
                        this.selectingTarget = false;
                        this.host.resetSoftKeys();
                        return null;
                    }
                    Actor.updateAll();
                    this.paint(this.graphics);
                    final int cursorX = at.pixelX - this.offsetX - 16;
                    final int cursorY = at.pixelY - this.offsetY - 16;
                    this.cursorSprite.paint(cursorX, cursorY, this.graphics);
                    this.cursorSprite.nextFrame();
                    this.graphics.setClip(0, 0, this.screenWidth,
                            this.viewHeight());
                    GameCanvas.drawText(at.name, 0, 0, 16777215, 0,
                            20, this.graphics);
                    this.host.flushFrame();
                    sleepMs(20L);
                    continue;
                }
            }
            this.targetIndex += step;
            if (this.targetIndex > n2) {
                this.targetIndex = n;
                continue;
            }
            if (this.targetIndex < n) {
                this.targetIndex = n2;
            }
        }
    }

    /**
     * Resolves skill b for the acting member. An enemy single-target skill asks for a target; an
     * enemy area skill anchors on the first occupied enemy slot. A support skill picks one ally or
     * all allies and goes through playSkillEffects. The cost (the damage field) is subtracted only
     * when a target exists. A cancelled pick keeps activeActor, so onKey reopens the menu.
     */
    private void useSkill(final byte b) {
        final SkillData find;
        if ((find = SkillData.find(b)) == null) {
            System.out.println("\u9519\u9519\u9519\u624d\u7c97 \u624d\u624d\u624d\u624d  " + b);
            return;
        }
        this.skillBanner = find.title;
        Actor actor = null;
        if (find.targetSide != 0 || find.rangeType != 0) {
            // Support skills (targetSide not 0) and skills whose rangeType is not 1 or 2 take this
            // branch; rangeType 0 picks a single ally.
            if (find.targetSide != 0 || find.rangeType != 1 && find.rangeType != 2) {
                if (find.rangeType == 0) {
                    final Actor ally;
                    if ((ally = this.pickTarget(3, 5)) != null) {
                        this.playSkillEffects(ally, find);
                        this.activeActor.stopAction();
                        this.activeActor.mp -= find.damage;
                        this.activeActor = null;
                    }
                    return;
                }
                this.playSkillEffects(null, find);
                this.activeActor.stopAction();
                this.activeActor.mp -= find.damage;
                this.activeActor = null;
                return;
            }
            // Stops at the first occupied enemy slot 0-2; findSkillTargets later widens the effect
            // to every enemy.
            for (int i = 0; i <= 2 && (actor = Actor.getAt(this.battleSlots[i][0],
                    this.battleSlots[i][1])) == null; ++i) {
            }
        } else {
            actor = this.pickTarget(0, 2);
        }
        if (actor != null) {
            this.activeActor.mp -= find.damage;
            this.applySkillHits(actor, find);
        }
        this.skillBanner = "";
    }

    /**
     * Targets of an attack. Area skills (rangeType 1 or 2) hit every registered enemy (kind 2)
     * when the caster is a party member and the skill is not a support skill; otherwise they hit
     * every living party member. Single-target skills hit actor only. The arrays are sized from
     * enemyCount and allyCount, which must match the living actors.
     */
    private Actor[] findSkillTargets(final Actor actor,
            final SkillData skillData, final boolean b) {
        Actor[] array;
        if (skillData.rangeType == 1
                || skillData.rangeType == 2) {
            if (b && (!b || skillData.targetSide != 1)) {
                array = new Actor[this.enemyCount];
                int n = 0;
                final Enumeration elements = Actor.registry.elements();
                while (elements.hasMoreElements()) {
                    final Actor sprite3;
                    if ((sprite3 = (Actor) elements.nextElement()).kind == 2) {
                        array[n++] = sprite3;
                    }
                }
                return array;
            }
            array = new Actor[this.allyCount];
            int n2 = 0;
            for (int i = 0; i < this.memberCount; ++i) {
                if (this.players[i].state != 60) {
                    array[n2++] = this.players[i];
                }
            }
            return array;
        }
        array = new Actor[] { actor };
        return array;
    }

    /**
     * True when every target is idle (0) or dead (60) and shows no popup or miss marker; the hit
     * loop ends on this.
     */
    private static boolean allDone(
            final Actor[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null
                    && (array[i].showPopup || array[i].state != 0 && array[i].state != 60 || array[i].showFail)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays a supportive skill on allies: the caster's pose, then the effect over each target,
     * then a heal of skill.cost on every living target.
     */
    private void playSkillEffects(final Actor actor,
            final SkillData skillData) {
        final Actor[] array;
        // Support area skills cover every living member; single ones cover the chosen actor.
        if (skillData.rangeType != 0) {
            array = new Actor[this.allyCount];
            int n = 0;
            for (int i = 0; i < this.memberCount; ++i) {
                if (this.players[i].state != 60) {
                    array[n++] = this.players[i];
                }
            }
        } else {
            array = new Actor[] { actor };
        }
        // Level 1 skills darken the screen while their effect plays.
        if (skillData.level == 1) {
            this.stage.darkened = true;
        }
        this.activeActor.playHitAnim(skillData.animType);
        // State 30 is the casting pose; the loop draws until it ends.
        while (this.activeActor.state == 30) {
            Actor.updateAll();
            this.paint(this.graphics);
            this.host.flushFrame();
            sleepMs(20L);
        }
        // Skills with id 103 and above empty a full turn gauge.
        if (this.activeActor.gaugeFull
                && skillData.id >= 103) {
            this.activeActor.turnGauge = 0;
        }
        byte dx = 0;
        byte dy = 0;
        if (skillData.id >= 100) {
            dx = GameScreen.skillAnimations[skillData.id - 100][0];
            dy = GameScreen.skillAnimations[skillData.id - 100][1];
        }
        skillData.loadSprite();
        // Plays the effect until its last frame. Range 1 draws it once over party slot 3; other
        // ranges draw it over each target.
        while (skillData.sprite.frameIndex < skillData.sprite.animCount) {
            this.paint(this.graphics);
            if (skillData.rangeType != 1) {
                for (int j = 0; j < array.length; ++j) {
                    if (array[j] != null) {
                        final int x = array[j].pixelX + 8 + dx;
                        final int y = array[j].pixelY - 16 - 8 + dy;
                        skillData.sprite.paint(x, y, this.graphics);
                    }
                }
            } else {
                final int x = (this.battleSlots[3][0] << 4) + 8 + dx;
                final int y = (this.battleSlots[3][1] << 4) - 16 - 8 + dy;
                skillData.sprite.paint(x, y, this.graphics);
            }
            skillData.tick();
            this.host.flushFrame();
            sleepMs(20L);
        }
        skillData.sprite = null;
        // Heals each living target by skill.cost and shows the amount.
        for (int k = 0; k < array.length; ++k) {
            if (array[k] != null && array[k].state != 60) {
                final int healed = array[k].changeHp(skillData.cost);
                array[k].showPopup(healed, true);
                array[k].updateDisplayStats();
            }
        }
        this.stage.darkened = false;
    }

    /**
     * Resolves an attacking skill by the acting actor against actor or, for area skills, the whole
     * side. It stores the caster's cell, moves melee casters next to the target, plays the pose
     * and effect, applies the screen effects, then applies damage once at the effect's lastFrame.
     * It waits until all targets settle, then unregisters the dead and returns the caster to its
     * cell.
     */
    private void applySkillHits(final Actor actor,
            final SkillData skillData) {
        System.out.println(this.activeActor.name + " use skill: "
                + skillData.title);
        final int gridX = this.activeActor.x;
        final int gridY = this.activeActor.z;
        final Actor[] targets = this.findSkillTargets(actor, skillData,
                this.activeActor instanceof PartyMember);
        // animType 1 moves the caster onto the target's cell, then 32 pixels to the side facing it
        // (right for the party, left for enemies).
        if (skillData.animType == 1) {
            if (this.activeActor instanceof PartyMember) {
                Actor.moveTo(this.activeActor, actor.x,
                        actor.z);
                this.activeActor.updatePixelPos();
                this.activeActor.pixelX += 32;
            } else {
                Actor.moveTo(this.activeActor, actor.x,
                        actor.z);
                this.activeActor.updatePixelPos();
                this.activeActor.pixelX -= 32;
            }
        }
        // Listed skill ids use fixed poses 2-5; others use the skill's animType.
        switch (skillData.id) {
        case 1: {
            this.activeActor.playHitAnim((byte) 5);
            break;
        }
        case 31: {
            this.activeActor.playHitAnim((byte) 2);
            break;
        }
        case 32: {
            this.activeActor.playHitAnim((byte) 3);
            break;
        }
        case 33: {
            this.activeActor.playHitAnim((byte) 4);
            break;
        }
        case 34: {
            this.activeActor.playHitAnim((byte) 2);
            break;
        }
        case 35: {
            this.activeActor.playHitAnim((byte) 3);
            break;
        }
        case 36: {
            this.activeActor.playHitAnim((byte) 4);
            break;
        }
        case 37: {
            this.activeActor.playHitAnim((byte) 2);
            break;
        }
        case 38: {
            this.activeActor.playHitAnim((byte) 3);
            break;
        }
        case 39: {
            this.activeActor.playHitAnim((byte) 4);
            break;
        }
        case 40: {
            this.activeActor.playHitAnim((byte) 2);
            break;
        }
        case 42: {
            this.activeActor.playHitAnim((byte) 3);
            break;
        }
        case 43: {
            this.activeActor.playHitAnim((byte) 4);
            break;
        }
        default: {
            this.activeActor.playHitAnim(skillData.animType);
            break;
        }
        }
        while (this.activeActor.state == 30) {
            Actor.updateAll();
            this.paint(this.graphics);
            this.host.flushFrame();
            sleepMs(20L);
        }
        if (this.activeActor.gaugeFull
                && skillData.id >= 103) {
            this.activeActor.turnGauge = 0;
        }
        this.activeActor.stopAction();
        boolean hitApplied = false;
        boolean animated = false;
        int effectX = 0;
        int effectY = 0;
        if (skillData.hitType == 1) {
            System.out.println(skillData.title + " have skill animation");
            skillData.loadSprite();
            animated = true;
            if (this.activeActor instanceof PartyMember) {
                byte dx = 0;
                byte dy = 0;
                if (skillData.id >= 100) {
                    dx = GameScreen.skillAnimations[skillData.id - 100][0];
                    dy = GameScreen.skillAnimations[skillData.id - 100][1];
                }
                if (skillData.rangeType == 1) {
                    // Party area effect of range 1: drawn two cells right of enemy slot 0.
                    effectX = (this.battleSlots[0][0] + 2 << 4) + 8 - this.offsetX
                            + dx;
                    effectY = (this.battleSlots[0][1] << 4) + 8 - this.offsetY
                            + dy;
                } else if (skillData.rangeType == 0) {
                    effectX = actor.pixelX - this.offsetX + 16 + 8 + dx;
                    effectY = actor.pixelY - this.offsetY + 16 + dy;
                    // Single and multi-target effects are attached to the actors through
                    // startEffect and drawn with them, instead of at one point.
                    actor.startEffect(effectX, effectY);
                    this.effectSprite = skillData.sprite;
                } else if (skillData.rangeType == 2) {
                    for (int i = 0; i < targets.length; ++i) {
                        if (targets[i] != null) {
                            effectX = targets[i].pixelX - this.offsetX + 16 + 8
                                    + dx;
                            effectY = targets[i].pixelY - this.offsetY + 16 + dy;
                            targets[i].startEffect(effectX, effectY);
                        }
                    }
                    this.effectSprite = skillData.sprite;
                }
            } else {
                byte dx = 0;
                byte dy = 0;
                // Effects cast by enemies use itemAnimations, indexed by id minus 103.
                if (skillData.id >= 103) {
                    dx = GameScreen.itemAnimations[skillData.id - 103][0];
                    dy = GameScreen.itemAnimations[skillData.id - 103][1];
                }
                if (skillData.rangeType == 1) {
                    effectX = (this.battleSlots[3][0] - 1 << 4) - 8 - this.offsetX
                            + dx;
                    effectY = (this.battleSlots[3][1] << 4) + 8 - this.offsetY
                            + dy;
                } else if (skillData.rangeType == 0) {
                    effectX = actor.pixelX - this.offsetX + 16 + dx;
                    effectY = actor.pixelY - this.offsetY + 16 + dy;
                    actor.startEffect(effectX, effectY);
                    this.effectSprite = skillData.sprite;
                } else if (skillData.rangeType == 2) {
                    for (int j = 0; j < targets.length; ++j) {
                        if (targets[j] != null) {
                            effectX = targets[j].pixelX - this.offsetX + 16 + 8
                                    + dx;
                            effectY = targets[j].pixelY - this.offsetY + 16 + dy;
                            targets[j].startEffect(effectX, effectY);
                        }
                    }
                    this.effectSprite = skillData.sprite;
                }
            }
        }
        final Vector defeated = new Vector();
        // Level 2 shakes the screen four times; level 3 flashes white, red, then white.
        if (skillData.level == 2) {
            for (int k = 1; k < 5; ++k) {
                this.stage.shaking = true;
                Actor.updateAll();
                this.paint(this.graphics);
                this.host.flushFrame();
                sleepMs(10L);
                this.stage.shaking = false;
                Actor.updateAll();
                this.paint(this.graphics);
                this.host.flushFrame();
            }
        } else if (skillData.level == 3) {
            for (int i = 1; i <= 3; ++i) {
                if (i == 2) {
                    this.stage.redFlash = true;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.host.flushFrame();
                    sleepMs(10L);
                    this.stage.redFlash = false;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.host.flushFrame();
                } else {
                    this.stage.whiteFlash = true;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.host.flushFrame();
                    sleepMs(10L);
                    this.stage.whiteFlash = false;
                    Actor.updateAll();
                    this.paint(this.graphics);
                    this.host.flushFrame();
                }
            }
        }
        if (skillData.level == 1) {
            this.stage.darkened = true;
        }
        while (true) {
            // Damage is applied once, when the effect reaches skillData.lastFrame, or at once when
            // the skill has no effect animation.
            if (!hitApplied && (animated && skillData.sprite.frameIndex == skillData.lastFrame || !animated)) {
                for (int n7 = 0; n7 < targets.length; ++n7) {
                    if (targets[n7] != null) {
                        final Actor victim = targets[n7];
                        int attack;
                        int defense;
                        // Tier 0 casters hit physically (attack + cost against defense); others
                        // hit with magic (magic + cost against speed).
                        if (this.activeActor.tier == 0) {
                            attack = this.activeActor.getAttack() + skillData.cost;
                            defense = victim.getDefense();
                        } else {
                            attack = this.activeActor.getMagic() + skillData.cost;
                            defense = victim.getSpeed();
                        }
                        // specialType 4 halves the caster's attack and the victim's defense.
                        if (this.activeActor.specialType == 4) {
                            attack >>= 1;
                        }
                        if (victim.specialType == 4) {
                            defense >>= 1;
                        }
                        int damage;
                        // nextInt() % 5 lies in -4..4 because Java keeps the sign, and damage is
                        // at least 1. Attack 30 against defense 12 with -3 gives 15.
                        if ((damage = attack - defense + Actor.random.nextInt() % 5) <= 0) {
                            damage = 1;
                        }
                        // Hit chance is the caster's cooldown plus the skill's cooldown; a roll of
                        // 1-100 misses when it reaches the chance. Chance 70 hits on rolls 1-69.
                        final int hitChance = this.activeActor.getCooldown() + skillData.cooldown;
                        final int roll = Math.abs(Actor.random.nextInt()) % 100 + 1;
                        if (roll >= hitChance) {
                            victim.applyHit(0, skillData, false);
                        } else if (skillData.rangeType != 0) {
                            if (victim.specialType != 0) {
                                victim.applyHit(0, skillData, false);
                            } else if (victim.kind == 2) {
                                victim.hp -= damage;
                                victim.applyHit(damage, skillData, true);
                            } else {
                                victim.applyHit(0, skillData, true);
                            }
                        } else {
                            victim.hp -= damage;
                            victim.applyHit(damage, skillData, true);
                        }
                        // Hp is floored at 0 and the living count of that side drops. Dead enemies
                        // are kept until the animations finish, then unregistered.
                        if (targets[n7].hp <= 0) {
                            targets[n7].hp = 0;
                            if (targets[n7].kind == 2) {
                                defeated.addElement(targets[n7]);
                                --this.enemyCount;
                            } else {
                                --this.allyCount;
                            }
                        }
                        targets[n7].updateDisplayStats();
                    }
                }
                hitApplied = true;
            }
            this.paint(this.graphics);
            // A range 1 effect is drawn here at the fixed point; attached effects only advance,
            // and effectSprite is cleared after the last frame.
            if (animated && skillData.sprite.frameIndex < skillData.sprite.animCount) {
                if (skillData.rangeType == 1) {
                    skillData.sprite.paint(effectX, effectY, this.graphics);
                    skillData.tick();
                } else {
                    skillData.tick();
                    if (skillData.sprite.frameIndex == skillData.sprite.animCount) {
                        this.effectSprite = null;
                    }
                }
            } else if (allDone(targets)) {
                this.stage.darkened = false;
                for (int n7 = 0; n7 < defeated.size(); ++n7) {
                    Actor.unregister((Actor) defeated.elementAt(n7));
                }
                defeated.removeAllElements();
                skillData.sprite = null;
                Actor.moveTo(this.activeActor, gridX, gridY);
                this.activeActor.updatePixelPos();
                this.activeActor.updateDisplayStats();
                this.activeActor = null;
                return;
            }
            Actor.updateAll();
            this.host.flushFrame();
            sleepMs(10L);
        }
    }

    /**
     * Builds the field service list from offers not yet bought: both experience tiers at tier 0,
     * only triple at tier 1, none at tier 2. The unlock, level-cap and drop offers appear only
     * while their flags are 0.
     */
    private void openServiceMenu() {
        final Vector vector = new Vector();
        if (GameScreen.profile[5] == 0) {
            vector.addElement(new Byte((byte) 36));
            vector.addElement(new Byte((byte) 37));
        } else if (GameScreen.profile[5] == 1) {
            vector.addElement(new Byte((byte) 37));
        }
        vector.addElement(new Byte((byte) 38));
        vector.addElement(new Byte((byte) 39));
        if (this.flags[60] == 0) {
            vector.addElement(new Byte((byte) 45));
        }
        if (this.flags[77] == 0) {
            vector.addElement(new Byte((byte) 40));
        }
        if (this.flags[80] == 0) {
            vector.addElement(new Byte((byte) 41));
        }
        final byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = ((Byte) vector.elementAt(i)).byteValue();
        }
        this.showChoice(array, "\u589e\u503c\u670d\u52a1");
    }

    /**
     * Battle version of the service list, which adds instant win (44) and instant level-up (43).
     */
    private void openPaidMenu() {
        final Vector vector;
        (vector = new Vector()).addElement(new Byte((byte) 44));
        vector.addElement(new Byte((byte) 43));
        vector.addElement(new Byte((byte) 39));
        if (this.flags[60] == 0) {
            vector.addElement(new Byte((byte) 45));
        }
        if (this.flags[77] == 0) {
            vector.addElement(new Byte((byte) 40));
        }
        if (this.flags[80] == 0) {
            vector.addElement(new Byte((byte) 41));
        }
        final byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = ((Byte) vector.elementAt(i)).byteValue();
        }
        this.showChoice(array, "\u589e\u503c\u670d\u52a1");
    }

    /**
     * Called by the host each frame. In battle the key is not read; defeat is checked before
     * victory. With no acting actor, timers advance and the first registered actor in state 20
     * (ready), without specialType 2 and with no popup, takes its turn. In the field, key 32 opens
     * the main menu, 64 the service menu, and other keys go to the hero. A pending war starts
     * after the frame is painted.
     */
    public final void onKey(final int key) {
        if (this.inBattle) {
            try {
                if (this.allyCount <= 0) {
                    this.showDefeatScreen();
                    return;
                }
                if (this.enemyCount <= 0) {
                    this.onBattleWon();
                    return;
                }
                if (this.activeActor == null) {
                    Actor.updateTimers();
                    final Enumeration elements = Actor.registry.elements();
                    Actor next = null;
                    while (elements.hasMoreElements()) {
                        final Actor candidate;
                        if ((candidate = (Actor) elements.nextElement()).state == 20
                                && candidate.specialType != 2
                                && !candidate.showPopup) {
                            next = candidate;
                            break;
                        }
                    }
                    this.activeActor = next;
                    if (this.activeActor != null) {
                        if (this.activeActor instanceof PartyMember) {
                            this.openBattleMenu();
                        } else {
                            // enemy turn: pick a random living member and a random skill
                            final Random random = new Random();
                            // Sized by allyCount, so it must equal the number of members not in
                            // state 60.
                            final byte[] aliveIds = new byte[this.allyCount];
                            int count = 0;
                            for (int i = 0; i < this.memberCount; ++i) {
                                if (this.players[i].state != 60) {
                                    aliveIds[count++] = (byte) this.players[i].id;
                                }
                            }
                            final int victim = Math.abs(random.nextInt() % aliveIds.length);
                            final byte[] skills = this.activeActor.skills;
                            int skillCount = 0;
                            // Counts the leading non-zero skill ids; a zero ends the list.
                            for (int i = 0; i < skills.length && skills[i] != 0; ++i) {
                                ++skillCount;
                            }
                            final int pick = Math.abs(random.nextInt() % skillCount);
                            SkillData skillData;
                            int repick;
                            // A self-support skill is re-rolled while the enemy has more than a
                            // third of its base max hp. With 90 max hp it heals only at 30 hp or
                            // less.
                            for (skillData = SkillData.find(this.activeActor.skills[pick]); skillData.targetSide == 1
                                    && this.activeActor.hp > this.activeActor.baseMaxHp / 3; skillData = SkillData
                                            .find(this.activeActor.skills[repick])) {
                                repick = Math.abs(random.nextInt() % skillCount);
                            }
                            this.skillBanner = skillData.title;
                            System.out.println("attack role: "
                                    + Actor.getById(aliveIds[victim]).name);
                            // Enemy support skill: area versions heal every enemy, single ones
                            // heal the caster, by skill.cost.
                            if (skillData.targetSide == 1) {
                                Actor[] targets;
                                if (skillData.rangeType != 0) {
                                    targets = new Actor[this.enemyCount];
                                    int n = 0;
                                    final Enumeration elements2 = Actor.registry.elements();
                                    while (elements2.hasMoreElements()) {
                                        final Actor sprite3;
                                        if ((sprite3 = (Actor) elements2.nextElement()).kind == 2) {
                                            targets[n++] = sprite3;
                                        }
                                    }
                                } else {
                                    targets = new Actor[] { this.activeActor };
                                }
                                skillData.loadSprite();
                                while (skillData.sprite.frameIndex < skillData.sprite.animCount) {
                                    this.paint(this.graphics);
                                    if (skillData.rangeType != 1) {
                                        for (int j = 0; j < targets.length; ++j) {
                                            final int x = targets[j].pixelX + 8;
                                            final int y = targets[j].pixelY - 16 - 8;
                                            skillData.sprite.paint(x, y, this.graphics);
                                        }
                                    } else {
                                        final int x = (this.battleSlots[3][0] << 4) + 8;
                                        final int y = (this.battleSlots[3][1] << 4) - 16 - 8;
                                        skillData.sprite.paint(x, y, this.graphics);
                                    }
                                    skillData.tick();
                                    this.host.flushFrame();
                                    sleepMs(20L);
                                }
                                for (int k = 0; k < targets.length; ++k) {
                                    if (targets[k] != null
                                            && targets[k].state != 60) {
                                        targets[k].changeHp(skillData.cost);
                                        System.out.println("attack-----------roleHP: " + targets[k].hp + "-----"
                                                + skillData.cost);
                                        targets[k].showPopup(skillData.cost, true);
                                    }
                                }
                                this.activeActor.stopAction();
                                skillData.sprite = null;
                                this.activeActor.updatePixelPos();
                                this.activeActor = null;
                            } else {
                                this.applySkillHits(Actor.getById(aliveIds[victim]), skillData);
                            }
                            this.skillBanner = "";
                        }
                    }
                } else {
                    // A turn left unfinished, such as a cancelled target choice, reopens the
                    // command menu.
                    this.openBattleMenu();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure during a turn is shown as a dialog instead of ending the loop.
                this.showDialog(ex.getMessage(), (byte) 0, (byte) -1, true,
                        true, true);
            }
            Actor.updateAll();
        } else {
            if (key == 32) {
                this.menuScreen = new MainMenuScreen(this, this.host);
                this.host.pushWidget(this.menuScreen);
                this.menuScreen.showMainMenu();
            } else if (key == 64) {
                this.openServiceMenu();
            } else {
                final Actor hero = this.players[0];
                // State 10 is a walk in progress; previewMove keeps the camera moving with it
                // instead of starting a new action.
                if (hero.state == 10) {
                    hero.previewMove();
                } else {
                    hero.handleAction(key);
                }
            }
            Actor.updateAll();
            // Puts MapLoader into mode 2 after each field frame.
            MapLoader.setMode((byte) 2);
        }
        this.paint(this.graphics);
        // startWar's second call performs the setup the script asked for on the first.
        if (this.warPending) {
            this.startWar((short) this.warId);
        }
    }

    /**
     * Draws the current scene while pauseState is 0. Battle: the background (shifted by -1,-2
     * while shaking), full-screen flashes, actors from the grid row by row so lower rows overlap
     * upper ones, then a 66-pixel status panel and the action-gauge bar. Field: the map. The chat
     * log is drawn last in both cases.
     */
    public final void paint(final Graphics graphics) {
        if (this.pauseState == 0) {
            if (this.inBattle) {
                final GameMap map = this.stage;
                if (map.shaking) {
                    graphics.drawImage(map.background, -1, -2, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(map.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (map.redFlash) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, map.pixelWidth,
                            map.pixelHeight);
                }
                if (map.whiteFlash) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, map.pixelWidth,
                            map.pixelHeight);
                }
                if (map.darkened) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, map.pixelWidth,
                            map.pixelHeight);
                }
                for (int i = 0; i < map.height; ++i) {
                    for (int j = 0; j < map.width; ++j) {
                        final Actor actor;
                        if ((actor = Actor.grid[i][j]) != null) {
                            actor.draw(graphics);
                        }
                    }
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The status panel occupies the bottom 66 pixels; the action-gauge bar sits just
                // above it.
                final int top = this.screenHeight - 66;
                final int barY = top + this.leftEdge.getHeight();
                final int width = this.leftEdge.getWidth();
                graphics.setColor(12226119);
                graphics.fillRect(0, top, this.screenWidth,
                        this.screenHeight - top);
                graphics.setColor(6702854);
                graphics.drawLine(0, top, 0, this.screenHeight);
                graphics.drawLine(2, top, 2, this.screenHeight);
                graphics.drawLine(this.screenWidth, top,
                        this.screenWidth, this.screenHeight);
                graphics.drawLine(this.screenWidth - 2, top,
                        this.screenWidth - 2, this.screenHeight);
                graphics.drawLine(0, this.screenHeight - 2,
                        this.screenWidth, this.screenHeight - 2);
                graphics.drawLine(0, this.screenHeight,
                        this.screenWidth, this.screenHeight);
                graphics.setColor(15921603);
                graphics.drawLine(1, top, 1, this.screenHeight);
                graphics.drawLine(this.screenWidth - 1, top,
                        this.screenWidth - 1, this.screenHeight);
                graphics.drawLine(1, this.screenHeight - 1,
                        this.screenWidth, this.screenHeight - 1);
                graphics.drawImage(this.leftEdge, 0, barY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.midBar, width + 0, barY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.rightEdge,
                        this.screenWidth - width, barY, 36);
                // Each member panel is 58 pixels wide, or 68 on screens wider than 208.
                int panelWidth = 58;
                if (this.screenWidth > 208) {
                    panelWidth = 68;
                }
                final int gaugeY = top - 5;
                final int gaugeX = this.barLeft.getWidth() + 2;
                graphics.drawImage(this.barLeft, 2, gaugeY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.barMid, gaugeX + 0, gaugeY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(this.barYellow,
                        this.screenWidth - gaugeX - this.barYellow.getWidth(),
                        gaugeY, 36);
                graphics.drawImage(this.barRight,
                        this.screenWidth - gaugeX, gaugeY, 36);
                // An icon's x is barLeft width + 2 + track * actionGauge / 1001, so gauges of
                // 0-1000 map across the track. With track 100, a gauge of 500 gives an offset of
                // 49.
                final int track = this.barMid.getWidth()
                        - this.iconImages[0].getWidth();
                final Enumeration elements = Actor.registry.elements();
                while (elements.hasMoreElements()) {
                    final Actor sprite3;
                    final int id = (sprite3 = (Actor) elements.nextElement()).id;
                    if (sprite3.kind == 2) {
                        graphics.drawImage(this.iconImages[4],
                                this.barLeft.getWidth() + 2 + track * sprite3.actionGauge / 1001,
                                top - 7, 36);
                        continue;
                    }
                    graphics.drawImage(this.iconImages[id],
                            this.barLeft.getWidth() + 2 + track * sprite3.actionGauge / 1001,
                            top - 7, 36);
                    int slot = id;
                    // Looks up the party index of this id, so panels keep party order.
                    for (int k = 0; k <= this.players.length; ++k) {
                        if (this.players[k].id == id) {
                            slot = k;
                            break;
                        }
                    }
                    // Three panels are centred: on a 176-wide screen with 58-pixel panels, x is 1
                    // + slot * 58.
                    final int x = (this.screenWidth - panelWidth * 3) / 2 + slot * panelWidth;
                    final int y = top + this.leftEdge.getHeight();
                    final Actor member = this.players[slot];
                    graphics.setColor(16711680);
                    graphics.drawImage(this.warFaces[member.id], x, y, Graphics.TOP | Graphics.LEFT);
                    int rowY = y + (this.warFaces[member.id].getHeight() + 3);
                    // Gauges below 2001 fill up to 40 pixels; a full gauge blinks between its
                    // colours and white every 80 ms.
                    if (member.turnGauge < 2001) {
                        this.drawBar(x, rowY, 40 * member.turnGauge / 2001,
                                3407769, 3381504, graphics);
                    } else {
                        if (this.blinkOn) {
                            this.drawBar(x, rowY, 40, 3407769, 3381504, graphics);
                        } else {
                            this.drawBar(x, rowY, 40, 16777215, 16777215, graphics);
                        }
                        final long currentTimeMillis = System.currentTimeMillis();
                        if (this.blinkTime == 0L) {
                            this.blinkTime = currentTimeMillis;
                        }
                        if (currentTimeMillis - this.blinkTime >= 80L) {
                            this.blinkTime = currentTimeMillis;
                            if (this.blinkOn) {
                                this.blinkOn = false;
                            } else {
                                this.blinkOn = true;
                            }
                        }
                    }
                    rowY += 7;
                    graphics.drawImage(this.htIcon, x, rowY + 3, Graphics.BOTTOM | Graphics.LEFT);
                    this.drawNumberText(member.hpText, x + 12, rowY, 0, 11);
                    rowY += 7;
                    this.drawBar(x, rowY, member.hpBarWidth, 16773977, 14294276, graphics);
                    rowY += 7;
                    graphics.drawImage(this.hpIcon, x, rowY + 3, Graphics.BOTTOM | Graphics.LEFT);
                    this.drawNumberText(member.mpText, x + 12, rowY, 0, 11);
                    rowY += 7;
                    this.drawBar(x, rowY, member.mpBarWidth, 9690111, 170, graphics);
                    rowY += 7;
                    graphics.drawImage(this.mpIcon, x, rowY + 3, Graphics.BOTTOM | Graphics.LEFT);
                    if (this.skillBanner != "") {
                        GameCanvas.drawText(this.skillBanner,
                                (this.screenWidth >> 1)
                                        - (GameCanvas.textWidth(this.skillBanner) >> 1),
                                0, 16777215, 0, 20, graphics);
                    } else if (this.activeActor == this.players[slot]
                            && this.inMenu) {
                        GameCanvas.drawText(
                                " \u884c\u52a8\u4e2d",
                                this.screenWidth
                                        - GameCanvas.textWidth(" \u884c\u52a8\u4e2d"),
                                0, 16777215, 0, 20, graphics);
                        GameCanvas.drawText(
                                this.activeActor.name,
                                this.screenWidth
                                        - GameCanvas.textWidth(this.activeActor.name
                                                + " \u884c\u52a8\u4e2d"),
                                0, 16777215, 16711680, 20, graphics);
                    }
                    graphics.setClip(0, 0, this.screenWidth,
                            this.screenHeight);
                }
            } else {
                this.stage.draw(graphics);
            }
        }
        // Runs garbage collection after every frame.
        System.gc();
        if (this.chatVisible) {
            graphics.setClip(0, 0, this.screenWidth, this.viewHeight());
            this.chatLog.paint(graphics);
            // The chat log stays visible until it has no messages left.
            this.chatVisible = (this.chatLog.messages.size() > 0);
        }
    }

    /**
     * Draws a two-colour gauge value pixels wide at x+12, then the groove image over it, or a
     * white outline when no groove is loaded.
     */
    private void drawBar(final int x, final int y, final int value,
            final int topColor, final int bottomColor, final Graphics graphics) {
        if (this.groove != null) {
            GameCanvas.drawGauge(topColor, bottomColor, x + 12, y + 1, value, 2,
                    0, 0, true, graphics);
            graphics.drawImage(this.groove, x + 12, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        GameCanvas.drawGauge(topColor, bottomColor, x + 12, y + 1, value, 2,
                0, 0, true, graphics);
        graphics.setColor(16777215);
        graphics.drawRect(x + 12, y + 2, 40, 1);
    }

    /**
     * Draws s with the digits of "/num0.png", loaded once, which holds 11 equal glyph columns. n3
     * and n4 are not read. Returns the x after the last glyph.
     */
    final int drawNumberText(final String s, final int n, final int n2,
            final int n3, final int n4) {
        if (this.numFont == null || this.numFontIndex != 0) {
            final int columns = 11;
            final int index = 0;
            this.numFont = GameCanvas.loadImage("/num" + index + ".png");
            this.digitWidth = this.numFont.getWidth() / columns;
            this.digitHeight = this.numFont.getHeight();
            this.numFontIndex = index;
        }
        return this.drawDigits(s, this.numFont, n, n2, this.digitWidth,
                this.digitHeight);
    }

    /**
     * Draws each character by clipping to one glyph cell and shifting the strip left by the
     * glyph's offset. Digits 0-9 use columns 0-9, '/' and '+' column 10, and '-' column 11. Any
     * other character keeps the previous offset. "12" with width 5 at x 10 draws column 1 at 10
     * and column 2 at 15, and returns 20.
     */
    final int drawDigits(final String s, final Image image, int n,
            final int n2, final int n3, final int n4) {
        final int length = s.length();
        int offset = 0;
        for (int i = 0; i < length; ++i) {
            final char ch;
            if ((ch = s.charAt(i)) >= '0' && ch <= '9') {
                offset = (ch - 48) * n3;
            } else if (ch != '/' && ch != '+') {
                if (ch == '-') {
                    offset = n3 * 11;
                }
            } else {
                offset = n3 * 10;
            }
            this.graphics.setClip(n, n2, n3, n4);
            this.graphics.drawImage(image, n - offset, n2, Graphics.TOP | Graphics.LEFT);
            n += n3;
        }
        this.graphics.setClip(0, 0, this.screenWidth, this.viewHeight());
        return n;
    }

    /**
     * Blocking fade to black: it repaints the scene each frame and grows black rectangles in a
     * 6x10 grid until they cover the screen, then fills the screen black and resets the fade
     * counters.
     */
    private void runIntro(
            final Graphics graphics) {
        while (this.fadeStep < 3) {
            this.paint(graphics);
            switch (this.fadeStep) {
            case 0: {
                GameScreen.fadeTick = 0;
                this.fadeStep = 1;
                break;
            }
            case 1: {
                if (fadeTransition(graphics, this.screenWidth,
                        this.screenHeight, 10,
                        6, 0, 10, true)) {
                    this.fadeStep = 3;
                    GameScreen.fadeTick = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth,
                            this.screenHeight);
                }
                break;
            }
            case 2: {
                this.fadeStep = 3;
                break;
            }
            default:
                break;
            }
            GameScreen.fadeTick++;
            this.host.flushFrame();
            sleepMs(5L);
        }
        GameScreen.fadeTick = 0;
        this.fadeStep = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Blocking reveal from black: it blacks the screen once, then shrinks the grid rectangles
     * while repainting. With b true it also slides the stage name banner, running until the banner
     * has moved at least 48 pixels and 500 ms have passed. The step starts at 10 and falls by 2
     * while above 3: -10, -2, 4, 8, then 2 pixels per frame.
     */
    private void runOutro(final Graphics graphics,
            final boolean b) {
        int textOffset = 0;
        int speed = 0;
        long start = 0L;
        if (b) {
            textOffset = (Widget.getPaddingY() << 1) + GameCanvas.fontHeight + 2;
            speed = 10;
            start = System.currentTimeMillis();
        }
        int position = -textOffset;
        while (this.fadeStep < 3
                || b && (position < 48 || System.currentTimeMillis() - start < 500L)) {
            switch (this.fadeStep) {
            case 0: {
                GameScreen.fadeTick = 0;
                this.fadeStep = 1;
                break;
            }
            case 1: {
                this.paint(graphics);
                this.fadeStep = 2;
                GameScreen.fadeTick = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            }
            case 2: {
                this.paint(graphics);
                if (fadeTransition(graphics, this.screenWidth,
                        this.screenHeight, 10,
                        6, 0, 10, false)) {
                    this.fadeStep = 3;
                }
                break;
            }
            default:
                break;
            }
            if (b) {
                final int centerX = this.screenWidth >> 1;
                final int textY = this.screenHeight >> 2;
                if (!this.inBattle) {
                    graphics.setColor(0);
                    graphics.fillRect(0, textY - GameCanvas.fontHeight - 2, this.screenWidth,
                            GameCanvas.fontHeight + 4);
                    graphics.setColor(16777215);
                    graphics.drawString(this.stage.name, centerX, textY - GameCanvas.fontHeight,
                            17);
                    position += speed;
                    if (speed > 3) {
                        speed -= 2;
                    }
                    GameScreen.fadeTick++;
                    this.host.flushFrame();
                }
                if (position == 0) {
                    sleepMs(5L);
                }
                continue;
            }
            GameScreen.fadeTick++;
            this.host.flushFrame();
            sleepMs(5L);
        }
        GameScreen.fadeTick = 0;
        this.fadeStep = 0;
    }

    /**
     * One frame of the grid fade on a 6x10 grid. Each cell's rectangle grows from its centre (b
     * true) or shrinks toward it by cell/20 pixels per tick, at least 1. On a 176x208 screen the
     * cells are 29x20 with steps of 1, so closing ends at tick 14. Returns true when done; n3-n6
     * are not read.
     */
    private static boolean fadeTransition(final Graphics graphics, final int n,
            final int n2, final int n3, final int n4,
            final int n5, final int n6, final boolean b) {
        graphics.setColor(0);
        final int cellWidth = n / 6;
        final int cellHeight = n2 / 10;
        int stepX = cellWidth / 20;
        int stepY = cellHeight / 20;
        if (stepX <= 0) {
            stepX = 1;
        }
        if (stepY <= 0) {
            stepY = 1;
        }
        int x;
        int y;
        int w;
        int h;
        if (b) {
            x = cellWidth / 2 - GameScreen.fadeTick * stepX;
            y = cellHeight / 2 - GameScreen.fadeTick * stepY;
            w = 2 * GameScreen.fadeTick * stepX;
            h = 2 * GameScreen.fadeTick * stepY;
            if (x <= 0 && y <= 0) {
                return true;
            }
        } else {
            x = GameScreen.fadeTick * stepX;
            y = GameScreen.fadeTick * stepY;
            w = cellWidth - 2 * GameScreen.fadeTick * stepX;
            h = cellHeight - 2 * GameScreen.fadeTick * stepY;
            if (w <= 0 && h <= 0) {
                return true;
            }
        }
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 6; ++col) {
                graphics.fillRect(x + col * cellWidth,
                        y + row * cellHeight, w, h);
            }
        }
        return false;
    }

    /**
     * Nearest-neighbour scaling of image to n x n2 in two passes, columns then rows. Output column
     * i shows source column i*width/n, so stretching 10 wide to 20 shows source column 2 at column
     * 5.
     */
    private static Image tileImage(final Image image, final int n,
            final int n2) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image image2;
        final Graphics graphics = (image2 = Image.createImage(n, height))
                .getGraphics();
        for (int i = 0; i < n; ++i) {
            graphics.setClip(i, 0, 1, height);
            graphics.drawImage(image, i - i * width / n, 0, Graphics.TOP | Graphics.LEFT);
        }
        final Image image3;
        final Graphics graphics2 = (image3 = Image.createImage(n, n2))
                .getGraphics();
        for (int j = 0; j < n2; ++j) {
            graphics2.setClip(0, j, n, 1);
            graphics2.drawImage(image2, 0, j - j * height / n2, Graphics.TOP | Graphics.LEFT);
        }
        return image3;
    }

    /**
     * True only when the field is ready, the hero is idle, and the hero stands on (b, b2).
     */
    final boolean isHeroAt(final byte b, final byte b2) {
        if (this.fieldReady && this.players[0].state == 0
                && this.players[0].x == b && this.players[0].z == b2) {
            return true;
        }
        return false;
    }

    /**
     * True when actor b exists and is the hero's current interaction target.
     */
    final boolean heroIsTarget(final byte b) {
        final FacingSprite facingSprite;
        if ((facingSprite = (FacingSprite) Actor.getById(b)) != null) {
            if (this.players[0].target == facingSprite) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Yes/no question; true when the player confirms.
     */
    final boolean confirmPrompt(final String s) {
        if (this.showDialog(s, (byte) 0, (byte) 1, false, false, true) == 0) {
            return true;
        }
        return false;
    }

    final boolean flagEquals(final byte b, final byte b2) {
        if (this.flags[b] == b2) {
            return true;
        }
        return false;
    }

    /**
     * Checks the party's member ids, not the actors.
     */
    final boolean memberIn(final byte b) {
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.memberIds[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when actor n is missing or has low hp. Positive b is an absolute limit; zero or
     * negative b is a percentage of base max hp, so -30 with 200 max hp gives 60. The product is
     * computed in long before dividing.
     */
    static boolean hpAtMost(final byte n, final byte b) {
        final Actor byId;
        if ((byId = Actor.getById(n)) == null) {
            return true;
        }
        if (b > 0) {
            if (byId.hp <= b) {
                return true;
            }
            return false;
        }
        final byte percent = (byte) -b;
        if (byId.hp <= percent * byId.baseMaxHp * 10000L / 100 / 10000) {
            return true;
        }
        return false;
    }

    /**
     * Compares actor b's currentDir with b2; the actor must exist.
     */
    static boolean levelEquals(final byte b, final byte b2) {
        final Actor byId;
        if ((byId = Actor.getById(b)).currentDir == b2) {
            return true;
        }
        return false;
    }

    final boolean flagBelow(final byte b, final byte b2) {
        if (this.flags[b] < b2) {
            return true;
        }
        return false;
    }

    final boolean flagAbove(final byte b, final byte b2) {
        if (this.flags[b] > b2) {
            return true;
        }
        return false;
    }

    /**
     * Opens the box at (b, b2) when it is the cell in front of the hero (direction 0 up, 1 down, 2
     * left, 3 right; stepping off the map stops). A box already recorded with type 1 or 2 is
     * skipped. Otherwise it records the box with type b3, grants n gold (b4 0) or n of item b4,
     * redraws type 1 boxes as opened, and reports. The result is false on every path.
     */
    final boolean giveReward(final byte b, final byte b2, final byte b3,
            final byte b4, final short n) {
        int x = this.players[0].x;
        int y = this.players[0].z;
        final int direction;
        if ((direction = this.players[0].currentDir) == 0) {
            if (--y < 0) {
                return false;
            }
        } else if (direction == 1) {
            ++y;
            if (y >= this.stage.height) {
                return false;
            }
        } else if (direction == 2) {
            if (--x < 0) {
                return false;
            }
        } else if (direction == 3) {
            ++x;
            if (x >= this.stage.width) {
                return false;
            }
        }
        if (b == x && b2 == y) {
            // Same packing as boxItems: map in the top byte, encoded x and y below, type in the
            // low byte.
            final int key = this.mapId << 24 | ByteCodec.encode(b) << 16
                    | ByteCodec.encode(b2) << 8;
            if (this.boxItems != null) {
                final int opened = key | 1;
                final int taken = key | 2;
                for (int i = 0; i < this.boxItems.length; ++i) {
                    if (this.boxItems[i] == opened || this.boxItems[i] == taken) {
                        return false;
                    }
                }
                // The array grows by one entry per opened box.
                final int[] boxItems = new int[this.boxItems.length + 1];
                System.arraycopy(this.boxItems, 0, boxItems, 0,
                        this.boxItems.length);
                boxItems[boxItems.length - 1] = key | b3;
                this.boxItems = boxItems;
            } else {
                this.boxItems = new int[1];
                this.boxItems[0] = key | b3;
            }
            final String gotA = "\u4f60\u83b7\u5f97";
            final String gotB = "G\u91d1\u94b1";
            String s;
            if (b4 == 0) {
                this.itemCounts[0] += n;
                s = gotA + n + gotB;
            } else {
                final ItemData value = ItemData.get(b4);
                this.addItem(b4, n);
                s = gotA + value.name + n + "\u4e2a";
            }
            if (b3 == 1) {
                this.stage.setTile(b, b2, this.stage.lastImageIndex);
            }
            this.showDialog(s, (byte) 0, (byte) -1, false, false, true);
        }
        return false;
    }

    /**
     * Succeeds when NPC b stands within one cell of the idle hero, diagonals included. Non-zero b2
     * records the NPC's home cell as lastEvent; otherwise its id joins recentIds, so spawnNpc will
     * not bring it back on this map. The NPC is deactivated and set idle.
     */
    final boolean checkNear(final byte b, final byte b2) {
        final Actor byId;
        if ((byId = Actor.getById(b)) != null) {
            final Actor actor = this.players[0];
            if (this.players[0].state == 0 && byId.x >= actor.x - 1
                    && byId.x <= actor.x + 1
                    && byId.z >= actor.z - 1
                    && byId.z <= actor.z + 1) {
                this.lastEvent = 0;
                if (b2 != 0) {
                    this.lastEvent = this.mapId << 24;
                    this.lastEvent |= ByteCodec.encode(byId.homeX) << 16;
                    this.lastEvent |= ByteCodec.encode(byId.homeY) << 8;
                    this.lastEvent |= 0x11;
                } else {
                    // recentIds starts with 10 entries and doubles when full.
                    if (this.recentCount == this.recentIds.length) {
                        final byte[] grown = new byte[this.recentCount << 1];
                        System.arraycopy(this.recentIds, 0, grown, 0, this.recentCount);
                        this.recentIds = grown;
                    }
                    this.recentIds[this.recentCount++] = b;
                }
                byId.active = false;
                byId.state = 0;
                return true;
            }
        }
        return false;
    }

    final boolean hasItemCount(final byte b, final byte b2) {
        if (this.itemCounts[b] >= b2) {
            return true;
        }
        return false;
    }

    final boolean isTargeting(final byte b) {
        final Actor facingSprite;
        if ((facingSprite = (FacingSprite) Actor
                .getById(b)) != null
                && this.players[0].target == facingSprite) {
            this.lastEvent = 0;
            this.lastEvent = this.mapId << 24;
            this.lastEvent |= ByteCodec.encode(facingSprite.homeX) << 16;
            this.lastEvent |= ByteCodec.encode(facingSprite.homeY) << 8;
            this.lastEvent |= 0x11;
            return true;
        }
        return false;
    }

    /**
     * Deducts b2 of item b only when enough are owned; otherwise nothing changes.
     */
    final boolean spendItem(final byte b, final byte b2) {
        if (this.itemCounts[b] >= b2) {
            this.itemCounts[b] -= b2;
            return true;
        }
        return false;
    }

    /**
     * Checks all three equipment slots of member id b.
     */
    final boolean hasEquipped(final byte b, final byte b2) {
        if (this.equipSlots[b * 3] != b2
                && this.equipSlots[b * 3 + 1] != b2
                && this.equipSlots[b * 3 + 2] != b2) {
            return false;
        }
        return true;
    }

    final boolean memberCountAtLeast(final byte b) {
        if (this.memberCount >= b) {
            return true;
        }
        return false;
    }

    /**
     * Story payment prompt under counter 32's sibling counter 31. Types 100 and 101 cost a total
     * of 2; other types cost 4 at price 2 (3 otherwise), so 2 messages. Returns true once every
     * owed message is sent, and also when nothing was owed and the player confirms. A declined
     * prompt or a stopped loop returns false.
     */
    final boolean confirmSms(final String s, final byte b) {
        int count = 3;
        if (this.smsPrice == 2) {
            count = 4;
        }
        int messages = count / this.smsPrice;
        String s2;
        if (b == 100) {
            messages = 2 / this.smsPrice;
            s2 = s + "\u9700\u53d1\u9001" + messages + "\u6761\u77ed\u4fe1(" + this.smsPrice
                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u53d1\u9001\uff1f"
                    + this.serviceHotline;
        } else if (b == 101) {
            messages = 2 / this.smsPrice;
            s2 = s + "\u9700\u53d1\u9001" + messages + "\u6761\u77ed\u4fe1(" + this.smsPrice
                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u53d1\u9001\uff1f"
                    + this.serviceHotline;
        } else {
            s2 = s + "\u9700\u53d1\u9001" + messages + "\u6761\u77ed\u4fe1(" + this.smsPrice
                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u4ee5\u540e\u4e3b\u7ebf\u5267\u60c5\u5c06\u4e0d\u4f1a\u6536\u53d6\u4efb\u4f55\u8d39\u7528\uff01\u662f\u5426\u53d1\u9001\uff1f"
                    + this.serviceHotline;
        }
        final int remaining = Counter.take(31, messages);
        final int sent = messages - remaining;
        if (this.promptPopup(6, s2, (byte) 0, (byte) 1, false,
                ItemMenu.menuWidth, ItemMenu.menuHeight) == 0) {
            int done = 0;
            while (done < remaining) {
                if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                        (byte) 31, (byte) 1) == 0) {
                    if (++done == remaining) {
                        Counter.put(31, 0);
                        continue;
                    }
                    Counter.put(31, sent + done);
                    if (this.showDialog("\u8fd8\u9700\u53d1\u9001"
                            + (remaining - done) + "\u6761\u77ed\u4fe1("
                            + this.smsPrice
                            + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                            (byte) 0, (byte) 1, true, true, false) != 0) {
                        return false;
                    }
                    continue;
                }
                if (this.showDialog(
                        "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f", (byte) 0,
                        (byte) 1, true, true, false) != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when actor n exists and b appears anywhere in its skill list.
     */
    static boolean hasSkill(final byte n, final byte b) {
        final Actor byId;
        if ((byId = Actor.getById(n)) == null) {
            return false;
        }
        final byte[] skills;
        final int length = (skills = byId.skills).length;
        for (int i = 0; i < length; ++i) {
            if (skills[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a script flag and returns true unconditionally.
     */
    final boolean setFlag(final byte b, final byte b2) {
        this.flags[b] = b2;
        return true;
    }

    final void showMessageNow(final String s) {
        this.showMessage(s);
    }

    /**
     * Moves the hero to another map: fades out, frees the world, places the hero on (gridX, gridY)
     * facing b, and enters mapId. The party objects are kept, since resetWorld does not clear
     * players.
     */
    final void restoreScene(final byte mapId, final int gridX,
            final int gridY, final byte b) {
        this.spawnFace = b;
        this.host.clearKeys();
        this.runIntro(this.graphics);
        this.resetWorld();
        System.gc();
        sleepMs(80L);
        this.players[0].x = gridX;
        this.players[0].z = gridY;
        this.players[0].setDirection(this.spawnFace);
        this.enterMap(mapId, false);
        this.hideMenu();
    }

    /**
     * Registers an NPC from script data; a b of -1 creates it disabled.
     */
    static void addNpc(final String s, final int n,
            final byte b, final byte b2, final byte b3, final byte b4,
            final boolean b5, final byte faceIcon) {
        final Actor actor;
        (actor = new FacingSprite(s, n, b, b2, b3, b4, b5,
                true)).portraitId = faceIcon;
        if (b == -1) {
            actor.enabled = false;
        }
        Actor.register(actor);
        System.out.println("addNpc: " + actor.name + " faceicon:" + faceIcon);
        System.gc();
    }

    /**
     * Like addNpc, but skips an NPC whose cell (b2, b3) on this map is recorded with type 0x11, or
     * whose id is in recentIds.
     */
    final void spawnNpc(final String s, final int n,
            final byte b, final byte b2, final byte b3, final byte b4,
            final boolean b5, final byte faceIcon) {
        this.spawnPending = false;
        if (this.boxItems != null && this.boxItems.length > 0) {
            for (int i = 0; i < this.boxItems.length; ++i) {
                if (this.boxItems[i] >>> 24 == this.mapId
                        && (this.boxItems[i] & 0xFF) == 0x11) {
                    final int n4 = ByteCodec.decode(this.boxItems[i] >> 16 & 0xFF);
                    final int n5 = ByteCodec.decode(this.boxItems[i] >> 8 & 0xFF);
                    if (n4 == b2 && n5 == b3) {
                        System.out.println("return");
                        return;
                    }
                }
            }
        }
        for (int j = 0; j < this.recentCount; ++j) {
            if (n == this.recentIds[j]) {
                return;
            }
        }
        final FacingSprite facingSprite;
        (facingSprite = new FacingSprite(s, n, b, b2, b3, b4, b5,
                true)).portraitId = faceIcon;
        Actor.register(facingSprite);
        System.gc();
    }

    /**
     * Records monster zone b with value b2 and flags a spawn. Item 101 equipped by member id 0
     * suppresses both.
     */
    final void addMonsterZone(final byte b, final byte b2) {
        if (this.hasEquipped((byte) 0, (byte) 101)) {
            this.spawnPending = false;
            return;
        }
        this.spawnPending = true;
        this.monsterZones[b] = b2;
        System.out.print("\u6dfb\u52a0\u5730\u96f7\u602a\u7269  " + this.monsterZones[b]);
    }

    /**
     * Shows speech s for actor n in a scrolling text box, with the portrait and a name box on the
     * side b selects (0 puts the portrait on the left and the name on the right). Key 16 closes
     * the box only when the text has reached its end. The name box width comes from a fixed
     * three-character sample plus 32 pixels.
     */
    final void showSpeech(final int n, final String s, final byte b) {
        final Actor actor;
        if ((actor = Actor.getById(n)) != null) {
            final ScrollTextView scrollTextView;
            (scrollTextView = new ScrollTextView(this.host))
                    .setListener(this);
            scrollTextView.layoutText(s, 2);
            scrollTextView.setPosition(0, this.screenHeight
                    - scrollTextView.getHeight());
            Image image = null;
            if (actor.portraitId != -1) {
                image = actor.getImage();
            }
            this.host.pushWidget(scrollTextView);
            boolean running = true;
            while (running) {
                Actor.updateAll();
                this.paint(this.graphics);
                final int pollKey;
                if ((pollKey = this.host.pollKey()) == 16
                        && scrollTextView.isAtEnd()) {
                    this.host.dismiss();
                    running = false;
                } else {
                    if (image != null) {
                        this.graphics.drawImage(image, (b == 0) ? 0
                                : (this.screenWidth - image.getWidth()),
                                scrollTextView.getY(), 36);
                    }
                    if (b == 0) {
                        Widget.drawFrameAlt(
                                this.screenWidth
                                        - GameCanvas.textWidth("\u4e00\u4e8c\u4e09") - 32,
                                this.screenHeight
                                        - scrollTextView.getHeight()
                                        - GameCanvas.fontHeight - 1,
                                GameCanvas.textWidth("\u4e00\u4e8c\u4e09") + 32,
                                GameCanvas.fontHeight + 1,
                                this.graphics);
                        GameCanvas.drawText(actor.name, this.screenWidth - 32,
                                scrollTextView.getY(), 16777215,
                                0, 33, this.graphics);
                    } else {
                        Widget.drawFrameAlt(
                                0,
                                this.screenHeight
                                        - scrollTextView.getHeight()
                                        - GameCanvas.fontHeight - 1,
                                GameCanvas.textWidth("\u4e00\u4e8c\u4e09") + 32,
                                GameCanvas.fontHeight + 1, this.graphics);
                        GameCanvas.drawText(actor.name, 32,
                                scrollTextView.getY(), 16777215,
                                0, 33, this.graphics);
                    }
                    scrollTextView.onKey(pollKey);
                }
                this.host.flushFrame();
                sleepMs(20L);
            }
        }
        sleepMs(80L);
        this.hideMenu();
    }

    /**
     * Resets and forgets the NPC the hero is interacting with, then clears the menu.
     */
    final void clearSelection() {
        if (this.players[0].target != null) {
            ((FacingSprite) this.players[0].target)
                    .resetState();
            this.players[0].target = null;
        }
        this.hideMenu();
    }

    /**
     * The first queued item of a shop is preceded by items 100 and 101, which are therefore always
     * on sale.
     */
    final void queueShopItem(final byte b) {
        if (this.pendingShop == null) {
            (this.pendingShop = new Vector()).addElement(new Byte(
                    (byte) 100));
            this.pendingShop.addElement(new Byte((byte) 101));
        }
        this.pendingShop.addElement(new Byte(b));
    }

    /**
     * Opens the shop: the queued ids are for sale, owned items of every kind but 4 can be sold,
     * and an empty list is passed as null. The queue is consumed, so each shop must queue its
     * items again.
     */
    final void openShop() {
        ItemData[] array = new ItemData[this.pendingShop.size()];
        for (int i = 0; i < this.pendingShop.size(); ++i) {
            array[i] = ItemData.get(((Byte) this.pendingShop
                    .elementAt(i)).byteValue());
        }
        final Vector collectItems;
        ItemData[] array2 = new ItemData[(collectItems = this.collectItems(null, (byte) 123)).size()];
        collectItems.copyInto(array2);
        if (array.length == 0) {
            array = null;
        }
        if (array2.length == 0) {
            array2 = null;
        }
        this.shopPanel = new ShopPanel(this, this.host);
        this.shopPanel.setItems(array, array2);
        this.shopPanel.setSoftKeys((byte) 0, (byte) 1);
        this.shopPanel.setListener(this);
        this.host.pushWidget(this.shopPanel);
        this.pendingShop.removeAllElements();
        this.pendingShop = null;
    }

    final void setFlagValue(final byte b, final byte b2) {
        this.flags[b] = b2;
    }

    /**
     * Adds member spriteId to the party. Id 0 is inserted at the front, shifting the others right;
     * other ids are appended. The source is tried in order: a removed member kept in tempRoles,
     * the member's record in the loaded slot, then a fresh level-1 member from "/r<id>.dat" named
     * by id 0-3. The party must hold fewer than 4 members.
     */
    final void loadRole(final String s, final byte spriteId) {
        try {
            byte slot;
            if (spriteId == 0) {
                slot = 0;
                for (int i = this.memberCount; i > 0; --i) {
                    this.players[i] = this.players[i - 1];
                    this.memberIds[i] = this.memberIds[i - 1];
                }
            } else {
                slot = this.memberCount;
            }
            final DataInputStream dataInputStream = this.readSlotStream(spriteId);
            if (this.tempRoles != null
                    && this.tempRoles.containsKey(new Byte(spriteId))) {
                System.out.println("get role from tmpRole!");
                this.players[slot] = (PartyMember) this.tempRoles
                        .remove(new Byte(spriteId));
            } else if (dataInputStream == null) {
                System.out.println("get role from role.s!");
                final String[] names = { "\u7384\u5b95", "\u6e38\u9f99\u7edd",
                        "\u82b1\u5029", "\u90aa\u4eba\u738b" };
                this.players[slot] = new PartyMember(spriteId, names[spriteId], spriteId,
                        this.readRoleBytes(spriteId, 1),
                        false);
            } else {
                System.out.println("get role from rms!");
                this.players[slot] = new PartyMember(dataInputStream,
                        false);
            }
            this.players[slot].portraitId = this.players[slot].graphicId;
            this.memberIds[slot] = spriteId;
            ++this.memberCount;
            // An empty message skips the join dialog.
            if (s == "") {
                return;
            }
            this.showDialog(s, (byte) 0, (byte) -1, true, true,
                    true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes the hp of party member id b by n (negative damages); unknown ids are ignored.
     */
    final void addStat(final byte b, final short n) {
        Actor member = null;
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.memberIds[i] == b) {
                member = this.players[i];
            }
        }
        final int amount = n + 0;
        if (member != null) {
            member.changeHp(amount);
        }
    }

    /**
     * Changes the mp of party member id b by n; unknown ids are ignored.
     */
    final void setStat(final byte b, final short n) {
        Actor member = null;
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.memberIds[i] == b) {
                member = this.players[i];
            }
        }
        final int amount = n + 0;
        if (member != null) {
            member.changeMp(amount);
        }
    }

    /**
     * Field mp restore for players[activeIndex]: shows "+amount" floating up over the hero for 16
     * frames, then reopens the bag.
     */
    private void showDamageNumber(final int n) {
        final Actor member = this.players[this.activeIndex];
        this.host.clearScreen();
        final int restored = member.changeMp(n);
        final Actor hero = this.players[0];
        int frame = 0;
        boolean running = true;
        while (running) {
            Actor.updateAll();
            this.paint(this.graphics);
            if (frame >= 16) {
                running = false;
            } else {
                final int textX = hero.pixelX + 8 - this.offsetX;
                final int textY = hero.pixelY + 8 - this.offsetY;
                ++frame;
                this.graphics.setClip(0, 0, this.screenWidth,
                        this.viewHeight());
                GameCanvas.drawText("+" + restored, textX, textY - frame, 16777215,
                        52224, 33, this.graphics);
            }
            this.host.flushFrame();
            sleepMs(17L);
        }
        if (this.menuScreen != null) {
            this.host.pushWidget(this.menuScreen);
            this.menuScreen.showMainMenu();
            this.menuScreen.showBag();
        }
    }

    /**
     * Defeat: plays the defeat track, then types a message a character every 80 ms over horizontal
     * black lines that spread 10 pixels per frame. The first key 32 or 16 completes the text; the
     * next leaves. It then offers a paid revival that wins the battle, and otherwise asks the
     * player to reload and switches to scene 1.
     */
    final void showDefeatScreen() {
        this.warWon = true;
        Actor.locked = false;
        this.waitFrame(1000L);
        playTrack("/11.mid", (byte) 1);
        this.showDialog("\u6218\u6597\u5931\u8d25", (byte) 0, (byte) -1, true,
                true, true);
        this.paint(this.graphics);
        final String[] array = { "\u89d2\u8272\u5168\u90e8\u9635\u4ea1\uff0c\u6e38\u620f\u7ed3\u675f\u3002 " };
        final Random random = new Random();
        final int abs = Math.abs(random.nextInt() % array.length);
        final Vector wrapped;
        GameCanvas.wrapText(wrapped = new Vector(), array[abs],
                this.screenWidth - 8);
        final String[] lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        this.host.setSoftKeys((byte) 0, (byte) -1);
        int line = 0;
        int chars = 0;
        // Centres the text block: four font heights plus 24 pixels per extra line.
        final int top = (this.viewHeight() - ((GameCanvas.fontHeight << 2) + 24 * (lines.length - 1)) >> 1)
                + GameCanvas.fontHeight;
        this.host.clearKeys();
        int curtain = 0;
        final int lastLine = lines.length - 1;
        while (true) {
            int y = top;
            this.graphics.setColor(0);
            for (int j = 0; j < curtain; j += 2) {
                this.graphics.drawLine(0, j, this.screenWidth, j);
            }
            if (curtain <= this.viewHeight() + 10) {
                curtain += 10;
            }
            this.graphics.setColor(16777215);
            for (int k = 0; k <= line; k++) {
                if (k == line) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y, this.screenWidth,
                            GameCanvas.fontHeight);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(
                            lines[k].substring(0, chars),
                            this.screenWidth - GameCanvas.font.stringWidth(lines[k]) >> 1,
                            y, 20);
                } else {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, y, this.screenWidth,
                            GameCanvas.fontHeight);
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(
                            lines[k],
                            this.screenWidth - GameCanvas.font.stringWidth(lines[k]) >> 1,
                            y, 20);
                }
                y += 24;
            }
            final int pollKey;
            if ((pollKey = this.host.pollKey()) != 32 && pollKey != 16) {
                if (line < lastLine) {
                    ++chars;
                    if (chars >= lines[line].length()) {
                        ++line;
                        chars = 0;
                    }
                } else if (chars < lines[line].length()) {
                    ++chars;
                }
                this.host.flushFrame();
                sleepMs(80L);
                continue;
            }
            if (line >= lastLine) {
                break;
            }
            line = lastLine;
            chars = lines[line].length();
            this.host.clearKeys();
        }
        this.host.clearScreen();
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, curtain);
        int count = 1;
        if (this.smsPrice == 2) {
            count = 2;
        }
        final int messages = count / this.smsPrice;
        if (this.promptPopup(
                6,
                "\u8fd8\u6709\u5e0c\u671b\uff0c\u53d1\u9001"
                        + messages
                        + "\u6761\u77ed\u4fe1("
                        + this.smsPrice
                        + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                        + "\uff0c\u60a8\u5c06\u6b7b\u4ea1\u590d\u6d3b\uff0c\u4e14\u9a6c\u4e0a\u83b7\u5f97\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c\u662f\u5426\u53d1\u9001\uff1f"
                        + this.serviceHotline, (byte) 0, (byte) 1, false,
                ItemMenu.menuWidth, ItemMenu.menuHeight) == 0
                && new StartupConfig((GameMIDlet) this.host.getMidlet()).configure(
                        (byte) 25, (byte) messages) == 0) {
            this.warWon = false;
            this.showDialog(
                    "\u53d1\u9001\u6210\u529f\uff0c\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff0c\u5e76\u83b7\u5f97\u4e86\u8be5\u573a\u6218\u6597\u7684\u80dc\u5229\uff01",
                    (byte) 0, (byte) 1, true, true, false);
            this.onBattleWon();
            return;
        }
        this.showDialog("\u8bf7\u91cd\u65b0\u8bfb\u53d6\u8fdb\u5ea6", (byte) 0,
                (byte) -1, true, true, false);
        this.midlet.showScene((byte) 1);
    }

    /**
     * Victory: members not dead play the celebration pose (playDeathAnim), and dead ones return
     * with 1 hp. Once none remain in state 70 it reports experience and drops, applies level-ups
     * with learned skills, clears skills and restores the field. Each member gets expPool *
     * (tier+1) / memberCount: 90 with tier 1 and three members gives 60.
     */
    final void onBattleWon() {
        playTrack("/10.mid", (byte) 1);
        if (this.activeActor != null) {
            this.activeActor.stopAction();
            this.activeActor = null;
        }
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.players[i].state != 60) {
                this.players[i].playDeathAnim();
            } else {
                this.players[i].hp++;
                this.players[i].state = 0;
            }
        }
        while (true) {
            boolean celebrating = false;
            for (int j = 0; j < this.memberCount; ++j) {
                if (this.players[j].state == 70) {
                    celebrating = true;
                    break;
                }
            }
            if (!celebrating) {
                this.showDialog("\u6218\u6597\u80dc\u5229", (byte) 0, (byte) -1,
                        true, true, true);
                // Shares are computed once and apply to every member, including those just
                // revived.
                final int gained = this.expPool * (GameScreen.profile[5] + 1) / this.memberCount;
                String string = "\u6240\u6709\u89d2\u8272\u83b7\u5f97\u7ecf\u9a8c#r"
                        + gained + "#\u70b9";
                final String drops;
                if ((drops = this.pickRewards()) != null) {
                    string = string + "\n" + drops;
                }
                this.promptPopup(5, string, (byte) 0, (byte) -1, true,
                        ItemMenu.menuWidth, ItemMenu.menuHeight);
                for (int k = 0; k < this.memberCount; ++k) {
                    this.players[k].exp += gained;
                    if (this.applyLevelUps(this.players[k], true)) {
                        String string2 = this.players[k].name
                                + "\u7684\u7b49\u7ea7\u5347\u5230\u4e86#r"
                                + this.players[k].level + "\u7ea7#";
                        if (this.levelUpText != null) {
                            string2 = string2 + "\n" + this.levelUpText;
                            this.levelUpText = null;
                        }
                        this.showDialog(string2, (byte) 0, (byte) -1, true,
                                true, true);
                    }
                }
                SkillData.clearSkills();
                this.restartBattle();
                // Offers the level-cap unlock when the hero reaches 14, or another member reaches
                // 15, while flag 77 is unset.
                if (this.flags[77] == 0
                        && (this.players[0].level >= 14 || this.players[1] != null && this.players[1].level >= 15
                                || this.players[2] != null && this.players[2].level >= 15
                                || this.players[3] != null && this.players[3].level >= 15)) {
                    final int total = 2 / this.smsPrice;
                    final int remaining = Counter.take(30, total);
                    final int sent = total - remaining;
                    if (this.promptPopup(
                            5,
                            "\u4eba\u7269\u5230\u4e8615\u7ea7\u540e\u4e0d\u80fd\u518d\u5347\u7ea7\uff0c\u53d1\u9001"
                                    + remaining
                                    + "\u6761\u77ed\u4fe1("
                                    + this.smsPrice
                                    + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)"
                                    + "\u4eba\u7269\u7b49\u7ea7\u5c06\u4e0d\u53d7\u9650\u5236\uff0c\u5c3d\u60c5\u4eab\u53d7\u5347\u7ea7\u5feb\u611f\u53bb\u5427\uff01\u662f\u5426\u53d1\u9001\uff1f"
                                    + this.serviceHotline, (byte) 0,
                            (byte) 1, true, ItemMenu.menuWidth,
                            ItemMenu.menuHeight) == 0) {
                        int done = 0;
                        while (done < remaining) {
                            if (new StartupConfig((GameMIDlet) this.host.getMidlet()).configure((byte) 30,
                                    (byte) 1) == 0) {
                                if (++done == remaining) {
                                    this.flags[77] = 1;
                                    this.showDialog(
                                            "\u53d1\u9001\u6210\u529f\uff0c\u4eba\u7269\u6700\u9ad8\u7b49\u7ea7\u5c06\u4e0d\u53d7\u9650\u5236\uff01\u6ce8\u610f\u8981\u5b58\u6863\uff01\uff01\uff01",
                                            (byte) 0, (byte) 1, true, true,
                                            false);
                                    Counter.put(30, 0);
                                    continue;
                                }
                                Counter.put(30, sent + done);
                                if (this.showDialog(
                                        "\u8fd8\u9700\u53d1\u9001"
                                                + (remaining - done)
                                                + "\u6761\u77ed\u4fe1("
                                                + this.smsPrice
                                                + "\u5143/\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                        (byte) 0, (byte) 1, true,
                                        true, false) != 0) {
                                    return;
                                }
                                continue;
                            }
                            if (this.showDialog(
                                    "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u518d\u8bd5\u8bd5\uff1f",
                                    (byte) 0, (byte) 1, true, true,
                                    false) != 0) {
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            this.paint(this.graphics);
            this.host.flushFrame();
            sleepMs(33L);
            Actor.updateAll();
        }
    }

    /**
     * true resumes map drawing (pauseState 0), false stops it (2). Resuming from a stopped state
     * plays the reveal fade.
     */
    final void setPauseState(final boolean b) {
        final byte previous = this.pauseState;
        this.pauseState = (byte) (b ? 0 : 2);
        if (previous != 0 && this.pauseState == 0) {
            this.runOutro(this.graphics, false);
        }
    }

    /**
     * Draws one frame, then blocks for n milliseconds.
     */
    final void waitFrame(final long n) {
        try {
            Actor.updateAll();
            this.paint(this.graphics);
            this.host.flushFrame();
            Thread.sleep(n);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows face sprite "f<b>" on actor n, loading the "faces" sheet only when that sprite is not
     * cached. The actor must exist.
     */
    static void setFace(final byte n, final byte b) {
        final Actor byId = Actor.getById(n);
        Sprite sprite;
        if ((sprite = Sprite.getSprite("f" + b, false)) == null) {
            Sprite.loadSprite("faces", null, false);
            sprite = Sprite.getSprite("f" + b, false);
        }
        byId.setEffect(sprite);
    }

    /**
     * Turns actor b to direction n when it exists.
     */
    static void setFaceLevel(final byte b, final byte n) {
        final Actor byId;
        if ((byId = Actor.getById(b)) != null) {
            byId.setDirection(n);
        }
    }

    /**
     * Walks actor b up to b4 cells in a straight line in direction b3 (0 up, 1 down, 2 left, 3
     * right) at a temporary speed, restoring the old speed afterwards. Blocked cells are not
     * checked.
     */
    final void walkTo(final byte b, final boolean b2,
            final byte b3, final byte b4, final byte moveSpeed) {
        final Actor byId = Actor.getById(b);
        final Vector routeSteps = new Vector();
        byte b5 = (byte) byId.x;
        byte b6 = (byte) byId.z;
        switch (b3) {
        case 0: {
            for (int i = 0; i < b4; ++i) {
                routeSteps.addElement(new byte[] { b5, --b6 });
            }
            break;
        }
        case 1: {
            for (int j = 0; j < b4; ++j) {
                routeSteps.addElement(new byte[] { b5, ++b6 });
            }
            break;
        }
        case 2: {
            for (int k = 0; k < b4; ++k) {
                routeSteps.addElement(new byte[] { --b5, b6 });
            }
            break;
        }
        case 3: {
            for (int l = 0; l < b4; ++l) {
                routeSteps.addElement(new byte[] { ++b5, b6 });
            }
            break;
        }
        default:
            break;
        }
        final int moveSpeed2 = byId.moveSpeed;
        byId.moveSpeed = moveSpeed;
        this.walkAlong(null, byId, b5, b6, routeSteps, b2);
        byId.moveSpeed = moveSpeed2;
    }

    /**
     * Walks actor b along GameMap.findPath to (b3, b4) at a temporary speed, blocking until it
     * arrives.
     */
    final void teleportTo(final byte b,
            final boolean b2, final byte b3, final byte b4, final byte moveSpeed) {
        final Actor byId = Actor.getById(b);
        System.out.println(
                "startIn: " + byId.x + "," + byId.z);
        System.out.println("moveRoleTo: " + b3 + "," + b4);
        final Vector path = this.stage.findPath(byId.x, byId.z, b3, b4);
        final int moveSpeed2 = byId.moveSpeed;
        byId.moveSpeed = moveSpeed;
        byId.moveTo = 0;
        this.walkAlong(null, byId, b3, b4, path, b2);
        byId.moveSpeed = moveSpeed2;
        System.out.println("now in: " + byId.x + "," + byId.z);
    }

    static void removeActor(
            final byte b) {
        Actor.removeById(b);
    }

    /**
     * Enters battle warId. The first call only records the id; onKey calls again after painting.
     * The second call saves the hero's cell, fades out and frees the field. It loads the war
     * record's map and music, places the party on slots 3-5 and up to three enemies from "/m.dat"
     * on slots 0-2, gathers experience and drops, loads HUD images and fades in.
     */
    final void startWar(final short warId) {
        if (!this.warPending) {
            this.warId = (byte) warId;
            this.warPending = true;
            return;
        }
        this.walkStart = 0L;
        this.walkTime = 0L;
        this.pauseStart = 0L;
        System.out.println("war id: " + warId);
        this.mapReady = false;
        this.savedX = (byte) this.players[0].x;
        this.savedY = (byte) this.players[0].z;
        this.savedDir = (byte) this.players[0].currentDir;
        this.host.resetSoftKeys();
        this.runIntro(this.graphics);
        this.warPending = false;
        this.inBattle = true;
        this.droppedItems = new Vector();
        this.stage.release();
        Actor.disposeAll();
        Sprite.clearCache();
        this.stage = null;
        sleepMs(80L);
        System.gc();
        final byte[] warRecord = this.readWarRecord((int) this.warId);
        System.gc();
        sleepMs(100L);
        final byte[][] battleSlots = { { 2, 8 }, { 4, 5 }, { 4, 11 },
                { 12, 8 }, { 10, 5 }, { 10, 11 } };
        final byte[][] battleSlots2 = { { 1, 6 }, { 2, 4 }, { 2, 8 },
                { 9, 6 }, { 8, 4 }, { 8, 8 } };
        // Screens wider than 208 use the wider grid layout.
        if (this.screenWidth > 208) {
            this.battleSlots = battleSlots;
        } else {
            this.battleSlots = battleSlots2;
        }
        // Actor.locked is set for the whole battle and cleared when it ends.
        Actor.locked = true;
        this.stage = new GameMap(warRecord[1], this);
        this.offsetX = 0;
        this.offsetY = 0;
        Actor.initLevel(this.stage);
        System.out.println("here1");
        playTrack("/" + warRecord[2] + ".mid", (byte) -1);
        System.gc();
        sleepMs(100L);
        System.out.println("here2");
        this.enemyCount = warRecord[3];
        this.canEscape = (warRecord[4] == 1);
        // Party positions are slots 3, 4 and 5 in join order.
        final byte[] positions = this.memberCount == 0 ? new byte[] { 3 }
                : this.memberCount == 1 ? new byte[] { 3, 4 } : new byte[] { 3, 4, 5 };
        final ByteCodec skillFile = SkillData.openSkillFile();
        System.out.println("here3");
        this.allyCount = this.memberCount;
        for (int i = 0; i < this.allyCount; ++i) {
            this.players[i].loadAnimSet();
            final byte slot = positions[i];
            this.players[i].x = this.battleSlots[slot][0];
            this.players[i].z = this.battleSlots[slot][1];
            this.players[i].updatePixelPos();
            this.players[i].updateIdleAnim();
            this.players[i].nextInCell = null;
            Actor.register(this.players[i]);
            // Battle 45 starts every member with a full turn gauge (2001).
            if (warId == 45) {
                this.players[i].turnGauge = 2001;
            }
            this.players[i].actionGauge = 500;
            SkillData.loadSkills(this.players[i], skillFile);
            this.players[i].updateDisplayStats();
            System.gc();
            sleepMs(2L);
        }
        System.out.println("here4");
        try {
            UnitTemplate.unitFile = new ByteCodec("/m.dat");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int j = 0; j < 3; ++j) {
            int unitId;
            if ((unitId = warRecord[j + 5]) != 0) {
                final String[] lookup = UnitTemplate.unitFile
                        .readFields(String.valueOf(unitId));
                // Duplicate enemy types get the next free id, so each registered actor keeps a
                // unique id.
                while (Actor.getById(unitId) != null) {
                    ++unitId;
                }
                final UnitTemplate unitTemplate;
                (unitTemplate = new UnitTemplate((byte) unitId,
                        lookup, this.battleSlots[j][0], this.battleSlots[j][1], false)).loadAnimSet();
                unitTemplate.updatePixelPos();
                unitTemplate.updateIdleAnim();
                Actor.register(unitTemplate);
                unitTemplate.actionGauge = 500;
                // Enemies start with gauges of 500, 468 and 436, so the first slot acts first.
                unitTemplate.actionGauge -= j << 5;
                SkillData.loadSkills(unitTemplate, skillFile);
                this.expPool += unitTemplate.exp;
                this.addDroppedItems(unitTemplate.dropItemIds);
                unitTemplate.dropItemIds = null;
                System.gc();
                sleepMs(2L);
            }
        }
        UnitTemplate.unitFile = null;
        System.out.println("here5");
        this.num3Image = GameCanvas.loadImage("/num3.png");
        this.num4Image = GameCanvas.loadImage("/num4.png");
        this.missImage = GameCanvas.loadImage("/miss.png");
        Sprite.loadSprite("spbar", null, false);
        this.barLeft = Sprite.getSprite("spbarleft", false).toImage();
        this.barRight = Sprite.getSprite("spbarright", false).toImage();
        this.barMid = Sprite.getSprite("spbarmid", false).toImage();
        this.barYellow = Sprite.getSprite("spbaryellow", false).toImage();
        this.iconImages = new Image[5];
        for (int l = 0; l <= 3; ++l) {
            this.iconImages[l] = Sprite.getSprite("icon" + l, false).toImage();
        }
        this.iconImages[4] = Sprite.getSprite("icon4", false).toImage();
        // The sheet's caches are dropped once its images are extracted.
        Sprite.pixelCache.remove("spbar");
        Sprite.imageCache.remove("spbar");
        Sprite.loadSprite("warinfo", null, false);
        this.hpIcon = Sprite.getSprite("warinfohp", false).toImage();
        this.mpIcon = Sprite.getSprite("warinfomp", false).toImage();
        this.htIcon = Sprite.getSprite("warinfoht", false).toImage();
        this.groove = Widget.grooveImage;
        this.leftEdge = Widget.leftEdgeImage;
        this.rightEdge = Widget.rightEdgeImage;
        this.midBar = Sprite.getSprite("warinfomid", false).toImage();
        this.warFaces = new Image[4];
        for (int n4 = 0; n4 <= 3; ++n4) {
            this.warFaces[n4] = Sprite.getSprite("warface" + n4, false).toImage();
        }
        // Stretches the middle pieces to fill the screen width between the end caps.
        this.midBar = tileImage(this.midBar, this.screenWidth
                - this.leftEdge.getWidth() - this.rightEdge.getWidth(), this.midBar
                        .getHeight());
        this.barMid = tileImage(this.barMid, this.screenWidth
                - this.barLeft.getWidth() - this.barRight.getWidth(),
                this.barMid.getHeight());
        Sprite.pixelCache.remove("warinfo");
        Sprite.imageCache.remove("warinfo");
        Sprite.loadSprite("cursor", null, false);
        this.cursorSprite = Sprite.getSprite("cursor", false);
        this.runOutro(this.graphics, false);
    }

    /**
     * Appends drop ids up to the first 0, which ends the list.
     */
    private void addDroppedItems(final byte[] array) {
        for (int i = 0; i < array.length && array[i] != 0; ++i) {
            this.droppedItems.addElement(new Byte(array[i]));
        }
    }

    /**
     * Rolls each distinct dropped id once: the chance in percent is dropRate * copies, doubled by
     * flag 80, and at most one unit is awarded. dropRate 10 with two copies and flag 80 gives 40%.
     * Returns the reward text, or null when nothing dropped.
     */
    private String pickRewards() {
        String s = null;
        final byte[] array = new byte[128];
        for (int i = 0; i < this.droppedItems.size(); ++i) {
            array[((Byte) this.droppedItems.elementAt(i)).byteValue()]++;
        }
        for (int j = 0; j < array.length; ++j) {
            if (array[j] != 0) {
                final ItemData value = ItemData.get((byte) j);
                final int roll = Math.abs(Actor.random.nextInt() % 100);
                final int factor = (this.flags[80] == 1) ? 2 : 1;
                if (roll < value.dropRate * array[j] * factor) {
                    this.addItem((byte) j, 1);
                    if (s == null) {
                        s = "\u83b7\u5f97#r" + value.name + "1\u4e2a#";
                    } else {
                        s = s + "\n\u83b7\u5f97#r" + value.name + "1\u4e2a#";
                    }
                }
            }
        }
        return s;
    }

    /**
     * Runnable entry point with no work; all loops run on the caller's thread.
     */
    @Override
    public void run() {
    }

    /**
     * Definition of the item in slot n2 (0-2) of member id n.
     */
    final ItemData getEquipped(final int n,
            final int n2) {
        return ItemData.get(this.equipSlots[n * 3 + n2]);
    }

    /**
     * Adds b2 of item b, or removes -b2 clamped at zero when b2 is negative.
     */
    final void adjustGold(final byte b, final byte b2) {
        if (b2 < 0) {
            this.removeItem(b, -b2);
            return;
        }
        this.addItem(b, b2);
    }

    /**
     * Adds n gold; -999 instead halves the total, dropping to 0 when half is below 2: 7 becomes 3,
     * 3 becomes 0. The total never goes below 0.
     */
    final void addGold(final int n) {
        if (n == -999) {
            this.itemCounts[0] = (this.itemCounts[0] >> 1 < 2) ? 0 : (this.itemCounts[0] >> 1);
        } else {
            this.itemCounts[0] += n;
        }
        if (this.itemCounts[0] < 0) {
            this.itemCounts[0] = 0;
        }
    }

    /**
     * Names the stage; while drawing is active, plays the reveal with the name banner.
     */
    final void setStageName(final String name) {
        this.stage.name = name;
        if (this.pauseState == 0) {
            this.runOutro(this.graphics, true);
        }
    }

    /**
     * Renames actor b when it exists.
     */
    static void setRoleName(final byte b, final String name) {
        final Actor byId;
        if ((byId = Actor.getById(b)) != null) {
            byId.name = name;
        }
    }

    /**
     * Removes member id b: keeps the object in tempRoles without animations, compacts players and
     * memberIds so the party stays packed from index 0, and reports the departure.
     */
    final void removeRole(final byte b) {
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.memberIds[i] == b) {
                this.players[i].animations = null;
                this.players[i].currentAnim = null;
                if (this.tempRoles == null) {
                    this.tempRoles = new Hashtable();
                }
                this.tempRoles.put(new Byte(b),
                        this.players[i]);
                final String name = this.players[i].name;
                this.players[i] = null;
                this.memberIds[i] = -127;
                --this.memberCount;
                int dest = i;
                for (int src = i + 1; src < this.memberCount + 1
                        && this.players[src] != null; ++src) {
                    this.players[dest] = this.players[src];
                    this.memberIds[dest] = this.memberIds[src];
                    this.players[src] = null;
                    this.memberIds[src] = -127;
                    ++dest;
                }
                this.showDialog(name + "\u79bb\u5f00\u4e86\u961f\u4f0d!", (byte) 0,
                        (byte) -1, true, true, true);
            }
        }
    }

    /**
     * Builds a menu from s2 split at '#', giving each option the code b2+1+j, and stores the
     * chosen code in flags[b]. "A#B#C" with b2 0 gives codes 1, 2 and 3. Every option shows s as
     * its hint.
     */
    final void openChoice(final byte b, final byte b2, final String s,
            final String s2) {
        int n = 1;
        final Vector vector = new Vector();
        int n2 = 0;
        for (int i = 0; i < s2.length(); ++i) {
            if (s2.charAt(i) == '#') {
                ++n;
                vector.addElement(s2.substring(n2, i));
                n2 = i + 1;
            }
        }
        if (n == 1) {
            vector.addElement(s2);
        } else {
            vector.addElement(s2.substring(n2, s2.length()));
        }
        final String[] array = new String[n];
        final byte[] array2 = new byte[n];
        for (int j = 0; j < n; ++j) {
            array[j] = (String) vector.elementAt(j);
            array2[j] = (byte) (b2 + 1 + j);
        }
        final ItemMenu menu;
        (menu = new ItemMenu(this.screenWidth, n,
                null, array, null, array2,
                this.host)).setSoftKeys((byte) 0, (byte) -1);
        menu.setPosition(ItemMenu.originX, ItemMenu.originY);
        menu.setSize(ItemMenu.menuWidth, menu.getHeight());
        final String[] array3 = new String[array2.length];
        for (int k = 0; k < array2.length; ++k) {
            array3[k] = s;
        }
        this.flags[b] = ItemMenu.selectItemWithHint(true, menu, array3, this.host);
        System.out.println(b + " --> " + this.flags[b]);
    }

    /**
     * Sets flags[b] to b2+2 when the gold total reaches n, otherwise to b2+1.
     */
    final void setRank(final short n, final byte b,
            final byte b2) {
        if (this.itemCounts[0] >= n) {
            this.flags[b] = (byte) (b2 + 2);
            return;
        }
        this.flags[b] = (byte) (b2 + 1);
    }

    /**
     * Script-driven end of a battle: shows a message and restores the field.
     */
    final void endWar() {
        this.showDialog("\u6218\u6597\u7ed3\u675f", (byte) 0, (byte) -1, true, true,
                true);
        System.out.println("end war: " + this.lastEvent);
        this.restartBattle();
    }

    /**
     * b3 of 1 teaches skill b2 to member id b, -1 removes it, and any other value does nothing.
     */
    final void setActorMode(final byte b, final byte b2, final byte b3) {
        Actor actor = null;
        for (int i = 0; i < this.memberCount; ++i) {
            if (this.players[i].id == b) {
                actor = this.players[i];
                break;
            }
        }
        if (actor == null) {
            return;
        }
        if (b3 == 1) {
            actor.addSkill(b2);
            return;
        }
        if (b3 == -1) {
            actor.removeSkill(b2);
        }
    }

    /**
     * Sets flags[b] to a random value from 1 to b2; b2 must be positive.
     */
    final void randomFlag(final byte b, final byte b2) {
        final Random random = new Random();
        final int n = Math.abs(random.nextInt() % b2) + 1;
        this.flags[b] = (byte) n;
    }

    /**
     * Opens the save menu when the game resumes.
     */
    public final void onResume() {
        this.handleAction((byte) 4);
    }

    public final void showSlowText(final String s) {
        this.host.showText(s, 40L);
    }

    /**
     * Stops map drawing and switches the host to scene 1.
     */
    public final void exitToTitle() {
        this.setPauseState(false);
        this.host.setScene((byte) 1);
    }

    /**
     * Raises member b by b2 levels without checking the cap. Each level applies its stat record
     * and teaches its skill without loading that skill's data.
     */
    public final void loadEvents(final byte b,
            final byte b2) {
        final PartyMember member;
        if ((member = this.findMember(b)) != null) {
            for (int i = 0; i < b2; ++i) {
                member.exp = (short) member.nextLevelExp();
                member.level++;
                final byte[] roleBytes = this.readRoleBytes(b, member.level);
                member.applyStatBonus(roleBytes);
                final byte skillId;
                if ((skillId = roleBytes[roleBytes.length - 1]) != 0) {
                    member.addSkill(skillId);
                }
            }
        }
    }

    /**
     * Queues a route for actor b without blocking. It turns the findPath steps into directions in
     * moveQueue, sets interrupted, and adds the actor to pendingActors. flushActors waits for all
     * queued actors together.
     */
    final void startRoute(final byte b, final byte b2,
            final byte b3, final byte routeMode, final byte moveSpeed) {
        final Actor byId;
        if ((byId = Actor.getById(b)) == null) {
            return;
        }
        final Vector path;
        final int size = (path = this.stage.findPath(byId.x,
                byId.z, b2, b3)).size();
        int gridX = byId.x;
        int gridY = byId.z;
        byId.interrupted = true;
        byId.moveSpeed = moveSpeed;
        byId.savedDirection = routeMode;
        for (int i = 0; i < size; ++i) {
            final byte[] array;
            if ((array = (byte[]) path.elementAt(i))[0] != gridX
                    || array[1] != gridY) {
                final int direction = directionOf((int) (byte) gridX,
                        (int) (byte) gridY, (int) array[0], (int) array[1]);
                byId.moveQueue.enqueue(new Byte((byte) direction));
                gridX = array[0];
                gridY = array[1];
            }
        }
        if (this.pendingActors == null) {
            this.pendingActors = new Vector();
        }
        this.pendingActors.addElement(byId);
    }

    /**
     * Waits until every queued actor has cleared interrupted, drawing frames meanwhile. It then
     * restores their speed to the global setting and empties the queue. busy is true during the
     * wait.
     */
    final void flushActors() {
        this.busy = true;
        while (true) {
            boolean finished;
            if (this.pendingActors != null) {
                finished = true;
                for (int i = 0; i < this.pendingActors.size(); ++i) {
                    if (((Actor) this.pendingActors.elementAt(i)).interrupted) {
                        finished = false;
                        break;
                    }
                }
            } else {
                // With no queue there is nothing to wait for.
                this.busy = false;
                return;
            }
            if (finished) {
                for (int j = 0; j < this.pendingActors.size(); ++j) {
                    ((Actor) this.pendingActors.elementAt(j)).moveSpeed = GameScreen.profile[4];
                }
                this.pendingActors.removeAllElements();
                this.pendingActors = null;
                this.busy = false;
                return;
            }
            sleepMs(17L);
            ((Actor) this.pendingActors.elementAt(0))
                    .previewMove();
            Actor.updateAll();
            this.paint(this.graphics);
            this.host.flushFrame();
        }
    }

    static void setActorPos(final byte b, final byte gridX, final byte gridY) {
        final Actor byId;
        if ((byId = Actor.getById(b)) != null) {
            Actor.moveTo(byId, gridX, gridY);
            byId.updatePixelPos();
        }
    }

    /**
     * Reacquires graphics after a pause and resumes music only when sound is on.
     */
    public final void resume() {
        if (!this.paused) {
            return;
        }
        this.graphics = this.host.getGraphics();
        if ((GameScreen.profile[0] & 0x1) != 0x0) {
            SoundPlayer.resume();
        }
        this.paused = false;
    }

    /**
     * Pauses music once; a repeated call is ignored.
     */
    public final void pause() {
        if (this.paused) {
            return;
        }
        SoundPlayer.pause();
        this.paused = true;
    }
}
