/*
 * Reads the report send time string from SettingsDbConnector on a background thread; on failure it
 * returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.Config;
import com.ralrilio.bc.SettingsDbConnector;
import com.ralrilio.exception.AbstractLoggerException;

public class GetReportSendTimeTask extends BaseAsyncTask<Void, Void, String> {
    private SettingsDbConnector dc;

    public String getSendTimeText() throws AbstractLoggerException {
        dc = SettingsDbConnector.open();
        String sendTimeText = dc.getReportSendTime();
        // In dev mode the stored value is replaced by the fixed string "00:01:00", though the
        // database is still queried first.
        if (Config.isDevMode)
            sendTimeText = "00:01:00";
        dc.close();
        return sendTimeText;
    }

    @Override
    protected String doInBackground(Void... params) {
        String sendTimeText = null;
        try {
            sendTimeText = getSendTimeText();
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }

        return sendTimeText;
    }

}
