import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved data: one named record store open at a time, its records numbered from 1. A record
 * that holds nothing reads as null.
 */
public final class PackManager {
	private static RecordStore store;

	/** Opens the store, creating it and its first n records when they do not exist yet. */
	public static void openEntry(String name, int n, Object init) {
		try {
			store = RecordStore.openRecordStore(name, true);
			// Record IDs start at 1 and grow by one per add, so this leaves records 1..n in place.
			// A new store with n of 3 gets three empty records.
			while (store.getNextRecordID() <= n) {
				store.addRecord(new byte[0], 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeEntry() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		store = null;
	}

	public static void saveEntry(byte[] data, int id) {
		try {
			// Saving past the last record first fills the gap with empty records.
			while (store.getNextRecordID() <= id) {
				store.addRecord(new byte[0], 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] readBytes(int id) {
		try {
			// getRecord gives null for a record with no data, and any error also reads as null.
			return store.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	public static DataInputStream readStream(int id) {
		byte[] data = readBytes(id);
		// A missing or empty record gives an empty stream, so the first read throws EOFException.
		return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	/** Makes the store anew with n empty records and leaves it open. */
	public static void createEntry(String name, int n) {
		try {
			// Any exception here, such as the store not existing, is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// there was none
		}
		openEntry(name, n, null);
	}

	/** Copies every record of from into a new store to, and leaves to open. */
	public static void renameEntry(String from, String to) {
		openEntry(from, 0, null);
		byte[][] records = new byte[0][];
		try {
			// IDs 1..next-1 have all been given out. A deleted one reads as null and stays empty
			// in the copy.
			records = new byte[store.getNextRecordID() - 1][];
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < records.length; i++) {
			records[i] = readBytes(i + 1);
		}
		closeEntry();
		// An existing store named to is replaced, and from is left as it was.
		createEntry(to, records.length);
		for (int i = 0; i < records.length; i++) {
			if (records[i] != null) {
				saveEntry(records[i], i + 1);
			}
		}
	}
}
