/*
 * Holds card transaction rows and column headers in one lazily created shared instance and serves
 * them through the CsvSource row and header accessors. addEntry turns its arguments into an
 * 11-column row and appends it, while addLabel appends headers separately, so header count and row
 * width are not tied together. Both lists persist until clear empties them.
 */
package jp.co.lanlelia.ICCardReader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CardHistory extends CsvSource {
	private List<String> labels = new ArrayList<String>();
	private List<Entry> entries = new ArrayList<Entry>();

	private static CardHistory instance = null;

	private CardHistory() {}

	/**
	 * The first call creates the instance and every later call returns that same object, so rows
	 * added by any caller are seen by all of them.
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
		// Returns the entry's own array, not a copy, so writing into it changes the stored row;
		// row must be between 0 and getRowCount()-1.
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

	/**
	 * Parameter order differs from column order: balanceAfter comes before payment here, but the
	 * row stores payment in column 8 and balance in column 9.
	 */
	public void addEntry(String date, String device, String type,
			String entryLine, String entryStation, String exitLine, String exitStation,
			String balanceAfter, String payment, String recharge, String cumulativeNo) {
		Entry entry = new Entry(date, device, type, balanceAfter, payment, recharge, cumulativeNo);
		// Null or empty line and station values are skipped, which leaves the empty string that
		// Entry already put in that column.
		if (!TextUtils.isEmpty(entryLine)) {
			entry.setEntryLine(entryLine);
		}
		if (!TextUtils.isEmpty(entryStation)) {
			entry.setEntryStation(entryStation);
		}
		if (!TextUtils.isEmpty(exitLine)) {
			entry.setExitLine(exitLine);
		}
		if (!TextUtils.isEmpty(exitStation)) {
			entry.setExitStation(exitStation);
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
		/**
		 * Field initializers run before the constructor body, so columns 4 to 7 start as empty
		 * strings rather than null.
		 */
		private String entryLine = "";
		private String entryStation = "";
		private String exitLine = "";
		private String exitStation = "";
		// Columns: cumulative no, date, device, type, entry line, entry station,
		// exit line, exit station, payment, balance after, recharge
		private String[] values = new String[11];

		public Entry(String date, String device, String type, String balanceAfter,
				String payment, String recharge, String cumulativeNo) {
			super();
			String firstNo = cumulativeNo;
			// Keeps only the text before the first " - ", so "123 - x" becomes "123". A null
			// cumulativeNo stays null.
			if (!TextUtils.isEmpty(firstNo) && firstNo.indexOf(" - ") > -1) {
				firstNo = firstNo.substring(0, firstNo.indexOf(" - "));
			}
			values[0] = firstNo;
			values[1] = date;
			values[2] = device;
			values[3] = type;
			values[4] = entryLine;
			values[5] = entryStation;
			values[6] = exitLine;
			values[7] = exitStation;
			values[8] = payment;
			values[9] = balanceAfter;
			values[10] = recharge;
		}

		public String[] getValues() {
			return values;
		}

		public void setEntryLine(String entryLine) {
			values[4] = entryLine;
		}

		public void setEntryStation(String entryStation) {
			values[5] = entryStation;
		}

		public void setExitLine(String exitLine) {
			values[6] = exitLine;
		}

		public void setExitStation(String exitStation) {
			values[7] = exitStation;
		}

	}
}
