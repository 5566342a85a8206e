package jp.co.lanlelia.ICCardReader.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of ids kept in insertion order; duplicates and nulls are kept as given.
 */
public class IdCache {

    private static IdCache instance;

    public static IdCache getInstance() {
        if (instance == null) {
            instance = new IdCache();
        }
        return instance;
    }

    private List<Long> ids = new ArrayList<>();

    private IdCache() {}

    public void addId(Long value) {
        this.ids.add(value);
    }

    public void clear() {
        ids.clear();
    }

    public List<Long> getIds() {
        // Returns the live list, so callers see later additions and clears.
        return ids;
    }
}
