/*
 * Builds a PoiListByLayer from a list of POIs on a background thread and attaches one layer image,
 * taken from the first POI's pictogram. The bitmap is decoded from the file cache when a cached
 * file exists, and otherwise downloaded with DownloadFileConnector. An AbstractLoggerException
 * makes the result null and keeps the exception in ex.
 */
package com.ralrilio.bl;

import android.graphics.BitmapFactory;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.bc.DownloadFileConnector;
import com.ralrilio.bo.Poi;
import com.ralrilio.bo.PoiListByLayer;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.util.FileCache;

import java.io.File;
import java.util.ArrayList;

public class DownloadPoiImageForLayerTask extends BaseAsyncTask<ArrayList<Poi>, Void, PoiListByLayer> {

    @Override
    protected PoiListByLayer doInBackground(ArrayList<Poi>... params) {
        PoiListByLayer layer = null;

        try {
            layer = new PoiListByLayer();
            layer.pois = params[0];
            
            FileCache fileCache = new FileCache(ApplicationObjectClass.getAppContext());
            // The cache key is Config.POI_URL_PREFIX plus the pictogram, the same string later
            // passed to the download, so params[0] must hold at least one POI.
            File f = fileCache.getFile(Config.POI_URL_PREFIX + params[0].get(0).pictogram);
            if (f.isFile() && f.exists()) {
                //do this if file exists
                layer.layerImage = BitmapFactory.decodeFile(f.getAbsolutePath());
            } else if (params[0].get(0) != null && params[0].get(0).pictogram != null && !params[0].get(0).pictogram.equals("")){
                DownloadFileConnector dc = new DownloadFileConnector();
                layer.layerImage = dc.downloadFile(Config.POI_URL_PREFIX + params[0].get(0).pictogram);
            }
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
            layer = null;
        }

        return layer;
    }

}
