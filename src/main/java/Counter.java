import javax.microedition.rms.RecordStore;

/**
 * Purchase progress: for each purchase id, how many of its messages have been sent. Kept in its
 * own record store, apart from the save slots.
 */
public final class Counter {
	/**
	 * Loaded on first use by counts(), with one byte per purchase id.
	 */
	private static byte[] sent;

	/** How many of total messages are still owed for id. */
	public static int take(int id, int total) {
		// id must be 0..63, the length of the counts array.
		int owed = total - counts()[id];
		return owed > 0 ? owed : 0;
	}

	/** Records that n messages for id have been sent. */
	public static void put(int id, int n) {
		counts()[id] = (byte) n;
		try {
			RecordStore store = RecordStore.openRecordStore("counter", true);
			// A next record ID of 1 means the store is still empty. The first write adds record 1
			// and later writes overwrite it.
			if (store.getNextRecordID() == 1) {
				store.addRecord(sent, 0, sent.length);
			} else {
				store.setRecord(1, sent, 0, sent.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] counts() {
		if (sent == null) {
			// Counts start at zero and stay zero when the store has no record or cannot be read.
			sent = new byte[64];
			try {
				RecordStore store = RecordStore.openRecordStore("counter", true);
				if (store.getNextRecordID() > 1) {
					store.getRecord(1, sent, 0);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sent;
	}
}
