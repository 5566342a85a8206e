package jp.co.lanlelia.ICCardReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of the balances that mode-1 reads add, in insertion order. MainActivity clears
 * it at the start of every read and shows the first entry as the balance.
 */
public class SelectionHolder {

	private static SelectionHolder instance;

	private List<Long> balances = new ArrayList<Long>();

	private SelectionHolder() {}

	public static SelectionHolder getInstance() {
		if (instance == null) {
			instance = new SelectionHolder();
		}
		return instance;
	}

	public void addBalance(long balance) {
		balances.add(balance);
	}

	/**
	 * Returns the live list, so callers see later additions and clears.
	 */
	public List<Long> getBalances() {
		return balances;
	}

	public void clearBalances() {
		balances.clear();
	}
}
