/*
 * Reads traffi data from the SQLite database that DbConnector provides. It is a single shared
 * instance: open() creates it on first use and on each call stores the handle from
 * DbConnector.open() in a static field, and close() hands back to DbConnector. Queries use that
 * static handle, so callers open, query and close in that order. getAllValidTraffis keeps only
 * in-time rows from the traffis table, sorted by title, then appends in-time reports stored by
 * LocalDbConnector. getTraffiActiveTimes maps userreporttype rows to ActiveTime objects.
 */
package com.ralrilio.manager.traffi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilio.RalriLio;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.database.LocalDbConnector;
import com.ralrilio.model.traffi.ActiveTime;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.Logger;

import java.util.ArrayList;

/**
 * Provides methods to query {@link Traffi} info.
 */
class TraffiDbConnector {
    // Table names
    public static final String TABLE_TRAFFI = "traffis";
    /**
     * Table read by getTraffiActiveTimes.
     */
    public static final String TABLE_USER_REPORT_TYPE = "userreporttype";

    /**
     * Static and shared by every caller; replaced on each open().
     */
    private static SQLiteDatabase mDb;
    private static TraffiDbConnector mInstance;

    private TraffiDbConnector() {
    }

    /**
     * Get the single instance of this class
     */
    public static synchronized TraffiDbConnector open() {
        // Created once; later calls reuse the instance but still fetch the database again.
        if (mInstance == null)
            mInstance = new TraffiDbConnector();
        mDb = DbConnector.open();
        return mInstance;
    }

    /**
     * Close sqllite database connection.
     */
    public synchronized void close() {
        // Only delegates to DbConnector.close; mDb keeps its reference until the next open().
        DbConnector.close();
    }

    /**
     * Utility method to fetch all valid {@link Traffi} and user valid {@link Traffi} reports.
     *
     * @return {@link ArrayList} with valid {@link Traffi}
     */
    public ArrayList<Traffi> getAllValidTraffis() {
        // Reads every column with no filter, ordered by title under Android's UNICODE collator.
        final Cursor cursor = mDb.query(TABLE_TRAFFI, null, null, null, null, null, TraffiField.TITLE
                + " collate " + "UNICODE");
        // Column positions are resolved once per query into the static holder rather than on every
        // row.
        initTraffiFieldIndexes(cursor);

        final ArrayList<Traffi> traffis = new ArrayList<>();
        Traffi traffi;

        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and only
        // user reports can be returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            traffi = new Traffi();
            traffi.startdate = cursor.getString(mIndexes.startdate);
            traffi.enddate = cursor.getString(mIndexes.enddate);
            // Integer columns map to booleans as 0 to false and any other value to true.
            traffi.fix = !(0 == cursor.getInt(mIndexes.fix));

            // getColumnIndex returns -1 for a missing column, so hugo is read only when the table
            // has that column; otherwise the Traffi default stays.
            if(mIndexes.hugo >= 0) {
                traffi.hugo = !(0 == cursor.getInt(mIndexes.hugo));
            }

            // Only valid traffis
            if (TraffiHelper.isTraffiInTime(traffi)) {
                // The rest of the columns are read only for rows that pass the time check.
                traffi.id = cursor.getInt(mIndexes.id);
                traffi.title = cursor.getString(mIndexes.title);
                traffi.descr = cursor.getString(mIndexes.descr);
                traffi.location = cursor.getString(mIndexes.location);
                traffi.lat = cursor.getDouble(mIndexes.lat);
                traffi.lng = cursor.getDouble(mIndexes.lng);

                // fromuser 0 gives type 0 and fromuser false; any other value gives type 1 and
                // fromuser true.
                if (0 == cursor.getInt(mIndexes.isFromUser)) {
                    traffi.fromuser = false;
                    traffi.type = 0;
                } else {
                    traffi.type = 1;
                    traffi.fromuser = true;
                }
                traffis.add(traffi);
            }
            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();
        // Get the valid traffis from user reports stored in {@link LocalDbConnector}
        ArrayList<Traffi> validTraffisFromUserReports = getValidTraffisFromUserReports();
        // User reports are appended after the sorted table rows, only when AppUtils.isValidList
        // accepts the list.
        if(AppUtils.isValidList(validTraffisFromUserReports)) {
            traffis.addAll(validTraffisFromUserReports);
        }
        return traffis;
    }

