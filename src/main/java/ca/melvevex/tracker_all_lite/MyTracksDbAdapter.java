package ca.melvevex.tracker_all_lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stored tracks: MYTRACK rows are the user's My Tracks, SHORTCUT rows back home screen shortcuts.
 * track_type is "sr" (route and stop) or "s" (stop number).
 */
public class MyTracksDbAdapter {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE = DbExportImport.DATABASE_TABLE;

	private static final String KEY_ROWID = "_id";
	private static final String KEY_TRACK_TYPE = "track_type";
	private static final String KEY_SAVE_TYPE = "save_type";
	private static final String KEY_ALIAS = "alias";
	private static final String KEY_AGENCY_ID = "agency_id";
	private static final String KEY_AGENCY_TITLE = "agency_title";
	private static final String KEY_ROUTE_ID = "route_id";
	private static final String KEY_ROUTE_TITLE = "route_title";
	private static final String KEY_STOP_ID = "stop_id";
	private static final String KEY_STOP_TITLE = "stop_title";
	private static final String KEY_STOP_LAT = "stop_lat";
	private static final String KEY_STOP_LON = "stop_lon";
	private static final String KEY_TITLE = "title";

	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " ("
			+ KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TRACK_TYPE + " TEXT, "
			+ KEY_SAVE_TYPE + " TEXT, "
			+ KEY_ALIAS + " TEXT, "
			+ KEY_AGENCY_ID + " TEXT, "
			+ KEY_AGENCY_TITLE + " TEXT, "
			+ KEY_ROUTE_ID + " TEXT, "
			+ KEY_ROUTE_TITLE + " TEXT, "
			+ KEY_STOP_ID + " TEXT, "
			+ KEY_STOP_TITLE + " TEXT, "
			+ KEY_STOP_LAT + " TEXT, "
			+ KEY_STOP_LON + " TEXT, "
			+ KEY_TITLE + " TEXT);";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DbExportImport.DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
		}
	}

	public MyTracksDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public MyTracksDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * agency and route are {id, title} pairs. Returns the new row id, or -1 on failure.
	 */
	public long createVehicleTrack(String trackType, String saveType, String alias,
			String[] agency, String[] route, String stopId, String stopTitle,
			String lat, String lon, String title) {
		ContentValues values = new ContentValues();
		values.put(KEY_TRACK_TYPE, trackType);
		values.put(KEY_SAVE_TYPE, saveType);
		// A null alias is stored as NULL.
		values.put(KEY_ALIAS, alias);
		values.put(KEY_AGENCY_ID, agency[0]);
		values.put(KEY_AGENCY_TITLE, agency[1]);
		values.put(KEY_ROUTE_ID, route[0]);
		values.put(KEY_ROUTE_TITLE, route[1]);
		values.put(KEY_STOP_ID, stopId);
		values.put(KEY_STOP_TITLE, stopTitle);
		values.put(KEY_STOP_LAT, lat);
		values.put(KEY_STOP_LON, lon);
		values.put(KEY_TITLE, title);
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * Returns the cursor moved to its first match. With no match it is empty, and reading it
	 * throws.
	 */
	public Cursor fetchStop(String trackType, String saveType, String stopId) {
		Cursor cursor = mDb.query(DATABASE_TABLE, null,
				KEY_TRACK_TYPE + "=? AND " + KEY_SAVE_TYPE + "=? AND " + KEY_STOP_ID + "=?",
				new String[] { trackType, saveType, stopId }, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns the cursor moved to the row. With no such row it is empty, and reading it throws.
	 */
	public Cursor fetchTrack(long rowId) {
		Cursor cursor = mDb.query(DATABASE_TABLE, null, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * All MYTRACK rows, oldest first. SHORTCUT rows are left out.
	 */
	public Cursor fetchAllTracks() {
		return mDb.query(DATABASE_TABLE, null, KEY_SAVE_TYPE + "=?",
				new String[] { "MYTRACK" }, null, null, KEY_ROWID);
	}

	public boolean deleteTrack(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) }) > 0;
	}
}
