/*
 * Returns the full POI list, querying PoiDbConnector only while the static Cache.mPoiList is null
 * and serving the cached list after that.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.Poi;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class GetAllPoisListTask extends BaseAsyncTask<Void, Void, ArrayList<Poi>> {
    private PoiDbConnector dc;

    public ArrayList<Poi> getPoiList() throws AbstractLoggerException {
        dc = PoiDbConnector.open();
        ArrayList<Poi> pois = dc.getAllPois();
        dc.close();
        return pois;
    }

    @Override
    protected ArrayList<Poi> doInBackground(Void... params) {
        ArrayList<Poi> mPoiList = null;
        try {
            if (Cache.mPoiList == null) {
                TraffiLogger.debug("PoiList from db!");
                // Storing the result in the shared cache lets later tasks skip the query; if the
                // query returns null the cache stays empty and the next run queries again.
                Cache.mPoiList = getPoiList();                
            } else {
                TraffiLogger.debug("PoiList from cache!");
            }

            mPoiList = Cache.mPoiList;            

        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }

        return mPoiList;
    }

}
