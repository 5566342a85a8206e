package jp.co.lanlelia.ICCardReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of raw frames, created lazily on first getInstance.
 */
public class RecordCache {

    static private RecordCache instance = null;
    private List<byte[]> records = new ArrayList<byte[]>();

    private RecordCache() {
    }

    static public RecordCache getInstance() {
        if (null == instance) {
            instance = new RecordCache();
        }
        return instance;
    }

    /**
     * Inserts at index and shifts later entries. index must be 0..size(), or List.add throws
     * IndexOutOfBoundsException.
     */
    public void addRecord(int index, byte[] frame) {
        records.add(index, frame);
    }

    public void clear() {
        records.clear();
    }

    /**
     * Returns the live list, so callers' changes affect the cache.
     */
    public List<byte[]> getRecords() {
        return records;
    }

}
