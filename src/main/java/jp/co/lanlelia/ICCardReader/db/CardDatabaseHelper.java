/*
 * Opens the SQLite database IC_DATABASE_HIST.db at schema version 2 and creates or upgrades its
 * two tables: M_CARD for cards and T_HISTORY for history entries keyed by card and history number.
 * The static query and execute helpers each build a fresh helper, open the database, hand it to a
 * DbCallback and close it afterwards. CardRecord and HistoryRecord run their statements inside
 * those callbacks.
 */
package jp.co.lanlelia.ICCardReader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CardDatabaseHelper extends SQLiteOpenHelper {

    private String databasePath = "%1$s/databases/";

    private SQLiteDatabase database;

    public CardDatabaseHelper(Context context) {
        // Version 2 makes SQLiteOpenHelper call onUpgrade with oldVersion 1 for a database file
        // created at version 1.
        super(context, "IC_DATABASE_HIST.db", null, 2);
        this.databasePath = String.format(this.databasePath, context.getFilesDir().getParent());
    }

    /**
     * Each call opens a new instance and closes the database in finally after the result is taken,
     * so the callback must not keep the database or any cursor it opened.
     */
    public static <T> T query(Context context, DbCallback<T> callback) {
        CardDatabaseHelper instance = new CardDatabaseHelper(context);
        SQLiteDatabase db = instance.getReadableDatabase();
        try {
            return callback.run(db);
        } finally {
            db.close();
        }
    }

    /**
     * Same open and close steps as query, but the callback's result is dropped.
     */
    public static <T> void execute(Context context, DbCallback<T> callback) {
        CardDatabaseHelper instance = new CardDatabaseHelper(context);
        SQLiteDatabase db = instance.getReadableDatabase();
        try {
            callback.run(db);
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // M_CARD
        String sql = "" +
                "create table M_CARD (" +
                "    card_id TEXT primary key" +
                " , card_name TEXT" +
                " , card_image TEXT" +
                " , card_type TEXT" +
                ");";
        db.execSQL(sql);
        // T_HISTORY
        sql = "" +
                "create table T_HISTORY (" +
                "    card_id TEXT" +
                " , history_no INTEGER" +
                " , data0 BLOB" +
                " , use_fee TEXT" +
                " , primary key(card_id, history_no)" +
                ");";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database at version 1 or lower gets card_type added if it lacks it; a new database
        // already has it from onCreate and never reaches this.
        if (oldVersion <= 1) {
            SchemaMigrator.ensureCardTypeColumn(db);
        }
    }

    public interface DbCallback<T> {
        T run(SQLiteDatabase db);
    }

}
