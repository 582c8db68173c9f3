/*
 * Keeps one SQLite database file at DATABASE_PATH shared across the process, with reference
 * counting: open() opens it on the first unmatched call, close() closes it once every open() has
 * been matched, and forceClose() drops it whatever the count. When the opened file's user version
 * differs from Config.DB_VERSION, the file is overwritten with the first entry of the zipped
 * asset, and the version is stamped only if that extraction completed. The transaction methods act
 * on the shared handle, so open() must have run before them.
 */
package com.ralrilio.manager.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.ralrilio.Config;
import com.ralrilio.RalriLio;
import com.ralrilio.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class DbConnector {

	public static final String DATABASE_ZIP_NAME = "traffi.zip";
	public static final String DATABASE_NAME = "traffi.jpg";

	/**
	 * Built once when the class loads, from the data directory and the package name, so the
	 * application context must already exist the first time this class is touched.
	 */
	public static String DATABASE_PATH = Environment.getDataDirectory() + "/data/" + RalriLio.getAppContext().getPackageName() + "/" + DATABASE_NAME;

	private static SQLiteDatabase mDb;

	/**
	 * Counts open() calls not yet matched by close(); open() resets it when the handle is missing
	 * or already closed.
	 */
	private static int mOpenCount = 0;

	/**
	 * Written by copyDataBase and read straight after it in open(); a failed copy leaves the
	 * version unstamped, so the next first open tries the copy again.
	 */
	private static boolean mCopySucceeded = false;

	public synchronized void beginTransaction() {
		mDb.beginTransaction();
	}

	public synchronized void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public synchronized void endTransaction() {
		mDb.endTransaction();
	}

	public static synchronized boolean isDatabaseAccessible() {
		File database = new File(DATABASE_PATH);
		return database.exists() && !database.isDirectory(); }

	public static synchronized SQLiteDatabase open() {
		// If the handle was closed elsewhere, the count restarts at zero so the file is reopened
		// instead of a closed handle being returned.
		if (mDb == null || !mDb.isOpen()) {
			mOpenCount = 0;
		}

		if (mOpenCount == 0) {
			mDb = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			// Replace the database with the bundled copy when the version differs
			if(mDb.getVersion() != Config.DB_VERSION) {
				mDb.close();
				copyDataBase();
				// Reopened whether or not the copy worked; CREATE_IF_NECESSARY creates an empty
				// file if none is present.
				mDb = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.CREATE_IF_NECESSARY);
				if (mCopySucceeded) {
					mDb.setVersion(Config.DB_VERSION);
				}
			}
		}
		mOpenCount++;
		return mDb;
	}

	public static synchronized void close() {
		mOpenCount--;
		if (mOpenCount == 0) {
			mDb.close();
		}
	}

	public static synchronized void forceClose() {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
			mDb = null;
			mOpenCount = 0;
		}
	}

	/**
	 * IO failures are logged and not thrown, which leaves mCopySucceeded false for open() to see.
	 */
	private static void copyDataBase(){

		mCopySucceeded = false;
		try (InputStream assetStream = RalriLio.getAppContext().getAssets().open(DATABASE_ZIP_NAME);
		     ZipInputStream zis = getFileFromZip(assetStream)) {
			if(zis == null){
				throw new IOException("Database file is missing from archive.");
			} else {
				try (OutputStream outs = new FileOutputStream(DATABASE_PATH)) {
					writeExtractedFileToDisk(zis, outs);
				}
				mCopySucceeded = true;
			}

		} catch (IOException e) {
			Logger.debug("Error copying base db from assets" + e.getMessage());
			Logger.debug("ERROR" + e.getCause());
		}
	}

	/**
	 * Returns the stream positioned at the first entry's data, or null when the archive has no
	 * entries; any later entries are never read.
	 */
	private static ZipInputStream getFileFromZip(InputStream zipFileStream) throws IOException {
		ZipInputStream zis = new ZipInputStream(zipFileStream);
		ZipEntry ze;
		// there should always be only one instance inside the zip archive
		if ((ze = zis.getNextEntry()) != null) {
			Logger.debug("Extracting database file: " + ze.getName());
			return zis;        }
		return null;
	}

	private static void writeExtractedFileToDisk(ZipInputStream in, OutputStream outs) throws IOException {
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the current entry, which ends the loop.
		while((length = in.read(buffer)) > 0) {
			outs.write(buffer, 0, length);
		}
		outs.flush();
		outs.close();
		in.close();
	}
}
