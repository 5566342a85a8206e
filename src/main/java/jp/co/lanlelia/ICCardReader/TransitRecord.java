/*
 * Decodes one card history record of at least 16 bytes into display text, history rows and export
 * entries. The is… predicates classify the record by the bytes at indexes 0, 1 and 3, and by the
 * counter in bytes 13–14. buildHistoryText is the central step. It registers the raw bytes and
 * works out the cumulative number, the amount, the date, and the station or bus-stop names looked
 * up through TransitDatabase. It then pushes the balance into a page-dependent holder and fills
 * the fields that recordHistory and recordHistoryAmount later read, so it must run before either
 * of them. Page 1 and other pages feed different singletons.
 */
package jp.co.lanlelia.ICCardReader;

import android.content.Context;
import android.database.Cursor;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bytes.ByteUtils;
import jp.co.lanlelia.ICCardReader.cache.CardListCache;
import jp.co.lanlelia.ICCardReader.cache.IdCache;
import jp.co.lanlelia.ICCardReader.cache.ReaderSession;
import jp.co.lanlelia.ICCardReader.csvexport.ExportRecord;

public class TransitRecord {
	private Context context;
	private final byte[] rawRecord;
	private String dateText = "";
	private String entryLine = "";
	private String entryStation = "";
	private String exitLine = "";
	private String exitStation = "";
	private StringBuilder typeText;
	private String cumulativeNoText = "";
	/**
	 * Set by buildHistoryText either to a single counter value or to a range such as "257 - 258";
	 * recordHistory and recordHistoryAmount pass it on unchanged.
	 */
	private String cumulativeNo = "";
	/**
	 * Only counts as known once setPaidAmount has run or it is positive; page 1 of
	 * buildHistoryText then derives usedAmount from it.
	 */
	private long paidAmount = 0;
	private boolean isPaidAmountSet = false;
	/**
	 * Holds paidAmount minus the balance after page 1 of buildHistoryText, -99 when that amount is
	 * unknown, and 0 before any call; a negative value means the balance went up.
	 */
	private long usedAmount = 0;
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;
	/**
	 * Eleven column titles; the two 路線/駅 pairs at indexes 4–7 are the entry (or place) and exit
	 * columns, matching entryLine/entryStation and exitLine/exitStation.
	 */
	public static final String[] historyHeaders = { "累積No", "日付", "利用機器", "内容",
			"路線", "駅", "路線", "駅", "利用金額", "利用後残高", "チャージ金額" };
	/**
	 * Aligned index by index with historyHeaders: index 4 labels the first 路線 column as
	 * entry/place and index 6 labels the second as exit; the other indexes stay blank.
	 */
	public static final String[] ioLabels = { "", "", "", "", "入場(場所)", "", "出場",
			"", "", "", "" };

	/**
	 * Shared by all instances; a yen currency format with no fraction digits, so 1000 prints as a
	 * yen-prefixed "1,000".
	 */
	private static NumberFormat yenFormat;

	static {
		yenFormat = NumberFormat.getCurrencyInstance(Locale.JAPAN);
		yenFormat.setMaximumFractionDigits(0);
	}

