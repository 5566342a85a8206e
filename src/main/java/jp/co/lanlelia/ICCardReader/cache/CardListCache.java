/*
 * Holds an in-memory table of card rows and header labels that is read back through the CsvSource
 * row and header accessors. Callers add labels with addLabel and rows with addRow, and CardRow
 * turns each row into an eleven-column string array. clear empties both lists before a new set is
 * loaded. One instance is shared through getInstance, so its contents stay between callers until
 * cleared.
 */
package jp.co.lanlelia.ICCardReader.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.lanlelia.ICCardReader.CsvSource;

public class CardListCache extends CsvSource {

    private static CardListCache instance;

    /**
     * Created on the first call and returned on every later one; the private constructor keeps
     * other code from making a second instance.
     */
    public static CardListCache getInstance() {
        if (instance == null) {
            instance = new CardListCache();
        }
        return instance;
    }

    /**
     * Kept in insertion order, so getRow(i) returns the i-th added row.
     */
    private List<CardRow> rows = new ArrayList<>();
    /**
     * Filled only by addLabel and kept apart from rows; nothing ties the label count to the eleven
     * row columns.
     */
    private List<String> labels = new ArrayList<>();

    private CardListCache() {}

    private class CardRow {

        private String[] columns;

        private String extra1 = "";
        private String extra2 = "";
        private String extra3 = "";
        private String extra4 = "";

        /**
         * Layout: 0 cumulativeNo cut at " - ", 1 date, 2 device, 3 type, 4-7 extra slots, 8
         * payment, 9 balance, 10 charge.
         */
        public CardRow(String date, String device, String type, String balance, String payment,
                       String charge, String cumulativeNo
        ) {
            // only the part before " - " goes into the first column
            // "E12 - timeout" becomes "E12". A value without " - " is kept whole, and null or
            // empty values stay as given.
            if (!TextUtils.isEmpty(cumulativeNo)) {
                int index = cumulativeNo.indexOf(" - ");
                if (index > -1) {
                    cumulativeNo = cumulativeNo.substring(0, index);
                }
            }
            // The extra fields are still empty strings here, so columns 4 to 7 start as "" and
            // change only through the setters below.
            columns = new String[]{
                    cumulativeNo,
                    date,
                    device,
                    type,

                    this.extra1,
                    this.extra2,
                    this.extra3,
                    this.extra4,

                    payment,
                    balance,
                    charge
            };
        }

        /**
         * Returns the backing array itself, so a caller that writes into it changes the cached
         * row.
         */
        public String[] getColumns() {
            return columns;
        }

        public void setExtra1(String value) {
            columns[4] = value;
        }

        public void setExtra2(String value) {
            columns[5] = value;
        }

        public void setExtra3(String value) {
            columns[6] = value;
        }

        public void setExtra4(String value) {
            columns[7] = value;
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public String[] getRow(int index) {
        // An index outside 0 to getRowCount()-1 makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return rows.get(index).getColumns();
    }

    @Override
    public int getHeaderCount() {
        return labels.size();
    }

    @Override
    public String getHeader(int index) {
        return labels.get(index);
    }

    /**
     * Arguments land in columns as follows: 0 cumulativeNo cut at " - ", 1 date, 2 device, 3
     * type, 4-7 extra1-extra4, 8 payment, 9 balance, 10 charge.
     */
    public void addRow(String date, String device, String type, String extra1, String extra2,
                       String extra3, String extra4, String balance, String payment, String charge, String cumulativeNo
    ) {
        CardRow cardRow = new CardRow(date, device, type, balance, payment, charge, cumulativeNo);
        // A null or empty extra leaves its column as the empty string set in CardRow, so extra2 =
        // null yields columns[5] = "".
        if (!TextUtils.isEmpty(extra1)) {
            cardRow.setExtra1(extra1);
        }
        if (!TextUtils.isEmpty(extra2)) {
            cardRow.setExtra2(extra2);
        }
        if (!TextUtils.isEmpty(extra3)) {
            cardRow.setExtra3(extra3);
        }
        if (!TextUtils.isEmpty(extra4)) {
            cardRow.setExtra4(extra4);
        }
        rows.add(cardRow);
    }

    public void addLabel(String value) {
        labels.add(value);
    }

    /**
     * Empties labels and rows together; getInstance keeps returning this same, now empty,
     * instance.
     */
    public void clear() {
        labels.clear();
        rows.clear();
    }
}