    /**
     * Retrieves the valid traffi reports inserted by the user.
     *
     * @return {@link ArrayList<Traffi>} traffi report inserted by the user
     */
    private ArrayList<Traffi> getValidTraffisFromUserReports() {
        // Separate local store from mDb; it is opened and closed within this method.
        final LocalDbConnector mDbLocalConnector = LocalDbConnector.getInstance(
                RalriLio.getAppContext());
        final ArrayList<Traffi> validTraffis = new ArrayList<>();
        try {
            mDbLocalConnector.open();
            final ArrayList<Traffi> traffiUserList = mDbLocalConnector.getReportedTraffis();
            for (final Traffi traffi : traffiUserList) {
                if (TraffiHelper.isTraffiInTime(traffi)) {
                    // only valid traffis
                    validTraffis.add(traffi);
                }
            }
        } catch (final Exception e) {
            // A failure is logged and the traffis collected so far are kept.
            Logger.error(e.getMessage());
        } finally {
            mDbLocalConnector.close();
            // Returning inside finally means the caller always gets the list, possibly partial,
            // and any exception thrown by close is discarded.
            return validTraffis;
        }
    }

    /**
     * Column names used in queries; ID and REPORT_TYPE_ID are both "id" but belong to the traffis
     * and userreporttype tables.
     */
    private static interface TraffiField {
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "descr";
        public static final String LOCATION = "location";
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lng";
        public static final String START_DATE = "startdate";
        public static final String END_DATE = "enddate";
        public static final String FIX = "fix";
        public static final String FROM_USER = "fromuser";
        public static final String HUGO = "hugo";
        public static final String REPORT_TYPE_ID = "id";
        public static final String USER_REPORT_TYPE_ACTIVE_TIME = "activeTime";
    }

    /**
     * Column positions for the traffis table; -1 marks a column the cursor lacks.
     */
    private static class TraffiFieldIndexHolder {
        public int id;
        public int title;
        public int descr;
        public int location;
        public int lat;
        public int lng;
        public int startdate;
        public int enddate;
        public int fix;
        public int isFromUser;
        public int hugo;
    }

    /**
     * Static, so every instance shares it; each getAllValidTraffis call overwrites it.
     */
    private static TraffiFieldIndexHolder mIndexes;

    private void initTraffiFieldIndexes(final Cursor cursor) {
        mIndexes = new TraffiFieldIndexHolder();
        mIndexes.id = cursor.getColumnIndex(TraffiField.ID);
        mIndexes.title = cursor.getColumnIndex(TraffiField.TITLE);
        mIndexes.descr = cursor.getColumnIndex(TraffiField.DESCRIPTION);
        mIndexes.location = cursor.getColumnIndex(TraffiField.LOCATION);
        mIndexes.lat = cursor.getColumnIndex(TraffiField.LATITUDE);
        mIndexes.lng = cursor.getColumnIndex(TraffiField.LONGITUDE);
        mIndexes.startdate = cursor.getColumnIndex(TraffiField.START_DATE);
        mIndexes.enddate = cursor.getColumnIndex(TraffiField.END_DATE);
        mIndexes.fix = cursor.getColumnIndex(TraffiField.FIX);
        mIndexes.isFromUser = cursor.getColumnIndex(TraffiField.FROM_USER);
        mIndexes.hugo = cursor.getColumnIndex(TraffiField.HUGO);
    }

    /**
     * Get the report from user active times
     */
    public ArrayList<ActiveTime> getTraffiActiveTimes() {
        // No ordering is requested, so the list follows the row order SQLite returns.
        final Cursor cursor = mDb.query(TABLE_USER_REPORT_TYPE, null, null, null, null, null, null);
        final ArrayList<ActiveTime> activeTimeList = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final ActiveTime activeTime = new ActiveTime();
            // Column indexes are looked up again on every row here instead of being cached.
            activeTime.id = cursor.getInt(cursor.getColumnIndex(TraffiField.REPORT_TYPE_ID));
            activeTime.activeTime = cursor.getString(cursor.getColumnIndex(TraffiField.USER_REPORT_TYPE_ACTIVE_TIME));
            activeTimeList.add(activeTime);
            cursor.moveToNext();
        }
        cursor.close();
        return activeTimeList;
    }

}