	/**
	 * The array is kept by reference and read at indexes 0 to 15, so it needs at least 16 bytes;
	 * the context is used only to open TransitDatabase for each lookup.
	 */
	public TransitRecord(byte[] rawRecord, Context context) {
		this.rawRecord = rawRecord;
		this.dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm",
				Locale.getDefault());
		this.dateFormat = new SimpleDateFormat("yyyy/MM/dd",
				Locale.getDefault());
		this.context = context;
	}

	/**
	 * Any null, empty or "error"-containing text (in any letter case) becomes "不明", which folds
	 * both the lookup failure marker and a missing row into one display value.
	 */
	private String orUnknown(String name) {
		if (name == null || name.isEmpty() || name.toLowerCase().indexOf("error") != -1)
			return "不明";
		else
			return name;
	}

	/**
	 * Opens and closes its own TransitDatabase on every call; the finally block closes the cursor
	 * and the database whether a row was found, none was, or the query threw.
	 */
	private String[] queryBusStop(int companyCode, int stopCode) {
		
		TransitDatabase transitDatabase = new TransitDatabase(context);
		Cursor cursor = null;
		try {
			
			// Codes are matched as lowercase hex text with no padding; for example, 0x0A1B becomes
			// "a1b", so the table must store codes in that form.
			String busCompCode = String.format("%x", companyCode);
			
			String parkCode = String.format("%x", stopCode);
			
			cursor = transitDatabase.getDatabase().query("BusTable",
					TransitDatabase.busColumns, TransitDatabase.busColumns[0]
							+ " = '" + busCompCode + "' and "
							+ TransitDatabase.busColumns[1] + " = '"
							+ parkCode + "'", null, null, null, "_id");
			// Only the first row in _id order is used. No match gives "不明" and any exception gives
			// "error"; orUnknown later turns both into "不明".
			if (cursor.moveToFirst()) {
				return new String[] { cursor.getString(2),
						cursor.getString(3)};
			} else {
				return new String[] { "不明", "不明" };
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return new String[] { "error", "error" };
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			transitDatabase.close();
		}
		
	}

	/**
	 * Returns three strings: the first two are joined as "<a>-<b>線" for the line, and the third is
	 * the station name.
	 */
	private String[] queryStation(int areaCode, int lineCode, int stationCode) {
		TransitDatabase transitDatabase = new TransitDatabase(context);
		Cursor cursor = null;
		try {
			int areaId = resolveRegionCode(lineCode, areaCode);
			// lineCode and stationCode arrive sign-extended from bytes, so they are masked back to
			// 0–255; for example, byte 0x90 arrives as -112 and is queried as 144.
			cursor = transitDatabase.getDatabase().query(
					"StationTable",
					TransitDatabase.stationColumns,
					TransitDatabase.stationColumns[0] + " = '" + areaId
							+ "' and " + TransitDatabase.stationColumns[1]
							+ " = '" + (lineCode & 0xff) + "' and "
							+ TransitDatabase.stationColumns[2] + " = '"
							+ (stationCode & 0xff) + "'", null, null, null,
					"_id");

			if (cursor.moveToFirst()) {
				return new String[] { cursor.getString(3),
						cursor.getString(4), cursor.getString(5) };
			} else {
				return new String[] { "不明", "不明", "不明" };
			}

		} catch (Exception e) {
			e.printStackTrace();
			return new String[] { "error", "error", "error" };
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			transitDatabase.close();
		}
	}

	public boolean isOtherLineTransfer() {
		if ((rawRecord[1] & 0xff) == 0x1D) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overloads that take a byte array test the given record instead of this one, with the same
	 * byte rule.
	 */
	public boolean isOtherLineTransfer(byte[] rec) {
		if ((rec[1] & 0xff) == 0x1D) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTicketPurchase() {
		if ((rawRecord[1] & 0xff) == 0x3) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBusOnBoard() {
		if ((rawRecord[0] & 0xff) == 0x5) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBusOnBoard(byte[] rec) {
		if ((rec[0] & 0xff) == 0x5) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCancellation() {
		if ((rawRecord[1] & 0xff) == 0x33) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCharge() {
		if ((rawRecord[1] & 0xff) == 0x2) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCharge(byte[] rec) {
		if ((rec[1] & 0xff) == 0x2) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isWindowDeduction() {
		if ((rawRecord[1] & 0xff) == 0x8) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEntryAutoCharge() {
		if ((rawRecord[1] & 0xff) == 0x14)
			return true;
		else
			return false;
	}

	public boolean isFirstUse() {
		return isFirstUse(rawRecord);
	}

	/**
	 * The counter in bytes 13–14 is big-endian; a value of 0 or 1 counts as first use (for
	 * example, 0x00 0x01 gives 1).
	 */
	public boolean isFirstUse(byte[] rec) {
		if (((rec[13] & 0xff) * 256 + (rec[14] & 0xff)) <= 1)
			return true;
		else
			return false;
	}

	/**
	 * All three bytes must match: index 0 is 0x1A, index 1 is 0x06 and index 3 is 0x0E.
	 */
	public boolean isRevisionGate() {
		if ((rawRecord[0] & 0xff) == 0x1A && (rawRecord[1] & 0xff) == 0x6
				&& (rawRecord[3] & 0xff) == 0xE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs byte 1 equal to 0x07 and a counter of exactly 1, so a counter of 0 is first use but
	 * not a new issue.
	 */
	public boolean isNewIssue() {
		if ((rawRecord[1] & 0xff) == 0x7
				&& ((rawRecord[13] & 0xff) * 256 + (rawRecord[14] & 0xff)) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSettlement() {
		switch (rawRecord[1] & 0xff) {
		case 0x04:
		case 0x05:
		case 0x83:
		case 0x84:
		case 0x85:
			return true;
		default:
			return false;
		}
	}

	public boolean isGoodsTerminal() {
		switch (rawRecord[0] & 0xff) {
		case 0xc7:
		case 0xc8:
		case 0xc9:
		case 0xca:
		case 0xcb:
			return true;
		default:
			return false;
		}
	}

	public boolean isGoodsTerminal(byte[] rec) {
		switch (rec[0] & 0xff) {
		case 0xc7:
		case 0xc8:
		case 0xc9:
		case 0xca:
		case 0xcb:
			return true;
		default:
			return false;
		}
	}

	public boolean isRegisterEntry() {
		if ((rawRecord[1] & 0xff) == 0x49) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isReissue() {
		switch (rawRecord[1] & 0xff) {
		case 0x11:
		case 0x10:
			return true;
		default:
			return false;
		}
	}

	public boolean isSpecialCharge() {
		if ((rawRecord[1] & 0xff) == 0x48) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Setting any value, including 0, marks the amount as known, so buildHistoryText then computes
	 * a used amount instead of printing "不明".
	 */
	public void setPaidAmount(long paidAmount) {
		this.paidAmount = paidAmount;
		this.isPaidAmountSet = true;
	}

	public void recordHistory() {
		// recordHistory reads typeText and dateText, which only buildHistoryText sets; typeText is
		// null before that call. Here -99 becomes "不明", other non-negative values go to paymentText, and
		// the magnitude of a negative value goes to rechargeText.
		String paymentText = "", rechargeText = "";
		if (usedAmount == -99L)
			paymentText = "不明";
		else if (usedAmount < 0L) {
			rechargeText = Long.toString(usedAmount * -1L);
		} else {
			paymentText = Long.toString(usedAmount);
		}
		CardHistory.getInstance().addEntry(
				dateText,
				getDeviceName(),
				getUsageName()
						+ typeText.toString().replace(", ", "・"),
				entryLine,
				entryStation,
				exitLine,
				exitStation,
				String.valueOf((int) this.getRemainingBalance()),
				paymentText,
				rechargeText,
				this.cumulativeNo);

	}

	/**
	 * Used for pages other than 1, where the amount comes in as text (such as from
	 * getUsedAmountText) rather than from usedAmount; a non-numeric string makes Long.parseLong
	 * throw, and "-500" becomes a charge of "500".
	 */
	public void recordHistoryAmount(String amount) {
		String paymentText = "", rechargeText = "";
		long parsedAmount = Long.parseLong(amount);

		if (parsedAmount == -99L)
			paymentText = "不明";
		else if (parsedAmount < 0L) {
			rechargeText = Long.toString(parsedAmount * -1L);
		} else {
			paymentText = Long.toString(parsedAmount);
		}

		CardListCache.getInstance().addRow(
				dateText,
				getDeviceName(),
				getUsageName()
						+ typeText.toString().replace(", ", "・"),
				entryLine,
				entryStation,
				exitLine,
				exitStation,
				String.valueOf((int) this.getRemainingBalance()),
				paymentText,
				rechargeText,
				this.cumulativeNo);

	}

	/**
	 * Balance bytes are passed to ByteUtils in reverse order (index 11 first, then 10), unlike the
	 * date and station fields, which keep record order.
	 */
	public long getRemainingBalance() {
		byte[] amountBin = new byte[2];
		amountBin[0] = rawRecord[11];
		amountBin[1] = rawRecord[10];
		return ByteUtils.bytesToInt(amountBin);
	}

	public String getDeviceName() {
		return describeDevice(rawRecord[0]);
	}

	public byte[] getRawRecord() {
		return rawRecord;
	}

	/**
	 * Groups usage codes into 2, 1 or any other value (3); buildHistoryText only separates kind 2
	 * (export position 2) from the rest (position 1).
	 */
	public int getRecordKind() {
		switch (rawRecord[1] & 0xff) {
		case 0x02:
		case 0x1f:
		case 0x14:
		case 0x15:
		case 0x17:
		case 0x18:
		case 0x48:
		case 0x49:
			return 2;
		case 0x01:
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x0c:
		case 0x83:
		case 0x84:
		case 0x85:
			return 1;
		default:
			return 3;
		}
	}

	/**
	 * Page 1 registers the raw bytes with RawDataCache and later SelectionHolder, and other pages
	 * use ReaderSession and IdCache. The amount comes from paidAmount on page 1 and from the
	 * amount argument otherwise. The returned text has its last trailing newline removed.
	 */
	public String buildHistoryText(int page, String amount) {
		String retStr = "";

		if (1 == page) {
			RawDataCache.getInstance().addRawData(this.rawRecord);
		} else {
			ReaderSession.getInstance().addFrame(this.rawRecord);
		}
		this.cumulativeNo = "";
		int num = (rawRecord[13] & 0xff) * 256 + (rawRecord[14] & 0xff);
		// For these kinds the counter is shown alone; any other record shows the previous and
		// current values, so a counter of 258 gives "257 - 258".
		if (this.isGoodsTerminal() || this.isNewIssue()
				|| this.isEntryAutoCharge() || this.isSpecialCharge()
				|| this.isReissue() || this.isSettlement() || this.isBusOnBoard()
				|| this.isTicketPurchase() || this.isCharge()
				|| this.isCashCharge() || this.isOtherLineTransfer()
				|| this.isBusPlanPurchase() || this.isRegisterEntry())
		{
			this.cumulativeNo = Integer.toString(num);
		} else {
			this.cumulativeNo = (num - 1) + " - " + num;
		}

		this.cumulativeNoText = new StringBuilder(20)
				.append(" (累積No:").append(this.cumulativeNo).append(")")
				.toString();

		// The note from byte 3 is wrapped in parentheses only when non-empty; for example, byte 3
		// = 1 gives "(入場)", and an unknown code adds nothing.
		this.typeText = new StringBuilder(this.getTypeNote(rawRecord[3]));
		if (typeText.length() > 0) {
			typeText.insert(0, "(");
			typeText.append(")");
		}
		String deviceName = "機器： " + this.getDeviceName() + "\n";
		String usageName = "内容： " + this.getUsageName()
				+ typeText.toString() + "\n";

		String[] entryStationInfo;
		String[] exitStationInfo;

		StringBuilder sb = new StringBuilder(1024);
		sb.append("<B>利用金額：");
		if (1 == page) {
			// Example: with paidAmount 1000 and a balance of 800, usedAmount is 200. With
			// paidAmount 500 and a balance of 1500 it is -1000, displayed as its magnitude 1,000.
			// Without a known paidAmount it becomes -99, the unknown marker.
			if (this.paidAmount > 0 || isPaidAmountSet) {
				this.usedAmount = this.paidAmount - this.getRemainingBalance();
				if (this.usedAmount < 0L) {
					sb.append(yenFormat.format(this.usedAmount * -1L));
				} else {
					sb.append(yenFormat.format(this.usedAmount));
				}
			} else {
				sb.append("不明");
				usedAmount = -99L;
			}
		} else {
			// Here the amount argument must parse as a long; usedAmount is left untouched on this
			// path.
			long parsedAmount = Long.parseLong(amount);
			if (parsedAmount == -99L)
				sb.append("不明");
			else if (parsedAmount < 0L) {
				sb.append(yenFormat.format(parsedAmount * -1L));
			} else {
				sb.append(yenFormat.format(parsedAmount));
			}
		}
		sb.append("</B>");
		sb.append("　　(<B>利用後残高： ");
		sb.append(yenFormat.format(this.getRemainingBalance()));
		sb.append("</B>)\n");

		boolean isNew = this.isNewIssue();
		boolean isFirst = this.isFirstUse();
		// A new-issue or first-use record sets a flag in the page's cache singleton; this runs
		// before any station lookup.
		if (isNew || isFirst) {
			if (1 == page) {
				RawDataCache.getInstance().setPending(true);
			} else {
				ReaderSession.getInstance().setActive(true);
			}
		}

		// Goods-terminal and new-issue records skip station lookups. A goods terminal shows date
		// and time, a new issue shows the date only, and dateText is date-only either way.
		if (this.isGoodsTerminal() || isNew) {
			this.dateText = dateFormat.format(this.getUseDate());
			sb.append("日時： ");
			if (isNew) {
				sb.append(this.dateText);
			} else {
				sb.append(dateTimeFormat.format(this.getUseDate()));
			}
			sb.append("\n");
			sb.append(deviceName);
			sb.append(usageName);
		} else {
			this.dateText = dateFormat.format(this.getUseDate());
			sb.append("日付： ");
			sb.append(this.dateText);
			sb.append("\n");
			// Bus-style records use bytes 6–9 as company and stop codes. Only exitLine/exitStation
			// are set here, while entryLine/entryStation keep whatever values they already had.
			if (this.isBusOnBoard() || this.isCashCharge()
					|| this.isOtherLineTransfer() || this.isBusPlanPurchase()) {
				entryStationInfo = getEntryStationInfo();
				sb.append(deviceName);
				sb.append(usageName);
				entryStationInfo[0] = orUnknown(entryStationInfo[0]);
				entryStationInfo[1] = orUnknown(entryStationInfo[1]);
				sb.append("バス会社： ");
				sb.append(entryStationInfo[0]);
				sb.append("\n");
				sb.append("停留所　： ");
				sb.append(entryStationInfo[1]);
				sb.append("\n");
				this.exitLine = entryStationInfo[0];
				this.exitStation = entryStationInfo[1];
			} else {
				sb.append(deviceName);
				sb.append(usageName);
				entryStationInfo = getEntryStationInfo();
				exitStationInfo = getExitStationInfo();
				for (int i = 0; i < entryStationInfo.length; i++) {
					entryStationInfo[i] = orUnknown(entryStationInfo[i]);
				}
				for (int i = 0; i < exitStationInfo.length; i++) {
					exitStationInfo[i] = orUnknown(exitStationInfo[i]);
				}
				// Place-style records label the single location as [場所]; other records use [入場]
				// because an exit block may follow.
				if (this.isCharge() || this.isReissue() || this.isTicketPurchase()
						|| this.isSpecialCharge() || this.isSettlement()
						|| this.isCashCharge() || this.isOtherLineTransfer()
						|| this.isBusPlanPurchase() || this.isRegisterEntry()
						|| this.isRevisionGate()) {
					sb.append("　[場所]\n");
				} else {
					sb.append("　[入場]\n");
				}
				// A special charge shows only the third lookup value under "その他", with no line
				// row.
				if (this.isSpecialCharge()) {
					sb.append("その他　： ");
				} else {

					sb.append("　　路線： ");
					sb.append(entryStationInfo[0]);
					sb.append("-");
					sb.append(entryStationInfo[1]);
					sb.append("線");
					sb.append("\n");
					sb.append("　　駅　： ");
				}
				sb.append(entryStationInfo[2]);
				sb.append("\n");
				// These kinds print no exit block, so exitLine and exitStation keep their earlier
				// values.
				if (this.isCharge() || this.isEntryAutoCharge()
						|| this.isReissue() || this.isTicketPurchase()
						|| this.isSpecialCharge() || this.isSettlement()
						|| this.isCashCharge() || this.isOtherLineTransfer()
						|| this.isBusPlanPurchase() || this.isRegisterEntry()
						|| this.isWindowDeduction() || this.isCancellation()
						|| this.isRevisionGate()) {

				}
				else {
					sb.append("　[出場]\n");
					sb.append("　　路線： ");
					sb.append(exitStationInfo[0]);
					sb.append("-");
					sb.append(exitStationInfo[1]);
					sb.append("線");
					sb.append("\n");
					sb.append("　　駅　： ");
					sb.append(exitStationInfo[2]);
					sb.append("\n");
					this.exitLine = exitStationInfo[0] + "-"
							+ exitStationInfo[1] + "線";
					this.exitStation = exitStationInfo[2];
				}
				// Set for every rail-style record, even when only a place is shown.
				this.entryLine = entryStationInfo[0] + "-" + entryStationInfo[1]
						+ "線";
				this.entryStation = entryStationInfo[2];
			}
		}
		if (1 == page) {
			SelectionHolder.getInstance()
					.addBalance(this.getRemainingBalance());
		} else {
			IdCache.getInstance()
					.addBalance(this.getRemainingBalance());
		}

		retStr = sb.toString();
		if (retStr.endsWith("\n")) {
			retStr = retStr.substring(0, retStr.length() - 1);
		}

		// Only pages other than 1 add an ExportRecord to ReaderSession's tag list, with the
		// finished text and a date label.
		if (1 != page) {
			ExportRecord ent = new ExportRecord();
			String datePart = this.dateText;
			// dateText from dateFormat is "yyyy/MM/dd", exactly 10 characters; shorter text, such
			// as the initial empty string, is used whole.
			if (this.dateText.length() >= 10)
				datePart = this.dateText.substring(0, 10);
			ent.setLabel(datePart);
			if (2 == this.getRecordKind()) {
				ent.setPosition(2);
			} else {
				ent.setPosition(1);
			}
			ent.setText(retStr);
			ReaderSession.getInstance().getTags().add(ent);
		}

		return retStr;
	}

	/**
	 * Returns "-99" for an unknown amount; recordHistoryAmount and later buildHistoryText pages
	 * read that value back as "不明".
	 */
	public String getUsedAmountText() {
		return String.valueOf(usedAmount);
	}

	/**
	 * Goods terminals return three empty strings, bus-style records return the two-element bus
	 * lookup, and rail records return the three-element station lookup, so callers must not assume
	 * a fixed length.
	 */
	public String[] getEntryStationInfo() {
		if (isGoodsTerminal()) {
			return new String[] { "", "", "" };

		} else if (isBusOnBoard() || this.isCashCharge() || this.isOtherLineTransfer() || this.isBusPlanPurchase()) {
			byte[] busComp = new byte[2];
			busComp[0] = rawRecord[6];
			busComp[1] = rawRecord[7];
			int busCompCode = ByteUtils.bytesToInt(busComp);
			byte[] busPark = new byte[2];
			busPark[0] = rawRecord[8];
			busPark[1] = rawRecord[9];
			int parkCode = ByteUtils.bytesToInt(busPark);
			return queryBusStop(busCompCode, parkCode);
		} else {
			// the top two bits of byte 15 hold the entry area code
			String areaBits = Integer.toBinaryString(rawRecord[15] & 0xff);
			int areaCode;
			// Byte values of 8 or more give at least 4 binary digits; these are left-padded to 8
			// (for example, "1100" becomes "00001100"), and the first two digits are kept. For
			// byte 0xC5 ("11000101") the area code is 3, and for 0x0C it is 0.
			if (areaBits != null && areaBits.length() >= 4) {
				if (areaBits.length() != 8) {
					areaBits = String.format("%08d",
							Integer.parseInt(areaBits));
				}
				areaBits = areaBits.substring(0, 2);
			}
			// Values below 8 keep their full binary text, so byte 5 gives area 5, which
			// resolveRegionCode then maps to 0.
			areaCode = Integer.parseInt(areaBits, 2);
			// Stored sign-extended; queryStation masks these back to 0–255.
			int lineCode = rawRecord[6];
			int stationCode = rawRecord[7];
			return this.queryStation(areaCode, lineCode, stationCode);
		}
	}

	/**
	 * Mirrors getEntryStationInfo. Bus-style records return the same stop as the entry, and rail
	 * records read the area from the second pair of bits of byte 15 and the line and station from
	 * bytes 8 and 9.
	 */
	public String[] getExitStationInfo() {
		if (isGoodsTerminal()) {
			return new String[] { "", "", "" };

		} else if (isBusOnBoard() || this.isCashCharge() || this.isOtherLineTransfer() || this.isBusPlanPurchase()) {
			byte[] busComp = new byte[2];
			busComp[0] = rawRecord[6];
			busComp[1] = rawRecord[7];
			int busCompCode = ByteUtils.bytesToInt(busComp);

			byte[] busPark = new byte[2];
			busPark[0] = rawRecord[8];
			busPark[1] = rawRecord[9];
			int parkCode = ByteUtils.bytesToInt(busPark);
			return queryBusStop(busCompCode, parkCode);
		} else {
			// bits 2-3 of byte 15 hold the exit area code
			String areaBits = Integer.toBinaryString(rawRecord[15] & 0xff);
			int areaCode;
			if (areaBits != null && areaBits.length() >= 4) {
				if (areaBits.length() != 8) {
					areaBits = String.format("%08d",
							Integer.parseInt(areaBits));
				}
				// For byte 0xC5 ("11000101"), bits at indexes 2–3 are "00", giving exit area 0.
				areaBits = areaBits.substring(2, 4);
			}
			areaCode = Integer.parseInt(areaBits, 2);
			int lineCode = rawRecord[8];
			int stationCode = rawRecord[9];
			return queryStation(areaCode, lineCode, stationCode);
		}
	}

	/**
	 * Same big-endian counter that buildHistoryText turns into cumulativeNo text; bytes 0x01 0x02
	 * give 258.
	 */
	public int getCumulativeNo() {
		return (rawRecord[13] & 0xff) * 256 + (rawRecord[14] & 0xff);
	}

	public Date getUseDate() {
		byte[] dateBin = new byte[2];
		dateBin[0] = rawRecord[4];
		dateBin[1] = rawRecord[5];
		// packed date: year offset from 2000 in the high bits, then 4-bit month and 5-bit day
		int date = ByteUtils.bytesToInt(dateBin);
		Calendar cal = Calendar.getInstance();
		// Example: 11914 gives 11914>>9 = 23 for the year 2023, (372 & 15) = 4 for April (set as 3
		// because Calendar months start at 0), and 11914 & 31 = 10 for the day.
		cal.set(Calendar.YEAR, (date >> 9) + 2000);
		cal.set(Calendar.MONTH, ((date >> 5) & 15) - 1);
		cal.set(Calendar.DAY_OF_MONTH, date & 31);
		// Only goods terminals carry a time in bytes 6–7 (hour in the top 5 bits, minute in the
		// next 6); for example, 29632 gives 14:30, and the low 5 bits are ignored.
		if (this.isGoodsTerminal())
		{
			byte[] timeBin = new byte[2];
			timeBin[0] = rawRecord[6];
			timeBin[1] = rawRecord[7];
			int time = ByteUtils.bytesToInt(timeBin);
			cal.set(Calendar.HOUR_OF_DAY, (time >> 11));
			cal.set(Calendar.MINUTE, ((time >> 5) & 0x3f));
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
		}
		return cal.getTime();
	}

	public String getUsageName() {
		return describeUsage(rawRecord[1]);
	}

	public String getCumulativeNoText() {
		return cumulativeNoText;
	}

	/**
	 * Checks only the first 16 bytes, which is the record size every other method reads.
	 */
	public boolean isAllZero() {
		for (int i = 0; i < 16; i++) {
			if ((rawRecord[i] & 0xff) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A blank card has byte 3 equal to 0x80 and all other 15 bytes zero; an all-zero record is
	 * therefore not blank.
	 */
	public boolean isBlankCard() {
		for (int i = 0; i < 16; i++) {
			if (i == 3) {
				if ((rawRecord[i] & 0xff) != 0x80) {
					return false;
				}
			} else {
				if ((rawRecord[i] & 0xff) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isCashCharge() {
		if ((rawRecord[1] & 0xff) == 0x1f) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCashCharge(byte[] rec) {
		if ((rec[1] & 0xff) == 0x1f) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBusPlanPurchase() {
		if ((rawRecord[1] & 0xff) == 0x23) {
			return true;
		} else {
			return false;
		}
	}

	private int resolveRegionCode(int lineCode, int areaCode) {
		int areaId;
		if ((lineCode & 0xff) <= 127) {
			areaId = 0;
		} else if ((lineCode & 0xff) >= 128 && areaCode == 0) {
			areaId = 0;
		} else if ((lineCode & 0xff) >= 128 && areaCode == 1) {
			areaId = 1;
		} else if ((lineCode & 0xff) >= 128 && areaCode == 2) {
			areaId = 2;
		} else if ((lineCode & 0xff) >= 128 && areaCode == 3) {
			areaId = 3;
		} else {
			areaId = 0;
		}
		return areaId;
	}

	/**
	 * Only the low 8 bits are compared, so a sign-extended byte such as 0xC7 still matches; any
	 * unlisted code gives "不明".
	 */
	public String describeDevice(int deviceCode) {
		switch (deviceCode & 0xff) {
		case 0x03:
			return "乗越精算機";
		case 0x04:
			return "携帯型端末";
		case 0x05:
			return "バス等車載端末";
		case 0x07:
			return "カード券売機";
		case 0x08:
		case 0x12:
		case 0x13:
		case 0x14:
			return "自動券売機";
		case 0x09:
			return "入金機(クイックチャージ)";
		case 0x15:
			return "定期券発売機";
		case 0x16:
			return "自動改札機";
		case 0x17:
			return "簡易改札機";
		case 0x18:
			return "窓口端末";
		case 0x19:
			return "窓口端末(みどりの窓口)";
		case 0x1A:
			return "改札端末";
		case 0x1b:
			return "携帯電話";
		case 0x1c:
			return "乗継精算機";
		case 0x1d:
			return "他社線乗換自動改札機";
		case 0x1e:
			return "窓口端末";
		case 0x1f:
			return "簡易入金機";
		case 0x20:
			return "精算機(東京モノレール)";
		case 0x21:
			return "入金機(PiTaPa)";
		case 0x22:
			return "窓口処理機/簡易改札機";
		case 0x23:
			return "新幹線改札機";
		case 0x24:
			return "車内補充券発行機";
		case 0x25:
			return "簡易改札機";
		case 0x34:
			return "カード発売機(せたまる)";
		case 0x35:
			return "車内入金機(せたまる)";
		case 0x36:
			return "車内簡易改札機(せたまる)";
		case 0xC7:
			return "物販端末";
		case 0xC8:
			return "自動販売機";
		case 0xC9:
		case 0xCA:
		case 0xCB:
			return "物販端末";
		case 0x48:
		case 0x46:
			return "VIEW ALTTE";
		default:
			return "不明";
		}

	}

	/**
	 * An unlisted code returns an empty string, which buildHistoryText treats as no note and
	 * leaves unwrapped.
	 */
	public String getTypeNote(int typeCode) {
		switch (typeCode & 0xff) {
		case 1:
			return "入場";
		case 2:
			return "定期外";
		case 3:
			return "定期外出場";
		case 4:
			return "定期外入場";
		case 5:
			return "乗継";
		case 0x0e:
			return "窓口出場";
		default:
			return "";
		}
	}

	/**
	 * Masked to 8 bits like describeDevice. Several codes share a label (for example, 0x0d, 0x0f,
	 * 0x19, 0x1A and 0x99 all give the bus fare label), and unlisted codes give "不明".
	 */
	public String describeUsage(int usageCode) {
		switch (usageCode & 0xff) {
		case 0x01:
			return "運賃支払";
		case 0x02:
			return "チャージ";
		case 0x03:
			return "きっぷ購入";
		case 0x04:
			return "精算";
		case 0x05:
			return "乗越精算";
		case 0x06:
			return "改札窓口処理";
		case 0x07:
			return "新規発行";
		case 0x08:
			return "窓口控除";
		case 0x0c:
			return "運賃支払";
		case 0x0d:
		case 0x0f:
			return "バス運賃支払";
		case 0x10:
		case 0x11:
			return "再発行処理";
		case 0x13:
			return "新幹線利用";
		case 0x14:
			return "入場時オートチャージ";
		case 0x15:
			return "出場時オートチャージ";
		case 0x17:
			return "オートチャージ";
		case 0x18:
			return "バスチャージ";
		case 0x19:
		case 0x1A:
			return "バス運賃支払";
		case 0x1B:
			return "バス精算";
		case 0x1F:
			return "入金";
		case 0x1D:
			return "バス等券購入";
		case 0x46:
			return "物品購入";
		case 0x23:
			return "バス路面電車企画券購入";
		case 0x33:
			return "取消(残高返金)";
		case 0x4A:
			return "物品購入取消";
		case 0x48:
			return "特典チャージ";
		case 0x49:
			return "レジ入金";
		case 0x4B:
			return "入物 (入場物販)";
		case 0x83:
			return "精算";
		case 0x84:
			return "精算 (他社精算)";
		case 0x85:
			return "精算 (他社入場精算)";
		case 0x99:
			return "バス運賃支払";
		case 0xc6:
			return "物現 (現金併用物販)";
		case 0xcb:
			return "入物 (入場現金併用物販)";
		default:
			return "不明";
		}
	}

}
