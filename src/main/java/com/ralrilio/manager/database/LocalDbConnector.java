/*
 * Stores traffic reports in a local SQLite database with two tables of the same shape:
 * LocalReports for reports whose report_id is 0, and Reports for reports with a nonzero report_id,
 * keyed by that id. A single instance from getInstance wraps an SQLiteOpenHelper, which creates
 * the schema or adds the userId column when migrating from version 1. open() must come before any
 * query, because it creates the writable handle; each open() is counted against a close().
 * replaceReportData normalises dates, title and position before it inserts or updates a row.
 * deactivateReport marks a report by setting its end date to the formatted epoch.
 * getReportedTraffis merges both tables, negating LocalReports ids, and filters the result by the
 * type preferences.
 */
package com.ralrilio.manager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LocalDbConnector {

	private static final String DATABASE_NAME = "DBReports";
	/**
	 * Every stored date string uses this format, including the deactivation marker, so end dates
	 * can be compared as plain strings.
	 */
	private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Used to parse the activeTime durations as a time of day, such as "01:30:00" for one and a
	 * half hours.
	 */
	private static final String FORMAT_TIME = "HH:mm:ss";
	private static final int DATABASE_VERSION = 2;

	/**
	 * lat and lng are text columns, yet doubles are written to them and read back with getDouble;
	 * SQLite converts between the two on read.
	 */
	private static final String CREATE_LOCALDATA_TABLE =
			"Create Table LocalReports("

			+ "id integer primary key," + "title text," 
			+ "lat text," + "lng text," 
			+ "startdate integer," + "enddate integer," 
			+ "type integer," + "description text,"
			+ "userId INTEGER);";

	private static final String CREATE_REPORTDATA_TABLE =
			"Create Table Reports("

					+ "id integer primary key," + "title text,"
					+ "lat text," + "lng text,"
			+ "startdate integer," + "enddate integer,"
			+ "type integer," + "description text,"
			+ "userId INTEGER);";

	private static final String MIGRATE_LOCALDATA_TABLE_V1_TO_V2 = "ALTER TABLE LocalReports ADD COLUMN userId INTEGER";
	private static final String MIGRATE_REPORTDATA_TABLE_V1_TO_V2 = "ALTER TABLE Reports ADD COLUMN userId INTEGER";

	/**
	 * Static, so the count is shared by every instance, but the helper and handle it guards belong
	 * to the instance.
	 */
	private static int opencount = 0;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mCtx = null;

	//SINGELTON
	private static LocalDbConnector mInstance;


	private LocalDbConnector(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Later calls return the first instance and ignore the context they pass.
	 */
	public static LocalDbConnector getInstance(Context applicationContext) {
		if (mInstance == null) {
			mInstance = new LocalDbConnector(applicationContext);
		}
		return mInstance;
	}

	public synchronized void beginTransaction() {
		mDb.beginTransaction();
	}

	public synchronized void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	/**
	 * Does nothing when no transaction is active.
	 */
	public synchronized void endTransaction() throws IOException {
		if(mDb.inTransaction()) {
			mDb.endTransaction();
		}
	}
	public synchronized void open() throws SQLException
	{
		// The helper and the writable handle are created only on the first unmatched open; later
		// calls reuse them.
		if(opencount == 0) {
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();
		}
		opencount++;
	}

	public synchronized void close()
	{
		opencount--;
		// Closing the helper also closes its database; mDb keeps that closed reference until the
		// next first open.
		if(opencount == 0)
			mDbHelper.close();
	}

	/**
	 * Sets the end date to the deactivation marker in both tables and returns true even if no row
	 * matched; it returns false only when an exception is thrown.
	 */
	public synchronized boolean deactivateReport(Traffi traffi) {
		try {
			ContentValues values = new ContentValues();

			traffi.enddate = getDeactivationEndDate();
			values.put("enddate", traffi.enddate);
			// getReportedTraffis hands out LocalReports ids negated, so only the row of the
			// traffi's own table matches.
			values.put("id", Math.abs(traffi.id));

			mDb.update("Reports", values, "id = " + traffi.id, null);
			mDb.update("LocalReports", values, "id = ?", new String[] { String.valueOf(-traffi.id) });

			return true;
		}
		catch(Exception e)
		{
			Logger.error("Cannot deactivate traffi: " + e.getMessage());
			return false;
		}
	}

	private String getDeactivationEndDate() {
		// Formats epoch millisecond 0 in the default time zone, for example "1970-01-01 00:00:00"
		// under UTC, so the marker is only recognised while the time zone stays the same.
		SimpleDateFormat dateformat = new SimpleDateFormat(FORMAT_DATE);
		Calendar dateTime = GregorianCalendar.getInstance();
		dateTime.setTimeInMillis(0);
		return dateformat.format(dateTime.getTime());
	}

	// Save traffi
	public Traffi replaceReportData(Traffi traffi){
		synchronized(this) {

			Logger.debug(
					"Saving report -> " +
							"ID: " + traffi.id + ", " +
							"Report_id: " + traffi.report_id + ", " +
							"Title: " + traffi.title + ", " +
							"Lat: " + traffi.lat + ", " +
							"Lng: " + traffi.lng + ", " +
							"StartDate: " + traffi.startdate + ", " +
							"EndDate: " + traffi.enddate + ", " +
							"Type: " + traffi.type + ", " +
							"Descr: " + traffi.descr + ", " +
							"Description: " + traffi.description
			);

			SimpleDateFormat dateformat = new SimpleDateFormat(FORMAT_DATE);
			SimpleDateFormat timeformat = new SimpleDateFormat(FORMAT_TIME);
			Calendar dateTime = GregorianCalendar.getInstance();
			Date currentTime = new Date();
			try {
				// report_id chooses the table to check; a row already carrying the marker end date
				// is returned unchanged, so saving it again cannot reactivate it.
				if (traffi.report_id != 0 ? isTraffiDeactivatedInTable(traffi, "Reports") : isTraffiDeactivatedInTable(traffi, "LocalReports")) {
					return traffi;
				}
				ContentValues values = new ContentValues();

				// Types are indexed from 1, so type 1 reads entry 0; a type outside the list
				// throws, the catch below logs it, and nothing is written.
				Date diffDate = timeformat.parse(Config.traffiActiveTimes.get(traffi.type - 1).activeTime);
				Logger.debug("Diff time: " + diffDate);
				dateTime.setTime(diffDate);

				// Set the title
				if (traffi.type == 1) {
					traffi.title = RalriLio.getAppContext().getString(R.string.report_title_traffi);
				} else {
					traffi.title = RalriLio.getAppContext().getString(R.string.report_title_kpm);
				}

				values.put("title", traffi.title);

				// Set dates
				if (traffi.startdate == null) {
					// A report with no start date starts at the current time.
					values.put("startdate", dateformat.format(currentTime));
					Logger.debug("Startdate setted to: " + dateformat.format(currentTime));
					traffi.startdate = dateformat.format(currentTime);
					{
						Logger.debug("Lat: " + traffi.lat);
						Logger.debug("Lng: " + traffi.lng);
					}
				} else {
					//Set according startdate
					Calendar traffitime = Calendar.getInstance();
					// Otherwise startdate holds epoch seconds as text; for example "60" becomes
					// 60000 ms.
					traffitime.setTimeInMillis(Long.parseLong(traffi.startdate) * 1000);
					Date traffiTimeStartDate = traffitime.getTime();
					values.put("startdate", dateformat.format(traffiTimeStartDate));

					Logger.debug("Lat: " + traffi.lat);
					Logger.debug("Lng: " + traffi.lng);

					// Shift the position by an offset derived from the start time's seconds
					double secondsLat = (traffitime.get(Calendar.SECOND) + 1) / 50.0;
					double secondsLng = (60 - traffitime.get(Calendar.SECOND)) / 50.0;
					Logger.debug("Salt Lat: " + secondsLat);
					Logger.debug("Salt Lng: " + secondsLng);
					// For second 9, lat drops by 10/50 = 0.2 and lng rises by 51/50 = 1.02; each
					// offset lies between 0.02 and 1.2, and this happens only when a start date
					// was supplied, after which the shifted values are also left in the returned
					// object.
					traffi.lat -= secondsLat;
					traffi.lng += secondsLng;

					Logger.debug("Lat: " + traffi.lat);
					Logger.debug("Lng: " + traffi.lng);
					Logger.debug("Startdate setted to (else): " + dateformat.format(traffiTimeStartDate));
					traffi.startdate = dateformat.format(traffiTimeStartDate);
				}
				if (traffi.enddate == null) {
					Calendar dateTime2 = GregorianCalendar.getInstance();
					dateTime2.setTime(currentTime);
					// The end is the current time plus the active duration, not the start date
					// plus it; for example, 10:00:00 plus "01:30:00" gives 11:30:00.
					dateTime2.add(Calendar.HOUR_OF_DAY, dateTime.get(Calendar.HOUR_OF_DAY));
					dateTime2.add(Calendar.MINUTE, dateTime.get(Calendar.MINUTE));
					dateTime2.add(Calendar.SECOND, dateTime.get(Calendar.SECOND));

					values.put("enddate", dateformat.format(dateTime2.getTime()));
					traffi.enddate = dateformat.format(dateTime2.getTime());
					Logger.debug("Enddate set to: " + dateformat.format(dateTime2.getTime()));
				} else {
					Calendar traffitime = Calendar.getInstance();
					// A supplied enddate is read as epoch seconds, in the same way as startdate.
					traffitime.setTimeInMillis(Long.parseLong(traffi.enddate) * 1000);
					Date traffiTimeEndDate = traffitime.getTime();
					values.put("enddate", dateformat.format(traffiTimeEndDate));
					traffi.enddate = dateformat.format(traffiTimeEndDate);
					Logger.debug("Endtdate set to (else): " + dateformat.format(traffiTimeEndDate));
				}

				// Set the lat/lng
				values.put("lat", traffi.lat);
				values.put("lng", traffi.lng);

				values.put("type", traffi.type);

				// Set the description
				if (traffi.descr != null) {
					values.put("description", traffi.descr);
				} else if (traffi.description != null) {
					values.put("description", traffi.description);
					traffi.descr = traffi.description;
				}
				// A userId of 0 counts as absent, so the column is left out of the values.
				if (traffi.userId != 0) {
					values.put("userId", traffi.userId);
				}
				// Insert it into the database
				if (traffi.report_id == 0) {
					// A new kept report (id 0) gets its own row id from SQLite.
					if (traffi.id != 0) {
						values.put("id", traffi.id);
					}
					// With report_id at 0, the existence check looks up traffi.id.
					if(isTraffiExistingInTable(traffi, "LocalReports")) {
						//if existing local, do update
						mDb.update("LocalReports", values, "id = " + traffi.id, null);
					} else {
						//if not existing local, do insert/replace
						long rowId = mDb.replace("LocalReports", null, values);
						if (rowId != -1) {
							// replace returns the new row id, or -1 on error; on success that id
							// is written back to the caller's object.
							traffi.id = (int) rowId;
						}
					}
					Logger.debug("Traffi saved to LocalReports");
				} else {
					values.put("id", traffi.report_id);
					if(isTraffiExistingInTable(traffi, "Reports")) {
						//if existing, do update
						mDb.update("Reports", values, "id = " + traffi.report_id, null);
					} else {
						//if not existing, do insert/replace
						mDb.replace("Reports", null, values);
					}
					// Reports rows are keyed by report_id, so the returned object takes that value
					// as its id.
					traffi.id = traffi.report_id;
					Logger.debug("Traffi saved to Reports");
				}
			} catch (Exception e) {
				// Any failure is logged, and the object is returned with whatever fields were
				// already changed.
				Logger.error("Cannot save traffi: " + e.getMessage());
			}
			return traffi;
		}
	}

	private synchronized boolean isTraffiExistingInTable(Traffi traffi, String tableName) {

		// A nonzero report_id is used before id.
		int traffiIdToQuery = traffi.report_id != 0? traffi.report_id: traffi.id;
		Cursor query = mDb.query(tableName, null, "id = " + traffiIdToQuery, null, null, null, null);

		boolean existing = query.getCount() > 0;
		query.close();
		return existing;
	}

	private synchronized boolean isTraffiDeactivatedInTable(Traffi traffi, String tableName) {

		int traffiIdToQuery = traffi.report_id != 0? traffi.report_id: traffi.id;
		Cursor query = mDb.query(tableName, null, "id = " + traffiIdToQuery, null, null, null, null);
		query.moveToFirst();
		// Returns true as soon as any matching row's end date equals the marker.
		while (query.isAfterLast() == false)
		{
			String endDate = query.getString(query.getColumnIndex("enddate"));
			if(getDeactivationEndDate().equals(endDate)) {
				query.close();
				return true;
			}
			query.moveToNext();
		}
		query.close();
		return false;
	}

	/**
	 * Reads Reports and then LocalReports; local ids are negated, so local row 5 comes back as -5
	 * and cannot clash with a Reports id. Type 1 is kept only when getUserTraffiCams is on, type 2
	 * only when getKpmCams is on, and any other type is dropped.
	 */
	public ArrayList<Traffi> getReportedTraffis(){
		Cursor tempdata = mDb.rawQuery("SELECT * FROM Reports",null);
		tempdata.moveToFirst();
		ArrayList<Traffi> traffis = new ArrayList<Traffi>();

		while (tempdata.isAfterLast() == false)
		{
			Traffi traffi = new Traffi();
			traffi.id = tempdata.getInt(tempdata.getColumnIndex("id"));
			traffi.title = tempdata.getString(tempdata.getColumnIndex("title"));
			traffi.lat = tempdata.getDouble(tempdata.getColumnIndex("lat"));
			traffi.lng = tempdata.getDouble(tempdata.getColumnIndex("lng"));
			traffi.startdate = tempdata.getString(tempdata.getColumnIndex("startdate"));
			traffi.enddate = tempdata.getString(tempdata.getColumnIndex("enddate"));
			traffi.type = tempdata.getInt(tempdata.getColumnIndex("type"));
			traffi.descr = tempdata.getString(tempdata.getColumnIndex("description"));
			int userIdIndex = tempdata.getColumnIndex("userId");
			// getColumnIndex returns -1 when the column is absent, and then userId keeps its
			// default.
			if(userIdIndex != -1) {
				traffi.userId = tempdata.getInt(userIdIndex);
			}
			traffis.add(traffi);
			tempdata.moveToNext();
		}
		tempdata.close();

		Cursor tempdataOwn = mDb.rawQuery("SELECT * FROM LocalReports",null);
		tempdataOwn.moveToFirst();

		while (tempdataOwn.isAfterLast() == false)
		{
			Traffi traffi = new Traffi();
			traffi.id = tempdataOwn.getInt(tempdataOwn.getColumnIndex("id")) * -1;
			traffi.title = tempdataOwn.getString(tempdataOwn.getColumnIndex("title"));
			traffi.lat = tempdataOwn.getDouble(tempdataOwn.getColumnIndex("lat"));
			traffi.lng = tempdataOwn.getDouble(tempdataOwn.getColumnIndex("lng"));
			traffi.startdate = tempdataOwn.getString(tempdataOwn.getColumnIndex("startdate"));
			traffi.enddate = tempdataOwn.getString(tempdataOwn.getColumnIndex("enddate"));
			traffi.type = tempdataOwn.getInt(tempdataOwn.getColumnIndex("type"));
			traffi.descr = tempdataOwn.getString(tempdataOwn.getColumnIndex("description"));
			int userIdIndex = tempdataOwn.getColumnIndex("userId");
			if(userIdIndex != -1) {
				traffi.userId = tempdataOwn.getInt(userIdIndex);
			}
			traffis.add(traffi);
			tempdataOwn.moveToNext();
		}
		tempdataOwn.close();

		//display clusters and cams according to user selection
		ArrayList<Traffi> filteredTraffis = new ArrayList<Traffi>();
		for(Traffi traffi : traffis) {
			if((traffi.type == 1) && (PreferencesManager.getInstance().getUserTraffiCams())){
				filteredTraffis.add(traffi);
			}else if((traffi.type == 2) && (PreferencesManager.getInstance().getKpmCams())){
				filteredTraffis.add(traffi);
			}
		}
		return filteredTraffis;
	}

	public void deleteReport(int reportId) {
		// Removes the row from Reports only; LocalReports rows are not touched.
		mDb.delete("Reports", "id = '" + reportId + "'", null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// The helper calls onCreate for a new file, and onUpgrade when the stored version is
			// lower than DATABASE_VERSION.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_LOCALDATA_TABLE);
			db.execSQL(CREATE_REPORTDATA_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// A version 1 file gets the userId column added to both tables, and existing rows
			// leave it null.
			if(oldVersion == 1) {
				db.execSQL(MIGRATE_LOCALDATA_TABLE_V1_TO_V2);
				db.execSQL(MIGRATE_REPORTDATA_TABLE_V1_TO_V2);
			}
			// Recreate the tables for any other target version
			if(newVersion != DATABASE_VERSION) {
				db.execSQL("DROP TABLE IF EXISTS LocalReports");
				db.execSQL("DROP TABLE IF EXISTS Reports");
				onCreate(db);
			}
		}
	}
}
