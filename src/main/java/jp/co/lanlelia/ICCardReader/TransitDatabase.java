package jp.co.lanlelia.ICCardReader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Station and bus-stop names looked up by TransitRecord. The tables are filled by initData from
 * res/raw/transit_data.csv: lines starting with "station," give area, line and station codes (in
 * decimal) and company, line and station names; lines starting with "bus," give company and stop
 * codes (lowercase hex without padding) and company and stop names. Blank lines and lines starting
 * with "#" are skipped.
 */
public class TransitDatabase extends SQLiteOpenHelper {

	public static final String[] stationColumns = { "area_code", "line_code", "station_code",
			"company_name", "line_name", "station_name" };

	public static final String[] busColumns = { "company_code", "stop_code",
			"company_name", "stop_name" };

	private Context context;

	public TransitDatabase(Context context) {
		super(context, "transit.db", null, 1);
		this.context = context;
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql("StationTable", stationColumns));
		db.execSQL(createSql("BusTable", busColumns));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Empties both tables and fills them again from the data file in one transaction.
	 */
	public void initData() throws IOException {
		SQLiteDatabase db = getDatabase();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.transit_data), "UTF-8"));
		db.beginTransaction();
		try {
			db.delete("StationTable", null, null);
			db.delete("BusTable", null, null);
			SQLiteStatement station = db.compileStatement(insertSql("StationTable", stationColumns));
			SQLiteStatement bus = db.compileStatement(insertSql("BusTable", busColumns));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split(",", -1);
				if (fields[0].equals("station") && fields.length == stationColumns.length + 1) {
					insert(station, fields);
				} else if (fields[0].equals("bus") && fields.length == busColumns.length + 1) {
					insert(bus, fields);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			reader.close();
		}
	}

	private static void insert(SQLiteStatement statement, String[] fields) {
		statement.clearBindings();
		for (int i = 1; i < fields.length; i++) {
			statement.bindString(i, fields[i].trim());
		}
		statement.executeInsert();
	}

	private static String createSql(String table, String[] columns) {
		StringBuilder sb = new StringBuilder("create table " + table
				+ " (_id INTEGER primary key autoincrement");
		for (String column : columns) {
			sb.append(", ").append(column).append(" TEXT");
		}
		return sb.append(")").toString();
	}

	private static String insertSql(String table, String[] columns) {
		StringBuilder sb = new StringBuilder("insert into " + table + " (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(columns[i]);
			marks.append(i == 0 ? "?" : ", ?");
		}
		return sb.append(") values (").append(marks).append(")").toString();
	}
}
