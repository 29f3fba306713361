import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Byte values as stored in saves and maps (unsigned, 0..255), and the keyed text tables /s.dat
 * and /m.dat: u2 count, then per record a UTF key, a u1 field count and that many UTF fields.
 */
public final class ByteCodec {
	private Hashtable records = new Hashtable();

	public ByteCodec(String path) throws IOException {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			// The count is an unsigned short, so a table holds at most 65535 records. A repeated
			// key replaces the earlier record.
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				String key = in.readUTF();
				String[] fields = new String[in.readUnsignedByte()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = in.readUTF();
				}
				records.put(key, fields);
			}
		} finally {
			in.close();
		}
	}

	/** The fields of the record with this key, or null. */
	public String[] readFields(String key) {
		return (String[]) records.get(key);
	}

	/**
	 * Undoes the sign of a stored byte: -1 gives 255 and -128 gives 128.
	 */
	public static int decode(int b) {
		return b & 0xFF;
	}

	/**
	 * Keeps only the low 8 bits, so 256 gives 0 and 300 gives 44.
	 */
	public static int encode(int v) {
		return v & 0xFF;
	}

	/**
	 * Values 128..255 become negative bytes, and decode turns them back.
	 */
	public static byte toByte(int v) {
		return (byte) v;
	}
}
