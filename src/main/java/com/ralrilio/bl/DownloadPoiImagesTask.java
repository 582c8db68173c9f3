/*
 * Fills in the image of a single POI on a background thread and returns that same POI. The bitmap
 * is decoded from the file cache entry keyed by Config.POI_URL_PREFIX plus the pictogram when that
 * entry exists, and otherwise downloaded. A POI with no pictogram comes back without an image.
 */
package com.ralrilio.bl;

import android.graphics.BitmapFactory;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.bc.DownloadFileConnector;
import com.ralrilio.bo.Poi;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.util.FileCache;

import java.io.File;

public class DownloadPoiImagesTask extends BaseAsyncTask<Poi, Void, Poi> {

    @Override
    protected Poi doInBackground(Poi... params) {
        Poi poi = null;

        try {
            FileCache fileCache = new FileCache(ApplicationObjectClass.getAppContext());
            File f = fileCache.getFile(Config.POI_URL_PREFIX + params[0].pictogram);
            if (f.isFile() && f.exists()) {
                params[0].poiImage = BitmapFactory.decodeFile(f.getAbsolutePath());
                poi = params[0];
            } else {
                if (params[0] != null && params[0].pictogram != null && !params[0].pictogram.equals("")) {
                    DownloadFileConnector dc = new DownloadFileConnector();
                    params[0].poiImage = dc.downloadFile(Config.POI_URL_PREFIX + params[0].pictogram);
                }
                poi = params[0]; 
            }
        } catch (AbstractLoggerException ex) {
            // On an AbstractLoggerException the task returns null, not the POI it was given, and
            // keeps the exception in ex.
            this.ex = ex;
        }

        return poi;
    }

}
