/*
 * Loads the list of active times for user reports from the traffi database on a background thread
 * and stores it in Config.traffiActiveTimes rather than returning it. The connector is opened for
 * the read and closed in a finally block, so a failed query still releases it.
 */
package com.ralrilio.manager.traffi;

import com.ralrilio.Config;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.model.traffi.ActiveTime;
import com.ralrilio.util.BaseAsyncTask;

import java.util.ArrayList;

/**
 * This Task retrieves the {@link ActiveTime} list of traffi
 * AsyncTask
 * <p/>
 */
public class GetReportActiveTimesListTask extends BaseAsyncTask<Void, Void, Boolean> {
    private TraffiDbConnector dc;

    /**
     * Opens the connector, which also refreshes its shared database handle, then reads every
     * userreporttype row; close runs even when the query throws.
     */
    public ArrayList<ActiveTime> getActiveTimesList() throws AbstractLoggerException {
        dc = TraffiDbConnector.open();
        try {
            return dc.getTraffiActiveTimes();
        } finally {
            dc.close();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Config.traffiActiveTimes = getActiveTimesList();
        } catch (AbstractLoggerException e) {
            // Stored in the inherited exception field so the base task can deal with it; the
            // config list is left unchanged.
            exception = e;
        } catch (Exception e) {
        }
        return null;
    }
}
