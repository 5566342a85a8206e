package jp.co.lanlelia.ICCardReader.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of balances kept in insertion order; duplicates and nulls are kept as given.
 */
public class IdCache {

    private static IdCache instance;

    public static IdCache getInstance() {
        if (instance == null) {
            instance = new IdCache();
        }
        return instance;
    }

    private List<Long> balances = new ArrayList<>();

    private IdCache() {}

    public void addBalance(Long value) {
        this.balances.add(value);
    }

    public void clear() {
        balances.clear();
    }

    public List<Long> getBalances() {
        // Returns the live list, so callers see later additions and clears.
        return balances;
    }
}
