/*
 * Replaces the application's database file with a downloaded copy and records when that happened.
 * updateDataBase copies the file at route over DbConnector.dbPath in 1024-byte chunks, then opens
 * the copy to set its user version to Config.DB_VERSION. It then deletes the source file and
 * stores in preferences both the settings' DBGenerationTime and the current time in seconds.
 */
package com.ralrilio.bc;

import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.Config;
import com.ralrilio.util.TraffiLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UpdateDbConnector
{

    /**
     * Holds the handle that setDatabaseVersionToUpdated opens, which that method closes again
     * before it returns.
     */
    private static SQLiteDatabase mDb;

    /**
     * The steps run in order: overwrite dbPath, stamp the version, delete the source file. An
     * IOException stops the remaining steps and goes to the caller, and the source file is kept.
     */
    public static void updateDataBase(String route) throws IOException
    {
        try
        {
            TraffiLogger.debug("Updating database from SD card");
            
            copyDownloadedDatabaseToApplicationFolderFrom(route);
            setDatabaseVersionToUpdated();
            deleteSourceDatabase(route);

            //Utolsó frissítés dátumának mentése
            PreferencesConnector.getInstance().saveSyncTimestamp(Long.parseLong(SettingsDbConnector.open().getDBSyncTime()));
            // Milliseconds divided by 1000 give whole seconds, e.g. 1700000000123 ms becomes
            // 1700000000.
            PreferencesConnector.getInstance().saveUpdateTimestamp(System.currentTimeMillis() / 1000L);

            TraffiLogger.debug("Updating database finished!");
        }
        catch (IOException e)
        {
            TraffiLogger.debug("Error copying base db from SDCard: " + e);
            TraffiLogger.debug("ERROR"+ e.getCause());
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }

    private static void copyDownloadedDatabaseToApplicationFolderFrom(String route) throws IOException
    {
        InputStream in = new FileInputStream(route);
        try
        {
            OutputStream myOutput = new FileOutputStream(DbConnector.dbPath);
            try
            {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 only at end of stream, which ends the loop; a read of 0 bytes
                // writes nothing and loops again.
                while ((length = in.read(buffer)) >= 0)
                {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            }
            finally
            {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even when copying fails.
                myOutput.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    private static void setDatabaseVersionToUpdated()
    {
        mDb = SQLiteDatabase.openDatabase(DbConnector.dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        // CREATE_IF_NECESSARY makes a missing path yield a new empty database rather than an
        // error.
        if(mDb.getVersion() != Config.DB_VERSION)
        {
            mDb.setVersion(Config.DB_VERSION);
        }
        mDb.close();
    }

    private static void deleteSourceDatabase(String route)
    {
        File file = new File(route);
        boolean deleted = file.delete();
        // A failed delete is only logged, so the update still goes on to save its timestamps.
        if(!deleted)
        {
            TraffiLogger.debug("The updateDataBase can not delete file!");
        }
    }

}
