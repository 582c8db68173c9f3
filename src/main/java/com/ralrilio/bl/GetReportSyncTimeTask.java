/*
 * Reads the report sync time string from SettingsDbConnector on a background thread. The connector
 * is opened and closed on each call, and an AbstractLoggerException yields null with the exception
 * kept in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.SettingsDbConnector;
import com.ralrilio.exception.AbstractLoggerException;

public class GetReportSyncTimeTask extends BaseAsyncTask<Void, Void, String> {
    private SettingsDbConnector dc;

    public String getSyncTimeText() throws AbstractLoggerException {
        dc = SettingsDbConnector.open();
        String syncTimeText = dc.getReportSyncTime();
        dc.close();
        return syncTimeText;
    }

    @Override
    protected String doInBackground(Void... params) {
        String syncTimeText = null;
        try {
            syncTimeText = getSyncTimeText();
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }

        return syncTimeText;
    }

}
