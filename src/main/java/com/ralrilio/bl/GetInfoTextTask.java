/*
 * Reads the info text from SettingsDbConnector on a background thread; on an
 * AbstractLoggerException it returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.SettingsDbConnector;
import com.ralrilio.exception.AbstractLoggerException;

public class GetInfoTextTask extends BaseAsyncTask<Void, Void, String> {
    private SettingsDbConnector dc;

    public String getInfoText() throws AbstractLoggerException {
        dc = SettingsDbConnector.open();
        String infoText = dc.getInfoText();
        dc.close();
        return infoText;
    }

    @Override
    protected String doInBackground(Void... params) {
        String infoText = null;
        try {
            infoText = getInfoText();
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }

        return infoText;
    }

}
