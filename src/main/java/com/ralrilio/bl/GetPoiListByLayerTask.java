/*
 * Loads the POIs of one layer, picked by a pictogram string, from PoiDbConnector on a background
 * thread.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.PoiDbConnector;
import com.ralrilio.bo.Poi;
import com.ralrilio.exception.AbstractLoggerException;

import java.util.ArrayList;

public class GetPoiListByLayerTask extends BaseAsyncTask<String, Void, ArrayList<Poi>> {
    
    private PoiDbConnector dc;
    
    public ArrayList<Poi> getPoiList ( String pictogram) throws AbstractLoggerException {
        dc = PoiDbConnector.open();
        ArrayList<Poi> pois;
        // Closing in finally releases the connector when a query fails, before the exception
        // reaches doInBackground, which then returns null and keeps the exception in ex.
        try {
            pois = dc.getPoiItemsByLayers(pictogram);
        } finally {
            dc.close();
        }
        return pois;
    } 
    
    @Override
    protected ArrayList<Poi> doInBackground(String... params) {
        try {
            return getPoiList(params[0]);            
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }
        return null;
    }

}
