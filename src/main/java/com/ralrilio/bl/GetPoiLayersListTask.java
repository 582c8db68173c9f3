/*
 * Returns the list of POI layer strings, querying PoiDbConnector on the first run and serving the
 * static Cache.mPoiLayersList after that.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.Cache;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.util.TraffiLogger;

import java.util.ArrayList;

public class GetPoiLayersListTask extends BaseAsyncTask<Void, Void, ArrayList<String>> {
    private PoiDbConnector dc;

    public ArrayList<String> getPoiLayersList() throws AbstractLoggerException {
        dc = PoiDbConnector.open();
        ArrayList<String> layers;
        // finally closes the connector even when getPoiLayers throws, so the exception propagates
        // without leaving the connector open.
        try {
            layers = dc.getPoiLayers();
        } finally {
            dc.close();
        }
        return layers;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> mPoiLayersList = null;
        try {
            if (Cache.mPoiLayersList == null) {
                TraffiLogger.debug("PoiLayersList from db!");
                // Filling the shared cache here means later tasks reuse this list for as long as
                // Cache.mPoiLayersList stays non-null.
                Cache.mPoiLayersList = getPoiLayersList();                
            } else {
                TraffiLogger.debug("PoiLayersList from cache!");
            }

            mPoiLayersList = Cache.mPoiLayersList;
            
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }

        return mPoiLayersList;
    }

}
