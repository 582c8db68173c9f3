/*
 * Loads the traffis table from the database shared through DbConnector into Traffi objects,
 * filters them by user preferences and then appends user reports from LocalDbConnector; it also
 * reads the userreporttype table as ActiveTime entries. As with the other connectors, open() must
 * run first to create the singleton and set the static mDb that both queries use.
 */
package com.ralrilio.bc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.bo.ActiveTime;
import com.ralrilio.bo.Traffi;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class TraffiDbConnector
{
    private static TraffiDbConnector mInstance;
    private static SQLiteDatabase mDb;

    private TraffiDbConnector()
    {

    }

    public static synchronized TraffiDbConnector open()
    {
        if(mInstance == null)
        {
            mInstance = new TraffiDbConnector();
        }

        mDb = DbConnector.open();
        return mInstance;
    }

    public synchronized void close()
    {
        DbConnector.close();
    }

    public ArrayList<Traffi> getTraffis(){
    	
    	Cursor cursor;
    	
    	// With both fixed and user cameras enabled, the whole table is read sorted by title;
    	// otherwise a WHERE clause is built and no ordering is requested.
    	if(PreferencesConnector.getInstance().getFixCams() && PreferencesConnector.getInstance().getUserTraffiCams()) {
    		cursor = mDb.query("traffis",null, null, null, null, null, "title collate UNICODE");
    	} else {
    		// At least one option is off in this branch, so the clause is never empty: both off
    		// gives "fix = 0 AND fromuser = 0", and one off gives just its own condition.
    		String where = "";
    		
    		if(!PreferencesConnector.getInstance().getFixCams()) {
    			where = "fix = 0";
    		}
    		if(!PreferencesConnector.getInstance().getUserTraffiCams()) {
    			if(where.length() != 0) where+=" AND ";
    			where += "fromuser = 0";
    		}
    		where = "SELECT * FROM traffis WHERE "+where; 
    		cursor = mDb.rawQuery(where, null);
    	}
        ArrayList<Traffi> traffis = new ArrayList<Traffi>();
        int isFix;
        int isFromUser;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            Traffi traffi = new Traffi();
            traffi.id = cursor.getInt(cursor.getColumnIndex("id"));
            traffi.title = cursor.getString(cursor.getColumnIndex("title"));
            traffi.descr = cursor.getString(cursor.getColumnIndex("descr"));
            traffi.location = cursor.getString(cursor.getColumnIndex("location"));
            traffi.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            traffi.lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            traffi.startdate = cursor.getString(cursor.getColumnIndex("startdate"));
            traffi.enddate = cursor.getString(cursor.getColumnIndex("enddate"));

            isFix = cursor.getInt(cursor.getColumnIndex("fix"));
            if(isFix == 0){
                traffi.fix = false;
            }else{
                traffi.fix = true;
            }
            isFromUser = cursor.getInt(cursor.getColumnIndex("fromuser"));
            if(isFromUser == 0){
            	traffi.fromuser = false;
                // type is derived from fromuser, with 0 for database entries and 1 for
                // user-sourced ones.
                traffi.type = 0;
            }else{
                traffi.type = 1;
                traffi.fromuser = true;
            }

            traffis.add(traffi);

            cursor.moveToNext();
        }

        cursor.close();

        ArrayList<Traffi> returnTraffis = new ArrayList<Traffi>();

        // Second filter: fixed and user-sourced entries always pass, and entries that are neither
        // are kept only when police cameras are enabled in preferences.
        for(Traffi item:traffis){
            if(item.fix){
                returnTraffis.add(item);
            }else if(item.fromuser){
                returnTraffis.add(item);
            }else if(PreferencesConnector.getInstance().getPoliceCams()){
                returnTraffis.add(item);
            }
        }

        //Felhasználói jelzések lekérdezése
        try {
	        TraffiLogger.debug("getting reports...");
	        // Local reports are appended after the filter, so these preferences do not apply to
	        // them; any failure here is logged and swallowed, and the database entries are still
	        // returned.
	        LocalDbConnector dc = LocalDbConnector.getInstance(ApplicationObjectClass.getAppContext());
	        dc.open();
	        ArrayList<Traffi> list = dc.getReportedTraffis();
	        returnTraffis.addAll(list);
        } catch (Exception ex) {
        	TraffiLogger.debug("Exception: "+ex.getMessage());
        }
        return returnTraffis;
    }

    public ArrayList<ActiveTime> getTraffiActiveTimes(){
        // Reads every userreporttype row in table order, mapping only id and activeTime.
        Cursor cursor = mDb.query("userreporttype", null, null, null, null, null, null);
        ArrayList<ActiveTime> activeTimes = new ArrayList<ActiveTime>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            ActiveTime time = new ActiveTime();
            time.id = cursor.getInt(cursor.getColumnIndex("id"));
            time.activeTime = cursor.getString(cursor.getColumnIndex("activeTime"));
            activeTimes.add(time);

            cursor.moveToNext();
        }

        cursor.close();

        return activeTimes;
    }
    
}
