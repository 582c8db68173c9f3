/*
 * Keeps a local SQLite store of traffic-camera reports in two tables of the same shape: Reports
 * holds rows that carry a server report id, and LocalReports holds the rest. One shared instance
 * wraps a reference-counted connection, so open() must come before any query and each open() needs
 * a matching close(). replaceReportData fills in the title, start and end times, shifted position
 * and description before upserting a row. getReportedTraffis merges both tables and filters the
 * result by the user's camera-type preferences.
 */
package com.ralrilio.bc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bo.Traffi;
import com.ralrilio.util.TraffiLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LocalDbConnector {
	public static final String DATABASE_NAME = "DBReports";
	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_LOCALDATA_TABLE = "Create Table LocalReports("
			+ "id integer primary key,"
			+ "title text,"
			+ "lat text,"
			+ "lng text,"
			+ "startdate integer,"
			+ "enddate integer,"
			+ "type integer,"
			+ "description text" + ")" + ";";

	/**
	 * Same columns as LocalReports; the two tables differ only in which rows replaceReportData
	 * routes to each.
	 */
	private static final String CREATE_REPORTDATA_TABLE = "Create Table Reports("
			+ "id integer primary key,"
			+ "title text,"
			+ "lat text,"
			+ "lng text,"
			+ "startdate integer,"
			+ "enddate integer,"
			+ "type integer,"
			+ "description text" + ")" + ";";

	/**
	 * Created lazily; the Context passed on the first getInstance call is kept for every later
	 * call.
	 */
	private static LocalDbConnector mInstance = null;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mCtx;

	private LocalDbConnector(Context ctx) {
		this.mCtx = ctx;
	}

	public static LocalDbConnector getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new LocalDbConnector(ctx);
		}
		return mInstance;
	}

	/**
	 * These calls go straight to mDb, so they only work between open() and close().
	 */
	public synchronized void beginTransaction() {
		mDb.beginTransaction();
	}

	public synchronized void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public synchronized void endTransaction() {
		mDb.endTransaction();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_LOCALDATA_TABLE);
			db.execSQL(CREATE_REPORTDATA_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Static count of open() calls not yet matched by close(). The helper and database are created
	 * when the count leaves 0 and closed when it returns to 0, so open, open, close keeps the
	 * database open.
	 */
	private static int opencount = 0;

	/**
	 * If getWritableDatabase throws, the SQLException propagates before the count is incremented.
	 */
	public synchronized void open() throws SQLException {
		if (opencount == 0) {
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();
		}
		opencount++;
	}

	public synchronized void close() {
		opencount--;
		if (opencount == 0) {
			mDbHelper.close();
		}
	}

	/**
	 * Normalises a report and upserts it, then returns the same object with its fields rewritten
	 * to the stored values. Any exception, such as a type with no matching active-time entry or a
	 * non-numeric date, is logged and the object is returned as modified so far, without writing
	 * the row.
	 */
	public synchronized Traffi replaceReportData(Traffi traffi) {
		TraffiLogger.debug("Saving report -> ID: " + traffi.id
				+ ", Report_id: " + traffi.report_id + ", Title: "
				+ traffi.title + ", Lat: " + traffi.lat + ", Lng: " + traffi.lng
				+ ", StartDate: " + traffi.startdate + ", EndDate: "
				+ traffi.enddate + ", Type: " + traffi.type + ", Descr: "
				+ traffi.descr + ", Description: " + traffi.description);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date startDate = new Date();
		SimpleDateFormat diffFormat = new SimpleDateFormat("HH:mm:ss");
		try {
			// The active time for the report's type (type 1 uses the first entry) is read as a
			// clock time, and its hours, minutes and seconds are added to now. For example,
			// "01:30:00" gives an end time 1 h 30 min from now.
			Date diffTime = ((diffFormat.parse(Config.traffiActiveTimes.get(
					traffi.type - 1).activeTime)));
			TraffiLogger.debug("Diff time: " + diffTime);
			Calendar calendar_diff = GregorianCalendar.getInstance();
			calendar_diff.setTime(diffTime);
			Calendar endDate = GregorianCalendar.getInstance();
			endDate.setTime(startDate);
			endDate.add(Calendar.HOUR_OF_DAY,
					calendar_diff.get(Calendar.HOUR_OF_DAY));
			endDate.add(Calendar.MINUTE, calendar_diff.get(Calendar.MINUTE));
			endDate.add(Calendar.SECOND, calendar_diff.get(Calendar.SECOND));
			ContentValues traffiValues = new ContentValues();
			// Any incoming title is replaced: type 1 gets the traffic-camera string and every
			// other type gets the KPM-camera string.
			if (traffi.type == 1)
				traffi.title = ApplicationObjectClass.getAppContext().getString(
						R.string.TrafficCamera);
			else
				traffi.title = ApplicationObjectClass.getAppContext().getString(
						R.string.KpmCamera);
			traffiValues.put(ReportTable.COLUMN_TITLE, traffi.title);

			// With no start date the current time is used and the position stays unchanged.
			if (traffi.startdate == null) {
				traffiValues.put(ReportTable.COLUMN_STARTDATE,
						dateFormat.format(startDate));
				TraffiLogger.debug("Startdate setted to: "
						+ dateFormat.format(startDate));

				traffi.startdate = dateFormat.format(startDate);

				TraffiLogger.debug("Lat: " + traffi.lat);
				TraffiLogger.debug("Lng: " + traffi.lng);
			} else {
				Calendar cal = Calendar.getInstance();
				// A given start date is read as Unix seconds, hence the factor of 1000.
				cal.setTimeInMillis(Long.parseLong(traffi.startdate) * 1000);
				Date startDateNormal = cal.getTime();
				traffiValues.put(ReportTable.COLUMN_STARTDATE,
						dateFormat.format(startDateNormal));

				TraffiLogger.debug("Lat: " + traffi.lat);
				TraffiLogger.debug("Lng: " + traffi.lng);
				// Offset the position by amounts derived from the start time's seconds
				double saltLat = (cal.get(Calendar.SECOND) + 1) / 50.0;
				// At second 9 the latitude drops by 10/50 = 0.2 and the longitude rises by 51/50 =
				// 1.02. Across a minute, each shift ranges from 0.02 to 1.2.
				double saltLng = (60 - cal.get(Calendar.SECOND)) / 50.0;

				TraffiLogger.debug("Salt Lat: " + saltLat);
				TraffiLogger.debug("Salt Lng: " + saltLng);

				traffi.lat = traffi.lat -  saltLat;
				traffi.lng = traffi.lng + saltLng;
				TraffiLogger.debug("Lat: " + traffi.lat);
				TraffiLogger.debug("Lng: " + traffi.lng);
				TraffiLogger.debug("Startdate setted to (else): "
						+ dateFormat.format(startDateNormal));
				traffi.startdate = dateFormat.format(startDateNormal);
			}

			// A missing end date takes the computed now-plus-active-time value; a given one is
			// read as Unix seconds, like the start date.
			if (traffi.enddate == null) {
				traffiValues.put(ReportTable.COLUMN_ENDDATE,
						dateFormat.format(endDate.getTime()));
				TraffiLogger.debug("Enddate setted to: "
						+ dateFormat.format((endDate.getTime())));
				traffi.enddate = dateFormat.format(endDate.getTime());
			} else {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(Long.parseLong(traffi.enddate) * 1000);
				Date endDateNormal = cal.getTime();
				traffiValues.put(ReportTable.COLUMN_ENDDATE,
						dateFormat.format(endDateNormal));
				traffi.enddate = dateFormat.format(endDateNormal);
				TraffiLogger.debug("Endtdate setted to (else): "
						+ dateFormat.format(endDateNormal));
			}
			traffiValues.put(ReportTable.COLUMN_LAT, traffi.lat);
			traffiValues.put(ReportTable.COLUMN_LNG, traffi.lng);
			traffiValues.put(ReportTable.COLUMN_TYPE, traffi.type);
			// descr takes precedence over description. When only description is set, it is copied
			// into descr so the returned object matches the stored row.
			if (traffi.descr != null) {
				traffiValues.put(ReportTable.COLUMN_DESCRIPTION, traffi.descr);
			} else if (traffi.description != null) {
				traffiValues.put(ReportTable.COLUMN_DESCRIPTION,
						traffi.description);
				traffi.descr = traffi.description;
			}

			// A nonzero server report id sends the row to Reports keyed by that id and also
			// becomes the object's id. Otherwise the row goes to LocalReports under the object's
			// own id. replace removes any row with the same primary key first, so saving again
			// overwrites it.
			if (traffi.report_id != 0) {
				traffiValues.put(ReportTable.COLUMN_ID, traffi.report_id);
				mDb.replace(ReportTable.TABLE_NAME, null, traffiValues);
				TraffiLogger.debug("Traffi saved to Reports");
				traffi.id = traffi.report_id;
			} else {
				traffiValues.put(ReportTable.COLUMN_ID, traffi.id);
				mDb.replace(LocalReportsTable.TABLE_NAME, null, traffiValues);
				TraffiLogger.debug("Traffi saved to LocalReports");
			}
		} catch (Exception ex) {
			TraffiLogger.debug("Cannot save traffi: " + ex.getMessage());
		}
		return traffi;
	}

	/**
	 * Reads every row of both tables and requires an open database. Server rows come first,
	 * followed by local rows, where local id 5 comes back as -5 so it is distinct from server row
	 * 5.
	 */
	public ArrayList<Traffi> getReportedTraffis() {
		String query = "SELECT * FROM " + ReportTable.TABLE_NAME;
		Cursor cursor = mDb.rawQuery(query, null);
		cursor.moveToFirst();
		ArrayList<Traffi> traffiList = new ArrayList<Traffi>();
		while (!cursor.isAfterLast()) {
			Traffi traffi = new Traffi();
			traffi.id = cursor.getInt(cursor.getColumnIndex(ReportTable.COLUMN_ID));
			traffi.title = cursor.getString(cursor.getColumnIndex(ReportTable.COLUMN_TITLE));
			traffi.lat = cursor.getDouble(cursor.getColumnIndex(ReportTable.COLUMN_LAT));
			traffi.lng = cursor.getDouble(cursor.getColumnIndex(ReportTable.COLUMN_LNG));
			traffi.startdate = cursor.getString(cursor.getColumnIndex(ReportTable.COLUMN_STARTDATE));
			traffi.enddate = cursor.getString(cursor.getColumnIndex(ReportTable.COLUMN_ENDDATE));
			traffi.type = cursor.getInt(cursor.getColumnIndex(ReportTable.COLUMN_TYPE));
			traffi.descr = cursor.getString(cursor.getColumnIndex(ReportTable.COLUMN_DESCRIPTION));
			traffiList.add(traffi);
			cursor.moveToNext();
		}
		cursor.close();

		query = "SELECT * FROM " + LocalReportsTable.TABLE_NAME;
		cursor = mDb.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Traffi traffi = new Traffi();
			// Local reports are returned with negated ids
			traffi.id = cursor.getInt(cursor.getColumnIndex(LocalReportsTable.COLUMN_ID)) * -1;
			traffi.title = cursor.getString(cursor.getColumnIndex(LocalReportsTable.COLUMN_TITLE));
			traffi.lat = cursor.getDouble(cursor.getColumnIndex(LocalReportsTable.COLUMN_LAT));
			traffi.lng = cursor.getDouble(cursor.getColumnIndex(LocalReportsTable.COLUMN_LNG));
			traffi.startdate = cursor.getString(cursor.getColumnIndex(LocalReportsTable.COLUMN_STARTDATE));
			traffi.enddate = cursor.getString(cursor.getColumnIndex(LocalReportsTable.COLUMN_ENDDATE));
			traffi.type = cursor.getInt(cursor.getColumnIndex(LocalReportsTable.COLUMN_TYPE));
			traffi.descr = cursor.getString(cursor.getColumnIndex(LocalReportsTable.COLUMN_DESCRIPTION));
			traffiList.add(traffi);
			cursor.moveToNext();
		}
		cursor.close();

		ArrayList<Traffi> returnTraffiList = new ArrayList<Traffi>();
		// Only type 1 and type 2 rows are kept, each only while the matching user preference is
		// on; rows of any other type are dropped.
		for (Traffi item : traffiList) {
			if (item.type == 1 && PreferencesConnector.getInstance().getUserTraffiCams()) {
				returnTraffiList.add(item);
			} else if (item.type == 2 && PreferencesConnector.getInstance().getUserKpmCams()) {
				returnTraffiList.add(item);
			}
		}

		return returnTraffiList;
	}

	/**
	 * Deletes only from Reports, so a LocalReports row with the same id stays.
	 */
	public void deleteReport(int id) {
		mDb.delete(ReportTable.TABLE_NAME, ReportTable.COLUMN_ID + " = '" + id + "'", null);
	}

	/**
	 * Column names for LocalReports; they must match CREATE_LOCALDATA_TABLE.
	 */
	public static final class LocalReportsTable {
		private LocalReportsTable() {
		}

		public static final String TABLE_NAME = "LocalReports";

		public static final String COLUMN_ID = "id";
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_LAT = "lat";
		public static final String COLUMN_LNG = "lng";
		public static final String COLUMN_STARTDATE = "startdate";
		public static final String COLUMN_ENDDATE = "enddate";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_DESCRIPTION = "description";
	}

	/**
	 * Column names for Reports; they must match CREATE_REPORTDATA_TABLE, and replaceReportData
	 * uses them for both tables.
	 */
	public static final class ReportTable {
		private ReportTable() {
		}

		public static final String TABLE_NAME = "Reports";

		public static final String COLUMN_ID = "id";
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_LAT = "lat";
		public static final String COLUMN_LNG = "lng";
		public static final String COLUMN_STARTDATE = "startdate";
		public static final String COLUMN_ENDDATE = "enddate";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_DESCRIPTION = "description";

	}
}
