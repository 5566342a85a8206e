/*
 * Decodes one fixed-layout transaction record: byte 0 is the type code, bytes 1-4 the amount, 5-8
 * the balance after use, 9-12 the packed date and time, and 13-14 the cumulative number, so
 * rawData needs at least 15 bytes. buildHistoryEntry is the main entry: it registers the raw bytes
 * and the balance in one of two cache pairs chosen by mode, fills the summary, date and
 * cumulativeNo fields, and returns the display text. saveToHistory and saveToAltHistory copy the
 * same values into CardHistory or CardListCache, reading date and cumulativeNo, which stay empty
 * strings until buildHistoryEntry has run. All instances share one currency formatter.
 */
package jp.co.lanlelia.ICCardReader;

import android.content.Context;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.Locale;

import bytes.ByteUtils;
import jp.co.lanlelia.ICCardReader.cache.CardListCache;
import jp.co.lanlelia.ICCardReader.cache.IdCache;
import jp.co.lanlelia.ICCardReader.cache.ReaderSession;
import jp.co.lanlelia.ICCardReader.csvexport.ExportRecord;

/**
 * Felicaカード情報を保持するためのクラス
 *
 */
public class NanacoRecord {

	/**
	 * The array is kept as given, not copied, and getRawData hands out the same array.
	 */
	protected byte[] rawData;
	private String summary = "";
	private String cumulativeNo = "";
	private String date = "";

	public NanacoRecord(byte[] rawData, Context context) {
		this.rawData = rawData;
	}

