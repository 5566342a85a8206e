/*
 * Decodes one card history block and reports it in several places. The layout read here is byte 0
 * for the type code, bytes 2-3 for the sequence number, bytes 4-7 for a packed date and time,
 * bytes 8-11 for the amount and bytes 12-15 for the balance, all big-endian. buildSummary builds
 * the display text, pushes the block and balance into caches chosen by mode and, outside mode 1,
 * adds an export tag. It also fills the date and cumulative number fields that saveToHistory and
 * saveToAltHistory pass on, so those calls record empty strings if they run before buildSummary.
 */
package jp.co.lanlelia.ICCardReader;

import android.content.Context;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import bytes.ByteUtils;
import jp.co.lanlelia.ICCardReader.cache.CardListCache;
import jp.co.lanlelia.ICCardReader.cache.IdCache;
import jp.co.lanlelia.ICCardReader.cache.ReaderSession;
import jp.co.lanlelia.ICCardReader.csvexport.ExportRecord;

public class EdyRecord {

	/**
	 * Indices up to 0x0f are read, so the array needs at least 16 bytes; it is stored by
	 * reference, not copied.
	 */
	protected byte[] data;
	private String cumulativeLabel = "";
	private String cumulativeNumber = "";
	private String date = "";

	private static NumberFormat currencyFormat;
	static {
		// Yen formatting with no fraction digits, held in a static field and shared by every
		// instance.
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.JAPAN);
		nf.setMaximumFractionDigits(0);
		currencyFormat = nf;
	}

	public EdyRecord(byte[] data, Context context) {
		this.data = data;
	}
	
	private String getBalanceAfter() {
        byte[] balanceBytes = new byte[]{
        		data[0x0c], data[0x0d], data[0x0e],data[0x0f]};
        // Signed big-endian int; for example, bytes 00 00 03 E8 give "1000".
        return String.valueOf(ByteBuffer.wrap(balanceBytes).getInt());
	}
	
	private String getTypeName() {
		return nameOfType(data[0x00]);
	}
	
	public void saveToHistory() {
		String device = placeholderText();
		String payment = "";
		String recharge = "";
		// Charge types put the amount in the recharge column and all other types put it in
		// payment; the line and station arguments stay empty for these records.
		if (isCharge()) {
			recharge = getUsageAmount();
		} else {
			payment = getUsageAmount();
		}
		
		CardHistory.getInstance().addEntry(date,
			device, getTypeName(),
			"", "", "", "",
			getBalanceAfter(),
			payment,
			recharge,
			cumulativeNumber);
	}
	
	public void saveToAltHistory() {
		String device = placeholderText();
		String payment = "";
		String recharge = "";
		if (isCharge()) {
			recharge = getUsageAmount();
		} else {
			payment = getUsageAmount();
		}
		
		CardListCache.getInstance().addRow(date,
				device, getTypeName(),
				"", "", "", "",
				getBalanceAfter(),
				payment,
				recharge,
				cumulativeNumber);
	}

	public byte[] getData() {
		return data;
	}
	
	public int getRecordKind() {
		int type = 0;
		// Masking treats the byte as 0-255, so 0x02 and 0x04 map to kind 2, 0x20 to kind 1 and any
		// other code to kind 3.
		int typeCode = data[0x00] & 0xff;
		switch (typeCode) {
		case 0x02:
		case 0x04:
			type = 2;
			break;
		case 0x20:
			type = 1;
			break;
		default:
			type = 3;
		}
		return type;
	}

	public String buildSummary(int mode, String amount) {
        // Mode 1 sends the block and balance to RawDataCache and SelectionHolder. Every other mode uses
        // ReaderSession and IdCache and also adds an export tag.
        if (1 == mode) {
    		RawDataCache.getInstance().addRawData(data);
        } else {
        	ReaderSession.getInstance().addFrame(data);
        }
        
        StringBuilder sb = new StringBuilder(20);
        sb.append(" (" + "\u7d2f\u7a4dNo:");
        // getSequenceNo returns a signed short, so bytes FF FF give -1 rather than 65535.
        cumulativeNumber = String.valueOf(getSequenceNo());
        cumulativeLabel = sb.append(String.valueOf(getSequenceNo()))
        	.append(")")
        	.toString();
		sb = new StringBuilder();
		// Both amounts come from String.valueOf(int), so Long.parseLong always gets a valid
		// number.
		sb.append("<B>" + "\u5229\u7528\u91d1\u984d\uff1a" + 
				currencyFormat.format(Long.parseLong(getUsageAmount()))
				+ "</B>"
				+ "\u3000\u3000"
				+ "(<B>" + "\u5229\u7528\u5f8c\u6b8b\u9ad8\uff1a" + " "+
				currencyFormat.format(Long.parseLong(getBalanceAfter())) +
				"</B>)\n");
		date = formatDate(true);
		sb.append("\u65e5\u4ed8\uff1a " + date + "\n");
		sb.append(
				"\u5185\u5bb9\uff1a " + getTypeName() + "\n");
		long balance = Long.valueOf(getBalanceAfter());
		if (1 == mode) {
			SelectionHolder.getInstance().addBalance(balance);
		} else {
			IdCache.getInstance().addBalance(balance);
		}
		String text = sb.toString();
        // The last append ends with a newline, so this always strips it.
        if (text.endsWith("\n")) {
            text = text.substring(0,text.length()-1);
        }
        if (!(1 == mode)) {
	        ExportRecord tagrecord = new ExportRecord();
	        String label = date;
	        // Keeps the first 10 characters, the yyyy/MM/dd part, and drops the time.
	        if (label.length() >= 10) {
	        	label = date.substring(0, 10);
	        }
	        tagrecord.setLabel(label);
	        // Charge kinds get position 2; payments and unknown types get position 1.
	        if (2 == getRecordKind()) {
	        	tagrecord.setPosition(2);
	        } else {
	        	tagrecord.setPosition(1);
	        }
	        tagrecord.setText(text);
	        ReaderSession.getInstance().getTags().add(tagrecord);
        }
        return text;
	}

	public String formatDate(boolean withTime) {
        byte[] dateBytes = new byte[]{
        		data[0x04], data[0x05], data[0x06], data[0x07]};

        String dateBits = ByteUtils.toBinaryString(dateBytes);

        // Bits 1-14: days since 2000-01-01, bits 15-31: seconds of the day
        String daytext = dateBits.substring(1, 15);
        String timetext = dateBits.substring(15, 32);
        // The substrings need dateBits to be at least 32 characters. day ranges over 0-16383 and
        // time over 0-131071, so time can exceed one day.
        int day = Integer.parseInt(daytext, 2);
        int time = Integer.parseInt(timetext, 2);
		
		Calendar cal = Calendar.getInstance();
		cal.set(2000,	Calendar.JANUARY, 1);
		// Only the year, month and day were set, so the current time of day remains in the
		// calendar, but only the date is printed.
		cal.add(Calendar.DAY_OF_MONTH, day);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

		// Seconds are dropped and hours are not wrapped into the next day: time 45296 gives 12:34,
		// and 90000 gives 25:00 on the same date.
		int hours = time / 3600;
		int minutes = (time % 3600) / 60;
		String hourstext = String.format("%02d", hours);
		String minutestext = String.format("%02d", minutes);
		StringBuilder sb = new StringBuilder(32);
		sb.append(format.format(cal.getTime()));
		if (withTime) {
			sb.append(" ");
			sb.append(hourstext);
			sb.append(":");
			sb.append(minutestext);
		}
		return sb.toString();
	}

	public short getSequenceNo() {
        byte[] sequenceBytes = new byte[]{data[0x02], data[0x03]};
        return ByteBuffer.wrap(sequenceBytes).getShort();
	}

	public String getCumulativeLabel()
	{
		return cumulativeLabel;
	}

	public String getUsageAmount() {
        byte[] amountBytes = new byte[]{
        		data[0x08], data[0x09], data[0x0a],data[0x0b]};
        return String.valueOf(ByteBuffer.wrap(amountBytes).getInt());
	}

	public boolean isCharge() {
		int typeCode = data[0x00] & 0xff;
		switch (typeCode) {
		case 0x02:
		case 0x04:
			return true;
		}
		return false;
	}

	private String placeholderText() {
		return "-";
	}

	/**
	 * Masked the same way as getRecordKind. Unknown codes get the default name.
	 */
	public String nameOfType(int type) {
		String name;
		int typeCode = type & 0xff;
		switch (typeCode) {
		case 0x02:
			name = "\u30c1\u30e3\u30fc\u30b8";
			break;
		case 0x04:
			name = "Edy\u30ae\u30d5\u30c8(\u30d0\u30ea\u30e5\u30fc\u30c1\u30e3\u30fc\u30b8)";
			break;
		case 0x20:
			name = "\u652f\u6255";
			break;
		default:
			name = "\u4e0d\u660e";
		}
		return name;
	}
}
