package jp.co.lanlelia.ICCardReader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SchemaMigrator {

    private String name;

    public static void ensureCardTypeColumn(SQLiteDatabase db) {
        List<SchemaMigrator> columns = listColumns(db, "M_CARD");
        if (columns == null) {
            return;
        }
        boolean found = false;
        for (SchemaMigrator column : columns) {
            // Lowercasing the stored name makes the match case-insensitive, so a column declared
            // as CARD_TYPE also counts and is not added again.
            if ("card_type".equals(column.getName().toLowerCase())) {
                found = true;
                break;
            }
        }
        if (!found) {
            addCardTypeColumn(db);
        }
    }

    public static void addCardTypeColumn(SQLiteDatabase db) {
        db.execSQL("alter table M_CARD add card_type text ;");
    }

    private static SchemaMigrator readColumnInfo(Cursor cur, int index) {
        SchemaMigrator card = new SchemaMigrator();
        card.setCid(cur.getString(index));
        card.setName(cur.getString(index + 1));
        card.setType(cur.getString(index + 2));
        card.setNotNull(cur.getString(index + 3));
        card.setDefaultValue(cur.getString(index + 4));
        card.setPrimaryKey(cur.getString(index + 5));
        return card;
    }

    public static List<SchemaMigrator> listColumns(SQLiteDatabase db, String table) {
        List<SchemaMigrator> list = new ArrayList<>();
        Cursor cur = db.rawQuery("PRAGMA table_info('" + table + "');", null);
        if (cur == null) {
            return list;
        }
        try {
            while (cur.moveToNext()) {
                list.add(readColumnInfo(cur, 0));
            }
        } finally {
            cur.close();
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public void setCid(String cid) {
    }

    public void setDefaultValue(String defaultValue) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotNull(String notNull) {
    }

    public void setPrimaryKey(String primaryKey) {
    }

    public void setType(String type) {
    }
}
