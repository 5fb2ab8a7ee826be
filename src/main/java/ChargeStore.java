import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The store of purchases still being paid for. Entry n is the n-th record that exists, so
 * deleting one closes the gap behind it. Entry 1 is made with the store; purchases start at 2.
 */
public class ChargeStore {
    public RecordStore store;

    public final boolean open(String name) {
        try {
            // false: only an existing store opens. A missing one returns false and leaves store as
            // it was.
            store = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void create(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            // Only an empty store gets the blank first record; reopening a store that has records
            // adds none.
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The record id of entry n, or 0 past the last entry.
     */
    public final int recordId(int n) throws RecordStoreException {
        // Ids run from 1 to below getNextRecordID. Deleted ids throw and are skipped, so with ids
        // 1, 3 and 4 left, entry 2 is id 3. An n of 0 or less never reaches 0 and gives 0.
        int next = store.getNextRecordID();
        for (int id = 1; id < next; id++) {
            try {
                store.getRecordSize(id);
            } catch (InvalidRecordIDException e) {
                continue;
            }
            n--;
            if (n == 0) {
                return id;
            }
        }
        return 0;
    }

    /**
     * The bytes of entry n, or null past the last.
     */
    public final byte[] read(int n) {
        try {
            int id = recordId(n);
            if (id == 0) {
                return null;
            }
            byte[] data = store.getRecord(id);
            // A record with no bytes can come back as null. It is turned into an empty array so
            // that null only means no entry.
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces entry n, or appends it as the next entry.
     */
    public final void write(int n, byte[] data) {
        try {
            int id = recordId(n);
            if (id == 0) {
                // Any n past the end appends exactly one record, so writing two past the last
                // entry still makes only the next one.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void delete(int n) {
        try {
            int id = recordId(n);
            if (id != 0) {
                store.deleteRecord(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
