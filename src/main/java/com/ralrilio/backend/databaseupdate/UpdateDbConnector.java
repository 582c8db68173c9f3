package com.ralrilio.backend.databaseupdate;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ralrilio.Config;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replaces the app's database file with a downloaded copy.
 */
public class UpdateDbConnector {
	
	private static SQLiteDatabase mDb;
	
	/**
	 * Update actual database from other one 
	 * @param dataBaseSourcePath the source database location
	 * @throws IOException when the copy fails, after it is logged
	 */
	public static void updateDataBase(String dataBaseSourcePath) throws IOException{ 
		try{
			Logger.debug("Updating database from SD card");
			
			//to update database is mandatory close to avoid exceptions with transactions!
			DbConnector.forceClose();
			
			//copy from external storage into internal storage
			copyDownloadedDatabaseToApplicationFolderFrom(dataBaseSourcePath);
			
			// Gives the copied file Config.DB_VERSION as its version, so its version matches the
			// app's.
			setDatabaseVersionToUpdated();

			// Delete downloaded source database, as the new database now exists in the application folder.
			deleteSourceDatabase(dataBaseSourcePath);
			
			// Runs after the copy, so the timestamp comes from the new data. It is sent as
			// lastSyncTime on the next download.
			PreferencesManager.getInstance().saveSyncTimestamp(getSyncTimStamp());
			
			// Stored in seconds, like the sync timestamp.
			PreferencesManager.getInstance().saveUpdateTimestamp(System.currentTimeMillis() / 1000L);
			
			Logger.debug("Updating database finished!");
		} catch(IOException e){
			Logger.error("Error copying base db from SDCard: " + e.getMessage());
			throw e;
		} catch (SQLiteException e) {
			Logger.error("Error setting database version: " + e.getMessage());
		}
	}
	
	/**
	 * Falls back to the current time in seconds when the stored value is not a number.
	 */
	private static long getSyncTimStamp() {
		long dbDateLong;
		try{
			SettingsDbConnector settingsDbConnector = SettingsDbConnector.open();
			try {
				dbDateLong = Long.parseLong(settingsDbConnector.getDBSyncTime());
			} finally {
				settingsDbConnector.close();
			}
        } catch (NumberFormatException e){
        	Logger.error(e.getMessage());
        	// If it was not yet stored, set as now().
    		dbDateLong = (System.currentTimeMillis() / 1000L);
        }
		return dbDateLong;
	}
	
	/**
	 * Overwrites DbConnector.DATABASE_PATH, so the connection must be closed before this runs.
	 */
	private static void copyDownloadedDatabaseToApplicationFolderFrom(String databaseSourcePath) throws IOException {
		InputStream input = new FileInputStream(databaseSourcePath);
		try {
			OutputStream output = new FileOutputStream(DbConnector.DATABASE_PATH);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while((length = input.read(buffer)) >= 0) {
					output.write(buffer, 0, length);
				}

				output.flush();
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}
	
	private static void setDatabaseVersionToUpdated() throws SQLiteException {
		// CREATE_IF_NECESSARY lets the open succeed even if the file is missing.
		mDb = SQLiteDatabase.openDatabase(DbConnector.DATABASE_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		if(mDb.getVersion() != Config.DB_VERSION){
			mDb.setVersion(Config.DB_VERSION);
		}
		mDb.close();
	}
	
	private static void deleteSourceDatabase(String databaseSourcePath) {
		File oldDB = new File(databaseSourcePath);
		if(!oldDB.delete()){
			Logger.debug("The updateDataBase can not delete file!");
		}
	}
}
