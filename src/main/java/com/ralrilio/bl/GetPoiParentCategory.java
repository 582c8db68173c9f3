/*
 * Finds the parent PoiCategory of one POI ID through PoiDbConnector on a background thread.
 * getPoiList returns that single category, and doInBackground returns null and keeps the exception
 * in ex on failure.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.PoiCategory;
import com.ralrilio.exception.AbstractLoggerException;

public class GetPoiParentCategory extends BaseAsyncTask<Integer, Void, PoiCategory> {
    
    private PoiDbConnector dc;
    
    public PoiCategory getPoiList ( int poiID) throws AbstractLoggerException {
        dc = PoiDbConnector.open();
        PoiCategory poiParent = dc.getPoiParentCategory(poiID);
        dc.close();
        return poiParent;
    } 
    
    @Override
    protected PoiCategory doInBackground(Integer... params) {
        try {
            return getPoiList(params[0]);            
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
