/*
 * Maps rows of T_HISTORY to history objects, each holding a card id, a history number, a raw data
 * blob and a fee string. It runs the statements on that table against a database passed in by the
 * caller, and rows are read by position through fromCursor. insertIfAbsent checks the (card_id,
 * history_no) key before inserting so a repeated entry is written only once. queryLatest picks the
 * newest entry for one card.
 */
package jp.co.lanlelia.ICCardReader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecord {

    private String cardId;

    private String historyNo;

    private byte[] data;

    private String useFee;

    private static HistoryRecord fromCursor(Cursor cur, int index) {
        HistoryRecord hist = new HistoryRecord();
        hist.setCardId(cur.getString(index));
        hist.setHistoryNo(cur.getString(index + 1));
        hist.setData(cur.getBlob(index + 2));
        hist.setUseFee(cur.getString(index + 3));
        return hist;
    }

    /**
     * Removes every history row of the card, not just the entry with this history number.
     */
    public static HistoryRecord deleteHistory(SQLiteDatabase db, HistoryRecord hist) {
        db.execSQL("DELETE FROM T_HISTORY WHERE card_id=? ;", new Object[]{
                        hist.getCardId()
                }
        );
        return hist;
    }

    public static HistoryRecord queryLatest(SQLiteDatabase db, CardRecord card) {
        HistoryRecord hist = null;
        // Sorting history_no descending with a limit of 1 returns the highest number; history_no
        // is an INTEGER column, so 10 sorts above 9. With no rows the method returns null.
        Cursor cur = db.query("T_HISTORY", null, "card_id=?", new String[]{card.getCardId()}, null, null,
                "history_no DESC", "1"
        );
        if (cur == null) {
            return hist;
        }
        try {
            while (cur.moveToNext()) {
                hist = fromCursor(cur, 0);
            }
        } finally {
            cur.close();
        }
        return hist;
    }

    public static HistoryRecord insertIfAbsent(SQLiteDatabase db, HistoryRecord hist) {
        Cursor cur = db.query("T_HISTORY", null, "card_id=? and history_no=?",
                new String[]{hist.getCardId(), hist.getHistoryNo()}, null, null, null
        );
        if (cur != null) {
            try {
                // An existing row comes back as a new object read from the table and hist is not
                // written, so the caller can tell the cases apart by whether the returned object
                // is hist.
                if (cur.moveToNext()) {
                    return fromCursor(cur, 0);
                }
            } finally {
                cur.close();
            }
        }
        db.execSQL("INSERT INTO T_HISTORY(card_id, history_no, data0, use_fee) VALUES (?, ?, ?, ?);",
                new Object[]{
                        hist.getCardId(), hist.getHistoryNo(), hist.getData(), hist.getUseFee()
                }
        );
        return hist;
    }

    public static List<HistoryRecord> queryHistory(SQLiteDatabase db, String whereClause, String orderBy) {
        List<HistoryRecord> list = new ArrayList<>();
        // As in CardRecord.queryCards, a null whereClause returns all rows.
        Cursor cur = db.query("T_HISTORY", null, whereClause, null, null, null, orderBy);
        if (cur == null) {
            return list;
        }
        try {
            while (cur.moveToNext()) {
                list.add(fromCursor(cur, 0));
            }
        } finally {
            cur.close();
        }
        return list;
    }

    public String getCardId() {
        return cardId;
    }

    public byte[] getData() {
        return data;
    }

    public String getHistoryNo() {
        return historyNo;
    }

    public String getUseFee() {
        return useFee;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setHistoryNo(String historyNo) {
        this.historyNo = historyNo;
    }

    public void setUseFee(String useFee) {
        this.useFee = useFee;
    }
}
