/*
 * Reads single keys from the key/value settings table (columns setting and value) of the database
 * shared through DbConnector, then either returns them as strings or pushes flags into
 * PreferencesConnector. open() must run first: it creates the singleton and stores
 * DbConnector.open()'s database in the static mDb that every reader queries, and close() leaves
 * the closing to DbConnector. Each reader loads the whole table and scans it row by row, so a key
 * that appears more than once yields its last row, and a missing key leaves the method's default.
 */
package com.ralrilio.bc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.util.Md5Helper;
import com.ralrilio.util.TraffiLogger;

import java.util.HashMap;
import java.util.Locale;

public class SettingsDbConnector {
    private static SettingsDbConnector mInstance;
    /**
     * Static and reassigned on every open(), so all callers share whichever handle
     * DbConnector.open() returned last.
     */
    private static SQLiteDatabase mDb;//adatbázis

    private SettingsDbConnector() {
    }

    public static synchronized SettingsDbConnector open() {
        if (mInstance == null) {
            mInstance = new SettingsDbConnector();
        }
        //adatbázistól objektum elkérése
        mDb = DbConnector.open();
        return mInstance;
    }

    public synchronized void close() {
        DbConnector.close();
    }

    public String getInfoText() {
        Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
        TraffiLogger.debug("SettingsDbConnector getInfoText!");
        // ISO 639-2 three-letter language code of the device locale, e.g. "hun" for Hungarian and
        // "deu" for German.
        String local = Locale.getDefault().getISO3Language();
        HashMap<String, String> values = new HashMap<String, String>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Every row goes into the map keyed by setting, and a repeated key keeps its last
            // value.
            values.put(cursor.getString(cursor.getColumnIndex("setting")), cursor.getString(cursor.getColumnIndex("value")));
            cursor.moveToNext();
        }
        cursor.close();
        String infoText;
        if (local.equals("hun")) {
            infoText = values.get("infoTextHu");
        } else if (local.equals("deu")) {
            infoText = values.get("infoTextDe");
        } else {
            infoText = values.get("infoTextEn");
        }
        return infoText;
    }

    public String getReportSyncTime() {
        Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
        // Stays empty when no WSReportPeriod row exists.
        String syncText = "";

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("WSReportPeriod")) {
        		syncText = cursor.getString(cursor.getColumnIndex("value"));
        	}
            cursor.moveToNext();
        }
        cursor.close();
        // Each read of the report period also refreshes the OBB flag in preferences as a side
        // effect.
        getOBBOffed();
        TraffiLogger.debug("SettingsDbConnector getReportSyncTime: "+syncText);
        return syncText;
        

    }
    
    public String getDBSyncTime() {
        Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
        String syncText = "";

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("DBGenerationTime")) {
        		syncText = cursor.getString(cursor.getColumnIndex("value"));
        	}
            cursor.moveToNext();
        }
        cursor.close();
        TraffiLogger.debug("SettingsDbConnector DBGenerationTime: "+syncText);
        return syncText;
    }
    
    /**
     * Returns nothing: it stores AdSwitchEnabled in preferences, as false for 0 or a missing row
     * and as true for any other value.
     */
    public void getAdvertSwitchEnabled() {
    	Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
        int syncText = 0;
        TraffiLogger.debug("SettingsDbConnector getAdvertSwitchEnabled!");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {            
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("AdSwitchEnabled")) {
                syncText = cursor.getInt(cursor.getColumnIndex("value")); 
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        if(syncText == 0) {
        	PreferencesConnector.getInstance().saveAdvertSwichOn(false);
        } else {
        	PreferencesConnector.getInstance().saveAdvertSwichOn(true);
        }      
    }
    
    public void getOBBOffed() {
        Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
        int syncText = 0;
        TraffiLogger.debug("SettingsDbConnector splashAdOBBEnabled!");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {            
            if(cursor.getString(cursor.getColumnIndex("setting")).equals("splashAdOBBEnabled")) {
                syncText = cursor.getInt(cursor.getColumnIndex("value"));
            }
            cursor.moveToNext();
        }
        cursor.close();

        // The mapping is inverted: splashAdOBBEnabled equal to 0 or missing stores obbOffed as
        // true, and any nonzero value stores false.
        if(syncText == 0) {
            PreferencesConnector.getInstance().saveObbOffed(true);
        }  else {
            PreferencesConnector.getInstance().saveObbOffed(false);
        }
    }
    
    public String getReportSendTime() {
        Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
        String syncText = "";
        TraffiLogger.debug("SettingsDbConnector getReportSendTime!");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("WSSendReportPeriod")) {
        		syncText = cursor.getString(cursor.getColumnIndex("value"));
        	}
            cursor.moveToNext();
        }
        cursor.close();
        return syncText;
        

    }
    
    /**
     * Returns true when the stored ReportSystemChecksum differs from the MD5 of three settings
     * plus a fixed literal.
     */
    public boolean IsDbCorrupted() {
    	Cursor cursor = mDb.query("settings",null, null, null, null, null, null);
    	
    	TraffiLogger.debug("SettingsDbConnector isDbCorrupted!");

    	String checkValue = "";
    	String value1 = "";
    	String value2 = "";
    	String value3 = "";
    	String value4 = "";
        cursor.moveToFirst();
        
        while (!cursor.isAfterLast()) {
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("ReportSystemEnabled")) {
        		value1 = cursor.getString(cursor.getColumnIndex("value"));
        	}
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("WSReportPeriod")) {
        		value2 = cursor.getString(cursor.getColumnIndex("value"));
        	}
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("WSSendReportPeriod")) {
        		value3 = cursor.getString(cursor.getColumnIndex("value"));
        	}
        	if(cursor.getString(cursor.getColumnIndex("setting")).equals("ReportSystemChecksum")) {
        		checkValue = cursor.getString(cursor.getColumnIndex("value"));
        	}
        	cursor.moveToNext();
        }
        cursor.close();
        
        value4 = "gangster";
        // The order is fixed as ReportSystemEnabled, WSReportPeriod, WSSendReportPeriod, then the
        // literal, so values "1", "60" and "30" give "16030" followed by the literal; a missing
        // row contributes an empty string.
        String checkString = value1+value2+value3+value4;
        TraffiLogger.debug("Check string: "+checkString);
        TraffiLogger.debug("Check value: "+checkValue);
        // Compared with equals, so the stored checksum must match the Md5Helper output exactly,
        // including letter case.
        if (!Md5Helper.md5(checkString).equals(checkValue)) {
        	return true;
        } else {
        	return false;
        }      
    }

}
