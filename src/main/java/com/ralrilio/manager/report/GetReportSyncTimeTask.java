package com.ralrilio.manager.report;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.util.BaseAsyncTask;

public class GetReportSyncTimeTask extends BaseAsyncTask<Void, Void, String> {

    /**
     * Settings database connector
     */
    private SettingsDbConnector settingsConnector;

    /**
     * Get the sync time text
     *
     * @return sync time in text
     * @throws AbstractLoggerException
     */
    public String getSyncTimeText() throws AbstractLoggerException {
        settingsConnector = SettingsDbConnector.open();

        // Gather sync time from the Config within database
        String syncTime;
        try {
            syncTime = settingsConnector.getReportSyncTime();
        } finally {
            settingsConnector.close();
        }
        return syncTime;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return getSyncTimeText();
        } catch (AbstractLoggerException e) {
            exception = e;
        }

        return null;
    }
}
