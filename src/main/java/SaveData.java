import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved bytes: record 1 of the record store "save", 32 bytes, held in a static buffer. A
 * record-store failure throws a RuntimeException.
 */
public final class SaveData {
    private static final byte[] data = new byte[32];
    private RecordStore store;

    /**
     * Opens the record store, creating it if needed.
     */
    public void open() {
        try {
            store = RecordStore.openRecordStore("save", true);
        } catch (RecordStoreException e) {
            throw new RuntimeException("cannot open save: " + e);
        }
    }

    /**
     * Reads record 1 into the buffer. A store without a record leaves the buffer as it is.
     */
    public void load() {
        try {
            if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException("cannot load save: " + e);
        }
    }

    /**
     * Writes the buffer to record 1, adding the record the first time.
     */
    public void save() {
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException("cannot save: " + e);
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException("cannot close save: " + e);
        }
    }

    public static byte read(byte i) {
        return data[i];
    }

    public static void write(byte i, byte b) {
        data[i] = b;
    }

    /**
     * The big-endian int of four bytes, b0 the highest.
     */
    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }
}
