/*
 * Fetches an info text from the settings database in the background; getInfoText opens a
 * connector, reads the text and closes the connector in finally, so it is released even when the
 * read throws.
 */
package com.ralrilio.manager.preferences;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.util.BaseAsyncTask;

public class GetInfoTextTask extends BaseAsyncTask<Void, Void, String> {

    private SettingsDbConnector connector;

    public String getInfoText() throws AbstractLoggerException {
        connector = SettingsDbConnector.open();
        String infoText;
        try {
            infoText = connector.getInfoText();
        } finally {
            connector.close();
        }

        return infoText;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result;
        try {
            result = getInfoText();
        } catch (AbstractLoggerException e) {
            // A failure is kept in the inherited field and null is returned, so callers must check
            // that field rather than rely on the result alone.
            this.exception = e;
            result = null;
        }
        return result;
    }

}
