package jp.co.lanlelia.ICCardReader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide table of history rows. Every row has 11 columns, whatever number of labels was
 * added.
 */
public class CardHistory extends CsvSource {
	private List<String> labels = new ArrayList<String>();
	private List<Entry> entries = new ArrayList<Entry>();

	private static CardHistory instance = null;

	private CardHistory() {}

	/**
	 * Created on first call. All callers share the same labels and entries until clear() runs.
	 */
	public static CardHistory getInstance() {
		if (null == instance) {
			instance = new CardHistory();
		}
		return instance;
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}

	@Override
	public String[] getRow(int row) {
		// Returns the entry's own array, so any change a caller makes alters the stored row.
		Entry entry = entries.get(row);
		return entry.getValues();
	}

	@Override
	public int getHeaderCount() {
		return labels.size();
	}

	@Override
	public String getHeader(int column) {
		return labels.get(column);
	}

	public void addEntry(String number, String number_delim, String type,
			String shopname, String shopcode, String devicename, String memo,
			String balance_after, String payment, String recharge, String id) {
		Entry entry = new Entry(number, number_delim, type, balance_after, payment, recharge, id);
		// A null or empty optional field leaves its column as "", the value set when the entry was
		// built.
		if (!TextUtils.isEmpty(shopname)) {
			entry.setShopName(shopname);
		}
		if (!TextUtils.isEmpty(shopcode)) {
			entry.setShopCode(shopcode);
		}
		if (!TextUtils.isEmpty(devicename)) {
			entry.setDeviceName(devicename);
		}
		if (!TextUtils.isEmpty(memo)) {
			entry.setMemo(memo);
		}

		entries.add(entry);
	}

	public void addLabel(String label) {
		labels.add(label);
	}

	public void clear() {
		labels.clear();
		entries.clear();
	}

	private class Entry {
		private String shopName = "";
		private String shopCode = "";
		private String deviceName = "";
		private String memo = "";
		// Columns: id, number, delimiter, type, shop name, shop code,
		// device name, memo, payment, balance after, recharge
		private String[] values = new String[11];

		public Entry(String number, String number_delim, String type, String balance_after,
				String payment, String recharge, String id) {
			super();
			String tmpid = id;
			// Keeps only the text before the first " - ", so "123 - x" becomes "123". A null id
			// stays null.
			if (!TextUtils.isEmpty(tmpid) && tmpid.indexOf(" - ") > -1) {
				tmpid = tmpid.substring(0, tmpid.indexOf(" - "));
			}
			values[0] = tmpid;
			values[1] = number;
			values[2] = number_delim;
			values[3] = type;
			values[4] = shopName;
			values[5] = shopCode;
			values[6] = deviceName;
			values[7] = memo;
			values[8] = payment;
			values[9] = balance_after;
			values[10] = recharge;
		}

		public String[] getValues() {
			return values;
		}

		public void setShopName(String shopName) {
			values[4] = shopName;
		}

		public void setShopCode(String shopCode) {
			values[5] = shopCode;
		}

		public void setDeviceName(String deviceName) {
			values[6] = deviceName;
		}

		public void setMemo(String memo) {
			values[7] = memo;
		}

	}
}
