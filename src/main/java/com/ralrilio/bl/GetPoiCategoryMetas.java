/*
 * Looks up the PoiCategoryMeta for one POI ID through PoiDbConnector on a background thread; on
 * failure it returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.PoiCategoryMeta;
import com.ralrilio.exception.AbstractLoggerException;

public class GetPoiCategoryMetas extends BaseAsyncTask<Integer, Void, PoiCategoryMeta> {
    private PoiDbConnector dc;

    public PoiCategoryMeta getPoiCategoryMeta(int poiID) throws AbstractLoggerException {
        // A new connector is opened for each lookup and closed after it.
        dc = PoiDbConnector.open();
        PoiCategoryMeta pm = dc.getPoiCategoryMeta(poiID);
        dc.close();
        return pm;
    }

    @Override
    protected PoiCategoryMeta doInBackground(Integer... params) {
        try {
            return getPoiCategoryMeta(params[0]);
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
