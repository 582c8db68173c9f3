/*
 * Fetches the cumulative POI list for one category ID from PoiDbConnector on a background thread;
 * when the query fails it returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.Poi;
import com.ralrilio.exception.AbstractLoggerException;

import java.util.ArrayList;

public class GetCumulativePoiListTask extends BaseAsyncTask<Integer, Void, ArrayList<Poi>> {
    private PoiDbConnector dc;

    public ArrayList<Poi> getPoiList(int categoryID) throws AbstractLoggerException {
        dc = PoiDbConnector.open();
        ArrayList<Poi> pois = dc.getCumulativePois(categoryID);
        dc.close();
        return pois;
    }

    @Override
    protected ArrayList<Poi> doInBackground(Integer... params) {
        try {
            // params[0] is unboxed to int, so a null category ID throws outside the catch.
            return getPoiList(params[0]);
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
