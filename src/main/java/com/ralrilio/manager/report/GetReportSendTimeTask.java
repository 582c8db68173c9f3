/*
 * Reads the report send period from the settings table on a background thread, closing the
 * settings connection after the read even if it throws. In development mode the stored value is
 * replaced by a fixed thirty-second period, "00:00:30".
 */
package com.ralrilio.manager.report;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.preferences.SettingsDbConnector;
import com.ralrilio.util.BaseAsyncTask;

public class GetReportSendTimeTask extends BaseAsyncTask<Void, Void, String> {

    /**
     * Settings database connector
     */
    private SettingsDbConnector settingsConnector;

    /**
     * Get the send time text
     *
     * @return send time in string
     * @throws com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException
     */
    public String getSendTimeText() throws AbstractLoggerException {
        settingsConnector = SettingsDbConnector.open();

        // Gather send time from the Config within database
        String sendTime;
        // close runs in finally so DbConnector is released when the query fails.
        try {
            sendTime = settingsConnector.getReportSendTime();
        } finally {
            settingsConnector.close();
        }

        // The override runs after close and replaces any stored value, including the empty string
        // returned when no WSSendReportPeriod row exists.
        if (RalriLio.bool(R.bool.config_development_mode)) {
            sendTime = "00:00:30";
        }

        return sendTime;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return getSendTimeText();
        } catch (AbstractLoggerException e) {
            exception = e;
        }

        return null;
    }
}
