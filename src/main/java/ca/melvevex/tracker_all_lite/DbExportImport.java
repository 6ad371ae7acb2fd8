package ca.melvevex.tracker_all_lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbExportImport {
	public static final String PACKAGE_NAME = "ca.melvevex.tracker_all_lite"; 
	public static final String TAG = DbExportImport.class.getName();
	public static final String DATABASE_NAME = "TrackerDB";
	public static final String DATABASE_TABLE = "TrackerDBTable";
	public static final String DB_DIR_NAME = "BATTBackup";
	public static final String DB_FILE_NAME = "BATT.db";
	/**
	 * These paths are resolved once, when the class loads, and are not re-read later.
	 */
	protected static final File DATABASE_DIRECTORY = new File(Environment
			.getExternalStorageDirectory(), DB_DIR_NAME);
	protected static final File IMPORT_FILE = new File(DATABASE_DIRECTORY,
			DB_FILE_NAME);
	
	/**
	 * This path is built by hand, so PACKAGE_NAME and DATABASE_NAME must match the installed
	 * package and the name the database was created with, or export and restore use a different
	 * file.
	 */
	private static final File DATA_DIRECTORY_DATABASE = new File(Environment
			.getDataDirectory() + "/data/" + PACKAGE_NAME + "/databases/" +
			DATABASE_NAME);
	/** 
	 * Exports the database from the apps internal data 
	 * to external storage. Returns true on success 
	 * 
	 * @return boolean
	 */
	public static boolean exportDb() {  
		boolean exported = false;
 
		if (SdIsPresent()) {
			File exportFile = DATA_DIRECTORY_DATABASE;
			File exportDir = DATABASE_DIRECTORY;
			File backup = new File(exportDir, DB_FILE_NAME);
			
			if (!exportDir.exists()) exportDir.mkdirs();

			try {
				// createNewFile returns false without error when the backup already exists;
				// copyFile then overwrites it.
				backup.createNewFile();
				copyFile(exportFile, backup);
				exported = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return exported;
	}  

	/** 
	 * Restore a previous database by copying it from the SD to the
	 * internal app memory. Returns false if the import fails or
	 * was invalid.
	 * 
	 * @return boolean
	 */
	public static boolean restoreDb() {

		boolean restored = false;

		if (SdIsPresent()) {
			File exportDir = DATA_DIRECTORY_DATABASE;
			File backup = IMPORT_FILE;

			// Valid means the file opens read-only and DATABASE_TABLE can be queried on it.
			if(checkDbIsValid(backup))  {
				if (!backup.exists()) {
					Log.d(TAG, "File does not exist");
				} else {
					try {
						exportDir.createNewFile();
						copyFile(backup, exportDir);
						restored = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} 
  		}

		return restored;
	} 

	/** 
	 * Helper method to check that a database manually pushed to the
	 * backup directory on the sd can be opened and queried.
	 * Returns true if it can.
	 * 
	 * @return boolean
	 */
	protected static boolean importIntoDb(Context ctx) {
		boolean valid = false;
		
		// Returns false before touching the file when external storage is not mounted.
		if (!SdIsPresent()) return false;

		File backup = IMPORT_FILE;

		if (!checkDbIsValid(backup)) {
			valid = false;
		} else {
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), 
						null, SQLiteDatabase.OPEN_READONLY);
				Cursor cur = db.query(true, DATABASE_TABLE, null, null, null, 
						null, null, null, null);
				cur.close();
				db.close();
				valid = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return valid;
	}

	/** 
	 * Checks if a file on the SD is a valid Sqlite database. 
	 * 
	 * @param import_db - file on the sd to check
	 * @return boolean
	 */
	protected static boolean checkDbIsValid(File import_db) {
		// Every exception is logged and turned into false, so callers never see one from here.
		boolean valid = false;
		SQLiteDatabase db = null;

		try {
			db = SQLiteDatabase.openDatabase(import_db.getPath(), 
					null, SQLiteDatabase.OPEN_READONLY);
			Cursor cur = db.query(true, DATABASE_TABLE, null, null, null, null, 
					null, null, null);
			db.close();
			cur.close();
			valid = true;
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Database valid but not the right type");
			e.printStackTrace();
		} catch (SQLiteException e) {
			Log.d(TAG, "Database file is invalid.");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG, "checkDbIsValid encountered an exception");
			e.printStackTrace();
		} finally {
			// A query that throws leaves the database open.
			if (db != null && db.isOpen()) db.close();
		}

		return valid;
	}
	/** 
	 * Helper method for copying databases to and from the 
	 * internal data and the sd directory. 
	 * 
	 * @param src - source file 
	 * @param dst - destination to copy to.
	 * @throws IOException
	 */
	private static void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();  
	    // FileOutputStream truncates dst, so copying from offset 0 to the source size replaces the
	    // old content entirely.
	    FileChannel outChannel = new FileOutputStream(dst).getChannel();  
	    try {  
	        inChannel.transferTo(0, inChannel.size(), outChannel);  
	    } 
	    finally {  
	        if (inChannel != null)  
	            inChannel.close();  
	        if (outChannel != null)  
	            outChannel.close();  
	    }
	} 

	/**
	 * Checks for the present of an sd card.
	 * 
	 * @return boolean
	 */
	public static boolean SdIsPresent() {
		// Only the fully mounted state counts, so read-only external storage reports false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
