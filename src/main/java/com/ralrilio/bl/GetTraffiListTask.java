/*
 * Returns the Traffi list, reading it from TraffiDbConnector only while the static
 * Cache.mTraffiList is null and reusing the cached list after that. The cache size is logged on
 * both paths.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.TraffiDbConnector;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Traffi;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class GetTraffiListTask extends BaseAsyncTask<Void, Void, ArrayList<Traffi>> {
    private TraffiDbConnector dc;

    public ArrayList<Traffi> getTraffiList() throws AbstractLoggerException {
        dc = TraffiDbConnector.open();
        // Returning from inside try still runs finally, so the connector is closed before the list
        // reaches the caller.
        try {
            return dc.getTraffis();
        } finally {
            dc.close();
        }
    }

    @Override
    protected ArrayList<Traffi> doInBackground(Void... params) {

        try {
            if (Cache.mTraffiList == null) {
                TraffiLogger.debug("TraffiList from db!");
                Cache.mTraffiList = getTraffiList();
                // If the query returns null, this size call throws; the generic catch absorbs it
                // and the task returns null, with the cache still null.
                TraffiLogger.debug("Traffi cache size: " + Cache.mTraffiList.size());
            } else {
                TraffiLogger.debug("TraffiList from cache!");
                TraffiLogger.debug("Traffi cache size: " + Cache.mTraffiList.size());
            }

            return Cache.mTraffiList;

        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        } catch (Exception ex) {
        }

        return null;
    }

}
