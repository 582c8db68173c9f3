/*
 * Fetches reports changed since a given sync time and stores them in the local database, but only
 * when the settings table passes its checksum test. getReportList checks database access and
 * SettingsDbConnector.IsDbCorrupted, posts the sync time through ReportConnector, parses the list
 * with Gson, saves the server timestamp in PreferencesManager, then replaces each report inside
 * one transaction. It returns true only when a non-empty list was written.
 */
package com.ralrilio.manager.report;

import com.google.gson.Gson;
import com.ralrilio.RalriLio;
import com.ralrilio.backend.ConnectionHelper;
import com.ralrilio.manager.database.DbConnector;
import com.ralrilio.manager.database.LocalDbConnector;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.exceptionhandling.exception.ConnectionException;
import com.ralrilio.manager.exceptionhandling.exception.DatabaseException;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.model.report.ReportListResponse;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.Logger;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;

public class GetReportListTask extends BaseAsyncTask<Integer, Void, Boolean> {

    ReportConnector reportConnector = new ReportConnector();

    public boolean getReportList(int syncTime) throws AbstractLoggerException {

        ArrayList<Traffi> reports = new ArrayList<Traffi>();

        ReportListResponse response = null;
        try {

            // An inaccessible database stops the refresh the same way as a checksum mismatch on
            // the report settings; both return false before any network call.
            if (DbConnector.isDatabaseAccessible()) {
                SettingsDbConnector settingsDbConnector = SettingsDbConnector.open();
                if (settingsDbConnector.IsDbCorrupted()) {
                    Logger.debug("DB corrupted! Stop reports refreshing!");
                    return false;
                }
            } else {
                Logger.debug("DB corrupted! Stop reports refreshing!");
                return false;
            }

            Logger.debug("DB not corrupted, getting reports!");

            ConnectionHelper.NetMsg message = reportConnector.getReportsList(syncTime);

            if (message.mStatusCode != HttpStatus.SC_OK) {
                throw new ConnectionException();
            }

            Gson gson = new Gson();
            response = gson.fromJson(message.mContent, ReportListResponse.class);

            reports = response.reportList;

        } catch (Exception e) {
            // Any failure above, including the ConnectionException for a non-200 status or a JSON
            // parse error, ends with false instead of an exception.
            return false;
        }

        try {
            try {
                // A missing or non-numeric timestamp is ignored, so the stored sync timestamp is
                // not updated while the reports are still written.
                PreferencesManager.getInstance().saveReportSyncTimestamp(Long.parseLong(response.timestamp));
            } catch (Exception e) {
            }

            // A null or empty list writes nothing and the method returns false even though the
            // request succeeded.
            if (reports != null && reports.size() > 0) {

                LocalDbConnector dbConnector = LocalDbConnector.getInstance(RalriLio.getAppContext());
                dbConnector.open();
                // All rows share one transaction: if any replace throws, setTransactionSuccessful
                // is skipped before endTransaction runs in the finally block.
                dbConnector.beginTransaction();
                try {
                    for (Traffi traffi : reports) {
                        // Copies the server id into report_id before each row is replaced.
                        traffi.report_id = traffi.id;
                        dbConnector.replaceReportData(traffi);
                    }
                    dbConnector.setTransactionSuccessful();
                } finally {
                    dbConnector.endTransaction();
                }
                return true;
            }

        } catch (IOException e) {
            // Only IOException from the database writes leaves this method as an exception.
            throw new DatabaseException("Error while inserting report into database!");
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            return getReportList(params[0]);
        } catch (AbstractLoggerException e) {
            exception = e;
        }

        return null;
    }
}
