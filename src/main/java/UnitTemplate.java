/*
 * Unit definition built from one row of text fields. Entries 0 and 1 go to the Actor constructor,
 * 2 to 10 set the tier and stats, 11 to 13 are drop item ids and 14 to 16 are skill ids.
 */
import java.io.DataInputStream;

public final class UnitTemplate extends Actor {
	byte[] dropItemIds;
	static ByteCodec unitFile = null;

	/**
	 * Needs at least 17 fields, or it throws ArrayIndexOutOfBoundsException. Text that is not a
	 * number, or falls outside the byte or short range, throws NumberFormatException.
	 */
	public UnitTemplate(byte spriteId, String[] fields, byte state, byte col, boolean flag) {
		super(spriteId, fields[0], Byte.parseByte(fields[1]), state, col, (byte) 0, (byte) 2, false);
		tier = Byte.parseByte(fields[2]);
		// Entry 3 sets both hp and baseMaxHp, so hp starts equal to the base maximum.
		hp = Short.parseShort(fields[3]);
		baseMaxHp = Short.parseShort(fields[3]);
		mp = Short.parseShort(fields[4]);
		baseAttack = Short.parseShort(fields[5]);
		baseMagic = Short.parseShort(fields[6]);
		baseDefense = Short.parseShort(fields[7]);
		baseAgility = Short.parseShort(fields[8]);
		baseCooldown = Short.parseShort(fields[9]);
		exp = Short.parseShort(fields[10]);
		dropItemIds = new byte[3];
		dropItemIds[0] = Byte.parseByte(fields[11]);
		dropItemIds[1] = Byte.parseByte(fields[12]);
		dropItemIds[2] = Byte.parseByte(fields[13]);
		skills = new byte[3];
		skills[0] = Byte.parseByte(fields[14]);
		skills[1] = Byte.parseByte(fields[15]);
		skills[2] = Byte.parseByte(fields[16]);
	}

	@Override
	public final void readExtra(DataInputStream dis) {
	}
}
