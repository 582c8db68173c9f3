/*
 * Loads the active-time list from TraffiDbConnector on a background thread and stores it in the
 * static Config.traffiActiveTimes instead of returning it, so doInBackground always returns null.
 */
package com.ralrilio.bl;

import com.ralrilio.Config;
import com.ralrilio.bc.TraffiDbConnector;
import com.ralrilio.bo.ActiveTime;
import com.ralrilio.exception.AbstractLoggerException;

import java.util.ArrayList;

public class GetActiveTimesListTask extends BaseAsyncTask<Void, Void, Boolean> {
    private TraffiDbConnector dc;

    public ArrayList<ActiveTime> getActiveTimesList() throws AbstractLoggerException {
        dc = TraffiDbConnector.open();
        ArrayList<ActiveTime> activeTimes = dc.getTraffiActiveTimes();
        dc.close();
        return activeTimes;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The cast through a raw ArrayList lets the bo.ActiveTime list go into a field typed
            // for model.traffi.ActiveTime; no element is converted.
            Config.traffiActiveTimes = (ArrayList<com.ralrilio.model.traffi.ActiveTime>) (ArrayList) getActiveTimesList();
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        } catch (Exception ex) {
        }

        return null;
    }

}
