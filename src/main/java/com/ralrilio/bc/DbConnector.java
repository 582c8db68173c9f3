/*
 * Gives reference-counted access to one shared SQLiteDatabase stored in the app's data directory
 * under DATABASE_NAME. The first open, or an open after the connection was closed, opens the file.
 * If the file's version differs from Config.DB_VERSION, it is overwritten with the bundled asset
 * copy, and the new version is stamped only when the copy succeeded. Each open raises mOpenCount
 * and each close lowers it, closing the connection at zero; forceClose drops the connection
 * regardless of the count.
 */
package com.ralrilio.bc;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.util.TraffiLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DbConnector {

    public static final String DATABASE_NAME = "traffi.jpg";

    /**
     * Built once at class load from the app context, so that context must exist before this class
     * is first used.
     */
    public static String dbPath = Environment.getDataDirectory() + "/data/" +  ApplicationObjectClass.getAppContext().getPackageName() + "/" + DATABASE_NAME;
    private static SQLiteDatabase mDb;
    /**
     * Number of open calls not yet matched by close; reset to zero whenever the connection is
     * missing or closed.
     */
    private static int mOpenCount;
    /**
     * Result of the latest copyDataBase run.
     */
    private static boolean mCopied;
	
	// Begins a transaction in EXCLUSIVE mode.
    public synchronized void beginTransaction() {
    	mDb.beginTransaction();
    }
    
    // Sets the transaction successful.
    public synchronized void setTransactionSuccessful() {
    	mDb.setTransactionSuccessful();
    }

    // Ends a transaction - contents are committed if it was marked successful.
    public synchronized void endTransaction() {
    	mDb.endTransaction();
    } 
    

	/**
	 * Opens the shared database connection, creating the file if necessary.
	 * If the stored version differs from the configured one, the database is
	 * replaced by the copy from the assets.
	 * 
	 * @return the opened database
	 */
	public synchronized static SQLiteDatabase open() {
        // A connection closed elsewhere resets the count, so the block below reopens it instead of
        // handing out a closed handle.
        if(mDb == null || !mDb.isOpen()) {
        	mOpenCount = 0;
        }

        if(mOpenCount == 0) {		
			mDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
					
				// Example: a file at version 3 with DB_VERSION 4 is closed, replaced from assets
				// and reopened. A failed copy leaves the version unchanged, so the next first open
				// tries again.
				if(mDb.getVersion() != Config.DB_VERSION) {
					mDb.close();
					copyDataBase();						
					mDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);					
					if (mCopied) {
						mDb.setVersion(Config.DB_VERSION);
					}
				}
        }	
        
        mOpenCount++;
        
		return mDb;
	}

	public synchronized static void close() {

        mOpenCount--;
        
        // Closes only when the last matched open is released, so other callers sharing the handle
        // are not cut off.
        if(mOpenCount == 0) {
        	mDb.close();
        }
	}


    /**
     * Closing and nulling mDb makes the next open reopen the file and check its version again.
     */
    public synchronized static void forceClose() {
        if (mDb != null && mDb.isOpen()) {
                mDb.close();
                mDb = null;
                mOpenCount = 0;
        }
}

    private static void copyDataBase() {
        mCopied = false;
        try {
            TraffiLogger.debug("Copying database from assets");
            // Overwrites the database file in place; try-with-resources closes both streams even
            // when a read or write fails.
            try (InputStream myInput = ApplicationObjectClass.getAppContext().getAssets().open(DATABASE_NAME);
                 OutputStream myOutput = new FileOutputStream(dbPath)) {

                byte[] buffer = new byte[1024];
                int length;

                // read returns -1 at the end of the stream; a zero-length read writes nothing.
                while ((length = myInput.read(buffer)) >= 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            }
            // Reached only when every byte was copied without an IOException.
            mCopied = true;
        } catch (IOException e) {
        	TraffiLogger.debug("Error copying base db from assets" + e.getMessage());
        	TraffiLogger.debug("ERROR" + e.getCause());
        }
    }
}
