/*
 * Maps rows of the M_CARD table to card objects and runs the statements that read and change that
 * table against a database passed in by the caller. Reads go through fromCursor, which copies the
 * first four columns of each row by position; writes use execSQL with bound arguments. upsertCard
 * inserts a row for an unknown card id or updates the type of a known one.
 */
package jp.co.lanlelia.ICCardReader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CardRecord {

    private String cardId;

    private String cardName;

    private String cardImage;

    private String cardType;

    /**
     * No query in this class reads or writes latestUseDate.
     */
    private String latestUseDate;

    /**
     * Relies on the column order card_id, card_name, card_image, card_type declared in onCreate,
     * since the queries select all columns and read them by offset from index.
     */
    private static CardRecord fromCursor(Cursor cur, int index) {
        CardRecord card = new CardRecord();
        card.setCardId(cur.getString(index));
        card.setCardName(cur.getString(index + 1));
        card.setCardImage(cur.getString(index + 2));
        card.setCardType(cur.getString(index + 3));
        return card;
    }

    /**
     * Deletes by card_id only; the other fields of card are ignored and the same object is
     * returned.
     */
    public static CardRecord deleteCard(SQLiteDatabase db, CardRecord card) {
        db.execSQL("DELETE FROM M_CARD WHERE card_id=? ;", new Object[]{
                        card.getCardId()
                }
        );
        return card;
    }

    public static CardRecord upsertCard(SQLiteDatabase db, String cardId, String cardType) {
        CardRecord result = null;
        List<CardRecord> list = new ArrayList<>();
        Cursor cur = db.query("M_CARD", null, "card_id=?", new String[]{cardId}, null, null, null);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    // card_id is the primary key, so at most one row matches and result holds it
                    // after the loop.
                    result = fromCursor(cur, 0);
                    list.add(result);
                }
            } finally {
                cur.close();
            }
        }
        if (list.isEmpty()) {
            db.execSQL(
                    "INSERT INTO M_CARD(card_id, card_name, card_image, card_type) VALUES (?, ?, ?, ?);",
                    new Object[]{
                            cardId, "", "", cardType
                    });
            // The returned record carries only cardId; its name, image and type fields stay null
            // although the inserted row has empty name and image and the given type.
            result = new CardRecord();
            result.setCardId(cardId);
        } else {
            db.execSQL(
                    "UPDATE M_CARD SET card_type=? WHERE card_id=? ;",
                    new Object[]{
                            cardType, cardId
                    });
        }
        return result;
    }

    public static List<CardRecord> queryCards(SQLiteDatabase db, String whereClause, String orderBy) {
        List<CardRecord> list = new ArrayList<>();
        // whereClause is used as written with no bound arguments; a null whereClause returns every
        // card, and a null orderBy leaves the order to SQLite.
        Cursor cur = db.query("M_CARD", null, whereClause, null, null, null, orderBy);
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

    public static CardRecord updateCard(SQLiteDatabase db, CardRecord card) {
        // Writes only name and image; card_type changes only through upsertCard.
        db.execSQL(
                "UPDATE M_CARD SET card_name=?, card_image=? WHERE card_id=? ;",
                new Object[]{
                        card.getCardName(), card.getCardImage(), card.getCardId()
                });
        return card;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardImage() {
        return cardImage;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardType() {
        return cardType;
    }

    public String getLatestUseDate() {
        return latestUseDate;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setNote(String value) {
    }

    public void setLatestUseDate(String value) {
        this.latestUseDate = value;
    }
}
