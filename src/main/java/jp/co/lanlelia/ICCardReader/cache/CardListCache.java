package jp.co.lanlelia.ICCardReader.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.lanlelia.ICCardReader.CsvSource;

/**
 * Singleton table source. Labels are the headers, and each row is an eleven-entry array.
 */
public class CardListCache extends CsvSource {

    private static CardListCache instance;

    public static CardListCache getInstance() {
        if (instance == null) {
            instance = new CardListCache();
        }
        return instance;
    }

    private List<CardRow> rows = new ArrayList<>();
    private List<String> labels = new ArrayList<>();

    private CardListCache() {}

    private class CardRow {

        private String[] columns;

        private String extra1 = "";
        private String extra2 = "";
        private String extra3 = "";
        private String extra4 = "";

        /**
         * Layout: 0 pmtFatlErr cut at " - ", 1 extra1, 2 extra2, 3 note, 4-7 extra slots, 8
         * fulFee, 9 useFee, 10 cashCrdHdd.
         */
        public CardRow(String extra1, String extra2, String note, String useFee, String fulFee,
                       String cashCrdHdd, String pmtFatlErr
        ) {
            // only the part before " - " goes into the first column
            String s = "";
            // "E12 - timeout" becomes "E12". A value without " - " is kept whole, and null or
            // empty values stay as given.
            if (!TextUtils.isEmpty(pmtFatlErr)) {
                int index = pmtFatlErr.indexOf(" - ");
                if (index > -1) {
                    s = pmtFatlErr.substring(0, index);
                    pmtFatlErr = s;
                }
            }
            // The extra fields are all "" at this point, so slots 4-7 start empty. The setters
            // overwrite the array entries, not the fields.
            columns = new String[]{
                    pmtFatlErr,
                    extra1,
                    extra2,
                    note,

                    this.extra1,
                    this.extra2,
                    this.extra3,
                    this.extra4,

                    fulFee,
                    useFee,
                    cashCrdHdd
            };
        }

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
        // Returns the cached array itself, so writes by the caller change the stored row.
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
     * Arguments land in columns as follows: 0 fulFee cut at " - ", 1 no, 2 extra0, 3 extra1, 4-7
     * extra2-extra5, 8 extra7, 9 extra6, 10 useFee.
     */
    public void addRow(String no, String extra0, String extra1, String extra2, String extra3,
                       String extra4, String extra5, String extra6, String extra7, String useFee, String fulFee
    ) {
        CardRow cardRow = new CardRow(no, extra0, extra1, extra6, extra7, useFee, fulFee);
        // A null or empty extra leaves its slot as "" rather than null.
        if (!TextUtils.isEmpty(extra2)) {
            cardRow.setExtra1(extra2);
        }
        if (!TextUtils.isEmpty(extra3)) {
            cardRow.setExtra2(extra3);
        }
        if (!TextUtils.isEmpty(extra4)) {
            cardRow.setExtra3(extra4);
        }
        if (!TextUtils.isEmpty(extra5)) {
            cardRow.setExtra4(extra5);
        }
        rows.add(cardRow);
    }

    public void addLabel(String value) {
        labels.add(value);
    }

    /**
     * Clears headers and rows together. Nothing ties the header count to the eleven columns.
     */
    public void clear() {
        labels.clear();
        rows.clear();
    }
}