	/**
	 * Shared by every instance; the static block sets zero fraction digits once, so amounts print
	 * as whole yen.
	 */
	private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.JAPAN);
	static {
		currencyFormat.setMaximumFractionDigits(0);
	}

	private String getBalanceAfter() {
		byte[] array = new byte[4];
		array[0] = rawData[5];
		array[1] = rawData[6];
		array[2] = rawData[7];
		array[3] = rawData[8];
		// Bytes 5-8 are read big-endian as a signed int; for example 00 00 03 E8 gives "1000".
		int balance = ByteBuffer.wrap(array).getInt();

		return String.valueOf(balance);
	}

	private String getTypeName() {
		// 種別を取得
		return getTypeLabel(rawData[0]);
	}

	/**
	 * The amount goes to the charge column for charge types and to the payment column otherwise,
	 * so exactly one of the two is non-empty.
	 */
	public void saveToHistory() {
		String charge = "";
		String payment = "";
		if (isCharge()) {
			charge = getUsageAmount();
		} else {
			payment = getUsageAmount();
		}

		CardHistory.getInstance().addEntry(
				this.date,
				placeholderText(),
				this.getTypeName(),
				"",
				"",
				"",
				"",
				this.getBalanceAfter(),
				payment,
				charge,
				this.cumulativeNo
		);
	}

	/**
	 * Same row as saveToHistory, sent to CardListCache instead of CardHistory.
	 */
	public void saveToAltHistory() {
		String charge = "";
		String payment = "";
		if (isCharge()) {
			charge = getUsageAmount();
		} else {
			payment = getUsageAmount();
		}

		CardListCache.getInstance().addRow(
				this.date,
				placeholderText(),
				this.getTypeName(),
				"",
				"",
				"",
				"",
				this.getBalanceAfter(),
				payment,
				charge,
				this.cumulativeNo
		);
	}

	public byte[] getRawData() {
		return rawData;
	}

	/**
	 * Kind 2 covers the same three codes that isCharge accepts, so the two methods agree for every
	 * type code; 0x47 is 1, and anything else is 3.
	 */
	public int getRecordKind() {
		int typeCode = rawData[0] & 0xff;
		switch (typeCode) {
		case 0x47:
			return 1;
		case 0x83:
		case 0x6f:
		case 0x70:
			return 2;
		default:
			return 3;
		}
	}

	public String buildHistoryEntry(int mode, String amount) {

		// When mode is 1, the raw data and balance go to RawDataCache and SelectionHolder and no
		// export record is added. Any other value uses ReaderSession and IdCache and adds one.
		if (1 == mode) {
			RawDataCache.getInstance().addRawData(this.rawData);
		} else {
			ReaderSession.getInstance().addFrame(this.rawData);
		}

		// 累積Noの概要を生成
		StringBuilder lineString = new StringBuilder(20);
		lineString.append(" (累積No:");
		// The number is kept as text for the save methods; for example, a cumulative number of 300
		// gives the summary " (累積No:300)".
		this.cumulativeNo = String.valueOf(this.getCumulativeNo());
		lineString.append(String.valueOf(this.getCumulativeNo()));
		lineString.append(")");
		this.summary = lineString.toString();

		// 利用金額をセット
		StringBuilder stringBuilder = new StringBuilder();
		// The decimal strings from the byte readers are parsed back to long, only so the shared
		// formatter can print them as currency.
		stringBuilder
				.append("<B>利用金額：")
				.append(currencyFormat.format(Long.parseLong(this.getUsageAmount())))
				.append("</B>" + "　　(<B>利用後残高： ")
				.append(currencyFormat.format(Long.parseLong(this.getBalanceAfter())))
				.append("</B>)").append("\n");
		// 日付をセット
		this.date = this.formatDate(true);
		// date now holds "YYYY/MM/DD HH:mm" with the time included, and it is the value the save
		// methods later record.
		stringBuilder.append("日付： ").append(this.date).append("\n");
		stringBuilder.append("内容： " + this.getTypeName() + "\n");
		long balance = Long.valueOf(this.getBalanceAfter());

		if (1 == mode) {
			SelectionHolder.getInstance().addBalance(balance);
		} else {
			IdCache.getInstance().addBalance(balance);
		}
		String content = stringBuilder.toString();
		// 一番下に意味のない改行が付いてしまうので除去
		if (content.endsWith("\n")) {
			// The type line always ends with "\n", so exactly one trailing newline is removed each
			// time.
			content = content.substring(0, content.length() - 1);
		}

		if (1 != mode) {
			ExportRecord exportRecord = new ExportRecord();
			// The label is the first 10 characters ("YYYY/MM/DD")
			exportRecord.setLabel((this.date.length() >= 10)
					? this.date.substring(0, 10)
					: this.date);
			// Charge records get position 2 and every other kind gets position 1.
			if (2 == this.getRecordKind()) {
				exportRecord.setPosition(2);
			} else {
				exportRecord.setPosition(1);
			}
			exportRecord.setText(content);
			// The export record is appended to the ReaderSession tags only when mode is not 1.
			ReaderSession.getInstance().getTags().add(exportRecord);
		}
		return content;
	}

	/**
	 * カードの日付情報をビットデータから文字列(YYYY/MM/DD)に変換して返す。<br>
	 * completeがtrueの場合は時刻(HH:mm)も付加する。
	 */
	public String formatDate(boolean complete) {

		String binaryDate = "";
		byte[] dateData = new byte[4];
		// 日付
		dateData[0] = rawData[9];
		dateData[1] = rawData[10];
		dateData[2] = rawData[11];
		dateData[3] = rawData[12];
		// The substrings below need toBinaryString to give 8 characters per byte, 32 in all: 11
		// year bits, 4 month, 5 day, 6 hour and 6 minute.
		binaryDate = ByteUtils.toBinaryString(
				dateData);
		System.out.println("ビット:" + binaryDate);

		// 日付用の各ビットを分割
		String yearStr = binaryDate.substring(0, 11);
		String monthStr = binaryDate.substring(11, 15);
		String dayStr = binaryDate.substring(15, 20);
		String hourStr = binaryDate.substring(20, 26);
		String minStr = binaryDate.substring(26, 32);

		// 日付データに変換
		int year = Integer.parseInt(yearStr, 2) + 2000;
		int month = Integer.parseInt(monthStr, 2);
		int day = Integer.parseInt(dayStr, 2);
		int hour = Integer.parseInt(hourStr, 2);
		int min = Integer.parseInt(minStr, 2);
		// 日付を文字型に変換(可読性のため)
		String strYear = String.format("%04d", year);
		String strMonth = String.format("%02d", month);
		String strDay = String.format("%02d", day);
		String strHour = String.format("%02d", hour);
		String strMin = String.format("%02d", min);
		StringBuilder stringBuilder = new StringBuilder(32);
		stringBuilder
				.append(strYear)
				.append("/")
				.append(strMonth)
				.append("/")
				.append(strDay);
		if (complete) {
			stringBuilder
					.append(" ")
					.append(strHour)
					.append(":")
					.append(strMin);
		}
		return stringBuilder.toString();
	}

	/**
	 * 累積Noを取得
	 */
	public short getCumulativeNo() {
		byte[] buffer = new byte[2];
		buffer[0] = rawData[13];
		buffer[1] = rawData[14];
		// Big-endian signed short: bytes 01 2C give 300, and bytes 80 00 give -32768.
		return ByteBuffer.wrap(buffer).getShort();
	}

	/**
	 * 最後にbuildHistoryEntryで作成した概要を返却する。
	 *
	 * @return 概要
	 */
	public String getSummary() {
		return this.summary;
	}

	/**
	 * 利用金額を取得
	 *
	 * @return 利用金額
	 */
	public String getUsageAmount() {
		byte[] array = new byte[4];
		array[0] = rawData[1];
		array[1] = rawData[2];
		array[2] = rawData[3];
		array[3] = rawData[4];
		// Bytes 1-4 are read big-endian as a signed int, so 00 00 01 F4 gives "500".
		int amount = ByteBuffer.wrap(array).getInt();

		return String.valueOf(amount);
	}

	/**
	 * チャージ判定
	 *
	 * @return true:チャージ false:支払い
	 */
	public boolean isCharge() {
		boolean result = false;
		int typeCode = rawData[0] & 0xff;
		// These are the codes that getTypeLabel names as charge types, and getRecordKind puts them
		// in kind 2.
		if (typeCode == 0x6f || typeCode == 0x70 || typeCode == 0x83) {
			result = true;
		}
		return result;
	}

	private String placeholderText() {
		return "-";
	}

	public String getTypeLabel(int typeCode) {
		// Masking with 0xff lets a negative byte match the unsigned case labels; for example,
		// (byte) 0x83 is -125 and masks back to 0x83.
		switch (typeCode & 0xff) {
			case 0x35:
				return "引継";
			case 0x47:
				return "支払";
			case 0x70:
			case 0x6f:
				return "チャージ";
			case 0x83:
				return "ポイント交換チャージ ";
			default:
				return "不明";
		}
	}
}
