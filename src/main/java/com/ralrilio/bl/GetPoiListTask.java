/*
 * Loads the PoiItem entries of one category ID from PoiDbConnector on a background thread; when
 * the query fails it returns null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.PoiItem;
import com.ralrilio.exception.AbstractLoggerException;

import java.util.ArrayList;

public class GetPoiListTask extends BaseAsyncTask<Integer, Void, ArrayList<PoiItem>> {
    
    private PoiDbConnector dc;
    
    public ArrayList<PoiItem> getPoiList ( int categoryID) throws AbstractLoggerException {
        dc = PoiDbConnector.open();
        ArrayList<PoiItem> pois;
        // Closing in finally keeps the connector from staying open when getPoiItemsByCategory
        // throws.
        try {
            pois = dc.getPoiItemsByCategory(categoryID);
        } finally {
            dc.close();
        }
        return pois;
    } 
    
    @Override
    protected ArrayList<PoiItem> doInBackground(Integer... params) {
        try {
            return getPoiList(params[0]);            
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
