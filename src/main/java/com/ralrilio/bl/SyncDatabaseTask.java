/*
 * Downloads the database from Config.DB_URL_PREFIX on a background thread and returns whether the
 * download succeeded. The task passes itself as the IDownloadTaskProgress listener. Each
 * onProgress callback logs the percentage and passes it on through publishProgress, so
 * onProgressUpdate gets it on the UI thread.
 */
package com.ralrilio.bl;

import com.ralrilio.Config;
import com.ralrilio.bc.DownloadDbConnector;
import com.ralrilio.util.IDownloadTaskProgress;
import com.ralrilio.util.TraffiLogger;

public class SyncDatabaseTask extends BaseAsyncTask<Void, Integer, Boolean> implements IDownloadTaskProgress {
    
    @Override
    protected Boolean doInBackground(Void... params) {        
        TraffiLogger.debug("Getting database update");    
        
        DownloadDbConnector downloadConnector = new DownloadDbConnector();
        boolean isDownloadSuccessful = downloadConnector.downloadDatabaseSuccessful(Config.DB_URL_PREFIX, this);

        return isDownloadSuccessful;
    }

    @Override
    public void onProgress(int progress){
        TraffiLogger.debug("Downloading database " + progress + "%");  
        publishProgress(progress);
    }  

}
