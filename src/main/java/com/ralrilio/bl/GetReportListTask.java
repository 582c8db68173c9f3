/*
 * Fetches the reports changed since a given sync time from ReportConnector, saves the server
 * timestamp, and writes each report into the local database in one transaction. The fetch is
 * skipped when the settings database reports itself corrupted. doInBackground returns true when at
 * least one report was stored and false when none was. If an AbstractLoggerException escapes, it
 * returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.bc.ConnectionHelper;
import com.ralrilio.bc.LocalDbConnector;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bc.ReportConnector;
import com.ralrilio.bc.SettingsDbConnector;
import com.ralrilio.bo.ReportListResponse;
import com.ralrilio.bo.Traffi;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.exception.ConnectionException;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class GetReportListTask extends BaseAsyncTask<Integer, Void, Boolean> {
    ReportConnector rc = new ReportConnector();

    public boolean getReportList(int mLastSyncTime) throws AbstractLoggerException {
        ArrayList<Traffi> list = new ArrayList<Traffi>();
        
        SettingsDbConnector dc = SettingsDbConnector.open();
        if (!dc.IsDbCorrupted()) {
            TraffiLogger.debug("DB not corrupted, getting reports!");
            try {
                ConnectionHelper.NetMsg response = rc.getReportsList(mLastSyncTime);
    
                // Any status other than 200 throws, and the catch below absorbs it, so the list
                // stays empty and the method returns false.
                if (response.mStatusCode != 200) {
                    throw new ConnectionException();
                }
    
                Gson gson = new Gson();
                ReportListResponse reportResponse = gson.fromJson(response.mContent, ReportListResponse.class);
                list = reportResponse.reportList;
    
                // The server's timestamp string is parsed to a long before saving; a parse failure
                // is absorbed like the other errors, after the list has already been set.
                PreferencesConnector.getInstance().saveReportSyncTimestamp(Long.parseLong(reportResponse.timestamp));
            } catch (JsonParseException ex) { } catch (Exception ex) { }
        } else {
            TraffiLogger.debug("DB corrupted! Stop reports refreshing!");
        }


        if (list != null && list.size() > 0) {
            LocalDbConnector dc2 = LocalDbConnector.getInstance(ApplicationObjectClass.getAppContext());
            dc2.open();
            dc2.beginTransaction();

            try {
                for (Traffi item : list) {
                    // Each report's id is copied into report_id before replaceReportData writes
                    // it.
                    item.report_id = item.id;
                    dc2.replaceReportData(item);
                }

                dc2.setTransactionSuccessful();
            } finally {
                // endTransaction runs in finally, so the transaction is closed even when a
                // replacement throws.
                dc2.endTransaction();
            }

            return true;
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            return getReportList(params[0]);
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
