/*
 * Loads item records from the bundled resource /i.dat into a static table keyed by item id, then
 * hands them out by id to callers such as the shop panel. loadAll must run before get or count
 * return anything. The private constructor parses each record and appends level and class
 * requirements to the description shown to players. Equipment stats are derived on demand by
 * adding a multiple of a growth field to each base value, and matches decides whether an Actor may
 * use the item.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ItemData {
    /**
     * Display names indexed by requiredClass; the constructor appends one to the description when
     * requiredClass is not -1.
     */
    private static String[] classNames;
    /**
     * Parallel to classNames: each entry lists the Actor id digits that a requiredClass index
     * admits, checked by substring search in matches.
     */
    private static String[] allowedClasses;
    byte id;
    String name;
    String description;
    short price;
    private byte requiredClass;
    private byte requiredLevel;
    byte kind;
    byte quality;
    short growth;
    short magicGrowth;
    private short level;
    short attackGrowth;
    private short baseMagic;
    private short baseSpeed;
    private short baseLuck;
    private short baseAgility;
    short baseAttack;
    short baseDefense;
    byte dropRate;
    /**
     * Maps a Byte item id to its ItemData. Only loadAll fills it, and a later record with the same
     * id replaces the earlier one.
     */
    private static Hashtable registry;

    static {
        classNames = new String[]{"全部", "玄宕", "花倩", "游龙绝", "邪人王", "玄、游、邪", "玄、花、邪", "玄邪"};
        allowedClasses = new String[]{"0123", "0", "2", "1", "3", "013", "023", "03"};
        registry = new Hashtable();
    }

    /**
     * Fields are read in the exact order of the record layout, so reordering any read shifts every
     * later field.
     */
    private ItemData(DataInputStream stream) throws IOException {
        id = stream.readByte();
        name = stream.readUTF();
        kind = stream.readByte();
        // Reads and discards one byte so the following price read lines up with the record.
        stream.readByte();
        price = stream.readShort();
        requiredClass = stream.readByte();
        requiredLevel = stream.readByte();
        description = stream.readUTF();
        quality = stream.readByte();
        baseAttack = stream.readShort();
        baseDefense = stream.readShort();
        baseMagic = stream.readShort();
        baseSpeed = stream.readShort();
        baseLuck = stream.readShort();
        baseAgility = stream.readShort();
        magicGrowth = stream.readShort();
        attackGrowth = stream.readShort();
        growth = stream.readShort();
        level = stream.readShort();
        // The bytes on either side of dropRate are read only to advance the stream to the next
        // record.
        stream.readByte();
        dropRate = stream.readByte();
        stream.readByte();
        // Only kinds 1, 2 and 3 get the requirement text; for example, requiredLevel 10 with
        // requiredClass 2 adds the level note and then classNames[2].
        if (kind == 1 || kind == 2 || kind == 3) {
            description = new StringBuffer(String.valueOf(description)).append(" 要求:").append(requiredLevel).append("级").toString();
            if (requiredClass != -1) {
                description = new StringBuffer(String.valueOf(description)).append(" 人物:").append(classNames[requiredClass]).toString();
            }
        }
    }

    /**
     * Passes only when the member's level is at least requiredLevel and the member's spriteId
     * digit appears in the allowedClasses entry. For example, entry "013" admits spriteIds 0, 1
     * and 3.
     */
    final boolean matches(Actor member) {
        boolean ok = false;
        if (member.level >= requiredLevel) {
            String classId = new StringBuffer(String.valueOf(member.id)).toString();
            // A requiredClass of -1 admits every member, as it adds no class note to the text.
            if (requiredClass == -1 || allowedClasses[requiredClass].indexOf(classId) != -1) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Attack adds attackGrowth times 8 to the base: base 10 with growth 2 gives 26. The sum is
     * cast to short, so totals past 32767 wrap.
     */
    final short getAttack() {
        return (short) (baseAttack + (attackGrowth << 3));
    }

    /**
     * Defense, speed and agility all scale from the same growth field, by 6, 3 and 2 respectively.
     */
    final short getDefense() {
        return (short) (baseDefense + growth * 6);
    }

    final short getMagic() {
        return (short) (baseMagic + magicGrowth * 3);
    }

    final short getSpeed() {
        return (short) (baseSpeed + growth * 3);
    }

    /**
     * Luck shares attackGrowth with getAttack but at times 2: growth 2 adds 4.
     */
    final short getLuck() {
        return (short) (baseLuck + (attackGrowth << 1));
    }

    final short getAgility() {
        return (short) (baseAgility + (growth << 1));
    }

    final short getLevel() {
        return level;
    }

    final String getDescription() {
        return description;
    }

    /**
     * The count is a signed byte, so the loop reads at most 127 records. Any read failure prints
     * the trace and stops, keeping the records parsed before it.
     */
    public static void loadAll() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/i.dat"));
        try {
            byte count = stream.readByte();
            System.out.println(new StringBuffer("ItemNum:").append(count).toString());
            for (byte index = 0; index < count; index++) {
                ItemData item = new ItemData(stream);
                registry.put(new Byte(item.id), item);
            }
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns null for an id that loadAll never registered.
     */
    public static ItemData get(byte id) {
        return (ItemData) registry.get(new Byte(id));
    }

    public static int count() {
        return registry.size();
    }
}
