/*
 * Reads CSV export settings from shared preferences and uses them to build a CsvWriter and write
 * transit history to it. createWriter picks the charset, line ending and separator, and also
 * stores the separator in a static field that writeLines later reads, so createWriter must run
 * before writeLines. writeHeaders and writeRows drop the same disabled column positions (0, 2, 3,
 * 9 and 10), which keeps header and data columns aligned. writeRows also leaves out rows whose
 * source index is listed by the ReaderSession singleton, and it can write the rows in reverse
 * order.
 */
package jp.co.lanlelia.ICCardReader.csvexport;

import android.app.Application;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.SharedPrefsHelper;
import app.csv.CsvWriter;
import org.apache.commons.lang3.StringUtils;
import jp.co.lanlelia.ICCardReader.TransitRecord;
import jp.co.lanlelia.ICCardReader.CsvSource;
import jp.co.lanlelia.ICCardReader.R;
import jp.co.lanlelia.ICCardReader.cache.ReaderSession;

/**
 * Class for reading CSV output settings and writing CSV data
 */
public class CsvExport {

	/**
	 * Set by each createWriter call and read by every later writeLines call. It stays empty until
	 * createWriter runs, and also when the stored separator code is neither "1" nor "2".
	 */
	private static String separator = "";

	/**
	 * Each flag getter reads one boolean preference and falls back to the given default when none
	 * is stored. These defaults match the values written by the reset dialog in SettingsFragment,
	 * so change both together.
	 */
	public static boolean isAfterBalanceEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_after_balance), true);
	}

	public static boolean isCardIdEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_card_id), true);
	}

	public static boolean isCardNameEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_card_name), false);
	}

	public static boolean isCardTypeEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_card_type), true);
	}

	public static boolean isChargeAnotherEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_charge_another), true);
	}

	public static boolean isSeqEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_seq), false);
	}

	public static boolean isCardMachineEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_card_machine), true);
	}

	public static boolean isOrderLatestEnabled(Application context) {
		return SharedPrefsHelper.getBooleanWithDefault(context,context.getString(R.string.config_key_order_latest), true);
	}

	/**
	 * Get CSV output settings and create CsvWriter
	 * (writes to the given stream, or to the given file when the stream is null)
	 */
	public static CsvWriter createWriter(Application context,
			String filePath, String fileName, OutputStream outputStream) throws IOException {

		// Codes are stored as strings. A missing value counts as "1", which gives Shift_JIS, CR+LF
		// and comma.
		String charset = SharedPrefsHelper.getStringWithDefault(context,
				context.getString(R.string.config_key_csv_charset), "1");
		String line = SharedPrefsHelper.getStringWithDefault(context, context.getString(R.string.config_key_csv_line), "1");
		String sep = SharedPrefsHelper.getStringWithDefault(context, context.getString(R.string.config_key_csv_sep), "1");

		// Any charset code other than "2" or "3" ends up as Shift_JIS.
		String charsetName = "Shift_JIS";
		if ("1".equals(charset)) {
			charsetName = "Shift_JIS";
		} else if ("2".equals(charset)) {
			charsetName = "UTF-8";
		} else if ("3".equals(charset)) {
			charsetName = "EUC-JP";
		}

		// An unknown line code leaves the line ending as an empty string.
		String lineName = "";
		if ("1".equals(line)) {
			lineName = "\r\n";
		} else if ("2".equals(line)) {
			lineName = "\r";
		} else if ("3".equals(line)) {
			lineName = "\n";
		}

		separator = "";
		if ("1".equals(sep)) {
			separator = ",";
		} else if ("2".equals(sep)) {
			separator = "\t";
		}

		CsvWriter writer = null;
		// A null stream selects the file constructor built from filePath and fileName. With a
		// stream, the path arguments are ignored.
		if (outputStream == null) {
			writer = new CsvWriter(filePath, fileName, charsetName, lineName, separator);
		} else {
			writer = new CsvWriter(outputStream, charsetName, lineName, separator);
		}
		return writer;
	}

	/**
	 * Get all rows from the source, drop disabled columns and excluded rows, and export data
	 */
	public static void writeRows(Application context, CsvSource reader, CsvWriter writer) throws IOException {

		boolean isCardMachineEnabled = isCardMachineEnabled(context);
		boolean isCardTypeEnabled = isCardTypeEnabled(context);
		boolean isAfterBalanceEnabled = isAfterBalanceEnabled(context);
		boolean isChargeAnotherEnabled = isChargeAnotherEnabled(context);
		boolean isSeqEnabled = isSeqEnabled(context);

		List<List<String>> rows = new ArrayList<List<String>>();

		int len = reader.getRowCount();
		for (int i = 0; i < len; i++) {

			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow
			// removing columns.
			List<String> row = new ArrayList<String>(Arrays.asList(reader.getRow(i)));

			// 無効な列を後ろから削除
			for (int j = 10; j >= 0; j--) {
				// Walking from index 10 down means each removal only shifts columns already
				// passed, so the fixed indices still point at source columns. Example: with seq
				// and charge-another both off, an 11-column row first loses column 10, whose value
				// overwrites column 8 if non-empty, and then loses column 0, leaving 9 columns.
				if (j == 10 && ! isChargeAnotherEnabled) {
				    // 8列目へマージ
					String str = row.remove(j);
					// An empty column 10 is dropped without touching column 8.
					if (StringUtils.isNotEmpty(str)) {
						row.set(8, str);
					}
				} else if (j == 9 && ! isAfterBalanceEnabled) {
					row.remove(j);
				} else if (j == 3 && ! isCardTypeEnabled) {
				    row.remove(j);
				} else if (j == 2 && ! isCardMachineEnabled) {
				    row.remove(j);
				} else if (j == 0 && ! isSeqEnabled) {
				    row.remove(j);
				}
			}

			rows.add(row);
		}

		boolean isOrderLatestEnabled = isOrderLatestEnabled(context);
		// These indices are source positions, and they match positions in rows because every
		// source row was added in order.
		List<Integer> errorIndices = ReaderSession.getInstance().getIndices();
		// Removing from the end keeps the positions of rows not yet checked unchanged. An index
		// beyond the list matches nothing.
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (errorIndices.contains(i)) {
				rows.remove(i);
			}
		}

		// The setting defaults to true, which keeps source order. False writes the last row first.
		if (!isOrderLatestEnabled) {
			int len2 = rows.size();
			for(int i = len2 - 1; i >= 0; i--) {
				writer.writeRow(rows.get(i).toArray(new String[0]));
			}
		} else {
			int len2 = rows.size();
			for (int i = 0; i < len2; i++) {
				writer.writeRow(rows.get(i).toArray(new String[0]));
			}
		}
	}

	public static void writeLines(Application context, CsvSource reader, CsvWriter writer) throws IOException {

		int len = reader.getHeaderCount();
		for (int i = 0; i < len; i++) {
			// Each extra source header line is written as one plain line, with its commas replaced
			// by the chosen separator. An empty separator simply deletes them.
			writer.writeLine(reader.getHeader(i).replaceAll(",", separator));
		}
	}

	/**
	 * Write header information to CSV
	 */
	public static void writeHeaders(Application context, CsvSource reader, CsvWriter writer) throws IOException {
		// output header
		List<String> headers = new ArrayList<String>(Arrays.asList(TransitRecord.ioLabels));
		// Two header rows are written, ioLabels then historyHeaders, with the same positions
		// removed from both. Unlike writeRows, column 10 is not merged here. historyHeaders needs
		// at least as many entries as ioLabels, since the loop runs over the ioLabels indices.
		List<String> headers2 = new ArrayList<String>(Arrays.asList(TransitRecord.historyHeaders));

		boolean isCardMachineEnabled = isCardMachineEnabled(context);
		boolean isCardTypeEnabled = isCardTypeEnabled(context);
		boolean isAfterBalanceEnabled = isAfterBalanceEnabled(context);
		boolean isChargeAnotherEnabled = isChargeAnotherEnabled(context);
		boolean isSeqEnabled = isSeqEnabled(context);

		for(int i = headers.size() - 1; i >= 0; i--) {
			if (i == 10 && ! isChargeAnotherEnabled) {
				headers.remove(i);
				headers2.remove(i);
			} else if (i == 9 && ! isAfterBalanceEnabled) {
				headers.remove(i);
				headers2.remove(i);
			} else if (i == 3 && ! isCardTypeEnabled) {
				headers.remove(i);
				headers2.remove(i);
			} else if (i == 2 && ! isCardMachineEnabled) {
				headers.remove(i);
				headers2.remove(i);
			} else if (i == 0 && ! isSeqEnabled) {
				headers.remove(i);
				headers2.remove(i);
			}
		}

		writer.writeRow(headers.toArray(new String[0]));
		writer.writeRow(headers2.toArray(new String[0]));
	}
}
