/*
 * Decodes one card history frame. Bytes 2 through 12 are copied into an 11-byte block and turned
 * into a bit string by ByteUtils.toBinaryString, and fixed bit ranges of that string are read as
 * date, time, balance and amount, while data[1] picks payment, charge or unknown. buildHistoryText
 * registers the frame and balance with mode-dependent caches, builds the display text with bold
 * markers, and fills cumulativeNoText, cumulativeLabel and dateText. saveToHistory and
 * saveToAltHistory read those fields, so they need buildHistoryText to run first; before that they
 * pass empty strings. The currency formatter is static and shared by every instance.
 */
package jp.co.lanlelia.ICCardReader;

import android.content.Context;

import bytes.ByteUtils;

import jp.co.lanlelia.ICCardReader.cache.CardListCache;
import jp.co.lanlelia.ICCardReader.cache.IdCache;
import jp.co.lanlelia.ICCardReader.cache.ReaderSession;
import jp.co.lanlelia.ICCardReader.csvexport.ExportRecord;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.Locale;

public class WaonRecord {

    //カード履歴1件分のデータを解析し、表示用の文字列を作る
    //タイプ(data[1])が支払かチャージかで金額の取り出し位置が変わる

    private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.JAPAN);

    static {
        // Keeps formatted amounts to whole numbers, so 1500 prints with no decimal part.
        currencyFormat.setMaximumFractionDigits(0);
    }

    /**
     * The caller's array, kept by reference and not copied; reads reach up to index 30, so it must
     * hold at least 31 bytes.
     */
    protected byte[] data;

    public WaonRecord(byte[] bytes, Context context) {
        data = bytes;

    }

    /**
     * Returns bits 25–42 of the 11-byte block (data[2..12]) as a decimal string. buildHistoryText
     * shows this value as the post-use balance and also parses it as a long for the balance lists.
     */
    private String getBalanceAfter() {
        byte[] dataCard = new byte[11];
        dataCard[0] = data[2];
        dataCard[1] = data[3];
        dataCard[2] = data[4];
        dataCard[3] = data[5];
        dataCard[4] = data[6];
        dataCard[5] = data[7];
        dataCard[6] = data[8];
        dataCard[7] = data[9];
        dataCard[8] = data[10];
        dataCard[9] = data[11];
        dataCard[10] = data[12];

        String binString = ByteUtils.toBinaryString(dataCard);

        // An 18-bit field, so the balance ranges from 0 to 262143.
        int balance = Integer.parseInt(binString.substring(25, 43), 2);
        return String.format("%d", balance);
    }

    private String getTypeName() {
        return this.getTypeLabel(this.data[1]);
    }

    /**
     * These three fields stay empty until buildHistoryText fills them; both save methods and
     * getCumulativeLabel only read them.
     */
    private String cumulativeNoText = "";
    private String cumulativeLabel = "";
    private String dateText = "";


    public void saveToHistory() {

        String usePart = "";
        String chargePart = "";
        // The amount goes into exactly one of the two slots, chosen by getRecordKind, and the
        // other slot stays an empty string.
        if (isCharge()) {
            chargePart = this.getAmountText();
        } else {
            usePart = this.getAmountText();
        }

        // The empty strings fill the slots for which this decoder has no value.
        CardHistory.getInstance().addEntry(dateText, placeholderText(), getTypeName(), "",
                "", "", "", this.getBalanceAfter(), usePart, chargePart, cumulativeNoText);
    }

    /**
     * Same fields as saveToHistory, written to CardListCache instead. The same ordering rule on
     * buildHistoryText applies.
     */
    public void saveToAltHistory() {
        String usePart = "";
        String chargePart = "";
        if (isCharge()) {
            chargePart = this.getAmountText();
        } else {
            usePart = this.getAmountText();
        }

        CardListCache.getInstance().addRow(dateText, placeholderText(), getTypeName(), "",
                "", "", "", this.getBalanceAfter(), usePart, chargePart, cumulativeNoText);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Masks data[1] to an unsigned value: 0x04 gives 1 (payment), 0x0C or 0x10 gives 2 (charge),
     * and anything else gives 3. For example, data[1] = 0x10 gives 2. isCharge, getAmountText and
     * the CSV position all rely on this result.
     */
    public int getRecordKind() {
        int type = data[1];
        switch (type & 0xFF) {
            case 0x04: //支払い
                return 1;
            case 0x0C: //チャージ
            case 0x10: //チャージ
                return 2;
            default:
                return 3;

        }
    }


    /**
     * mode 1 sends the frame and balance to RawDataCache and SelectionHolder. Any other mode uses
     * ReaderSession and IdCache and also queues a CSV record. This call also sets
     * cumulativeNoText, cumulativeLabel and dateText, which the save methods and
     * getCumulativeLabel read afterwards.
     */
    public String buildHistoryText(int mode, String amount) {

        // Mode 1 registers the raw frame with RawDataCache, and any other mode adds it to the
        // ReaderSession frames.
        if (1 == mode) {
            RawDataCache.getInstance().addRawData(data);
        } else {
            ReaderSession.getInstance().addFrame(data);
        }

        StringBuilder reportLabel = new StringBuilder();
        // The plain number is kept for the save methods, and the label wraps it; a cumulative
        // number of 258 gives " (累積No:258)".
        cumulativeNoText = String.valueOf(readCumulativeNo());
        reportLabel.append(" (累積No:");
        reportLabel.append(String.valueOf(readCumulativeNo()));
        reportLabel.append(")");
        cumulativeLabel = reportLabel.toString();

        StringBuilder sb = new StringBuilder(1024);

        sb.append("<B>利用金額：");
        // getAmountText always returns the digits of an int, so Long.parseLong cannot fail here.
        sb.append(currencyFormat.format(Long.parseLong(getAmountText())));
        sb.append("</B>");

        sb.append("　　(<B>利用後残高： ");
        sb.append(currencyFormat.format(Long.parseLong(getBalanceAfter())));
        sb.append("</B>)");

        sb.append("\n");

        // Also cached in dateText for saveToHistory, saveToAltHistory and the CSV label.
        dateText = formatDate(true);  //yyyy/MM/dd HH:mm
        sb.append("日付： ");
        sb.append(dateText);
        sb.append("\n");
        sb.append("内容： " + getTypeName());
        sb.append("\n");
        // The same balance is parsed again as a long and sent to SelectionHolder in mode 1, or to
        // IdCache in other modes.
        long balance = Long.valueOf(getBalanceAfter());
        if (1 == mode) {
            SelectionHolder.getInstance().addBalance(balance);
        } else {
            IdCache.getInstance().addBalance(balance);
        }

        //最後は必ず改行コードがつく。
        String text = sb.toString();
        // The builder always ends with the newline appended after the type line, so exactly one
        // character is dropped, both from the returned text and from the CSV text.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }

        if (1 != mode) {
            //csvバッファに蓄積
            ExportRecord record = new ExportRecord();
            // Keeps the first 10 characters, the yyyy/MM/dd part. formatDate always gives a
            // four-digit year, so the date is never shorter than 10 characters.
            record.setLabel(dateText.length() >= 10 ? dateText.substring(0, 10) : dateText);  //yyyy/MM/dd
            // Charges get position 2, while payments and unknown types get position 1.
            if (2 == getRecordKind()) {
                record.setPosition(2);
            } else {
                record.setPosition(1);
            }
            record.setText(text);
            ReaderSession.getInstance().getTags().add(record);
        }

        return text;
    }

    /**
     * Reads the bit layout from the start of the 11-byte block: bits 0–4 are the years after 2005,
     * 5–8 the month, 9–13 the day, 14–18 the hour and 19–24 the minute. bTime adds " HH:mm" to the
     * date.
     */
    public String formatDate(boolean bTime) {
        byte[] dataDate = new byte[11];
        dataDate[0] = data[2];
        dataDate[1] = data[3];
        dataDate[2] = data[4];
        dataDate[3] = data[5];
        dataDate[4] = data[6];
        dataDate[5] = data[7];
        dataDate[6] = data[8];
        dataDate[7] = data[9];
        dataDate[8] = data[10];
        dataDate[9] = data[11];
        dataDate[10] = data[12];

        String bytes = ByteUtils.toBinaryString(dataDate);

        String year = bytes.substring(0, 5);
        String month = bytes.substring(5, 9);
        String day = bytes.substring(9, 14);

        String hour = bytes.substring(14, 19);
        String minute = bytes.substring(19, 25);

        // A 5-bit year gives 2005 to 2036; for example, bits 10010 (18) give 2023.
        String year_s = String.format("%04d", Integer.parseInt(year, 2) + 2005);
        String month_s = String.format("%02d", Integer.parseInt(month, 2));
        String day_s = String.format("%02d", Integer.parseInt(day, 2));
        String hour_s = String.format("%02d", Integer.parseInt(hour, 2));
        String minute_s = String.format("%02d", Integer.parseInt(minute, 2));

        StringBuilder sb = new StringBuilder(32);
        sb.append(year_s);
        sb.append("/");
        sb.append(month_s);
        sb.append("/");
        sb.append(day_s);
        if (bTime) {
            sb.append(" ");
            sb.append(hour_s);
            sb.append(":");
            sb.append(minute_s);
        }
        return sb.toString();
    }

    /**
     * Reads data[29..30] big-endian, the ByteBuffer default. Example: 0x01 0x02 gives 258. The
     * result is unsigned, 0 to 65535. Needs data to hold at least 31 bytes.
     */
    public int readCumulativeNo() {
        byte[] noBytes = new byte[2];
        noBytes[0] = data[29];
        noBytes[1] = data[30];
        return ByteBuffer.wrap(noBytes).getShort() & 0xFFFF;
    }

    public String getCumulativeLabel() {
        return cumulativeLabel;
    }

    /**
     * Charges read the 17 bits at 61–77, and other records read the 18 bits at 43–60, which follow
     * the balance bits. For example, payment bits holding 1000 give "1000".
     */
    public String getAmountText() {
        byte[] dataCard = new byte[11];

        dataCard[0] = data[2];
        dataCard[1] = data[3];
        dataCard[2] = data[4];
        dataCard[3] = data[5];
        dataCard[4] = data[6];
        dataCard[5] = data[7];
        dataCard[6] = data[8];
        dataCard[7] = data[9];
        dataCard[8] = data[10];
        dataCard[9] = data[11];

        dataCard[10] = data[12];

        String bytes = ByteUtils.toBinaryString(dataCard);
        int amount = 0;
        String amountText = "";
        if (isCharge()) {
            amount = Integer.parseInt(bytes.substring(61, 78), 2);
            amountText = String.format("%d", amount);
        } else {
            amount = Integer.parseInt(bytes.substring(43, 61), 2);
            amountText = String.format("%d", amount);
        }
        return amountText;
    }

    public boolean isCharge() {
        return getRecordKind() == 2;
    }

    private String placeholderText() {
        return "-";
    }

    /**
     * Must list the same codes as getRecordKind, or the label and the charge/payment handling will
     * disagree.
     */
    public String getTypeLabel(int typeCode) {
        switch (typeCode & 0xFF) {
            case 0x04: //支払い
                return "支払";
            case 0x0c: //チャージ
            case 0x10: //チャージ
                return "チャージ";
            default:
                return "不明";

        }
    }


}
