/*
 * Asks DownloadDbConnector on a background thread whether a database update is available at
 * Config.DB_URL_PREFIX and returns that flag; nothing is stored in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.Config;
import com.ralrilio.bc.DownloadDbConnector;
import com.ralrilio.util.TraffiLogger;

public class HasDatabaseUpdateTask extends BaseAsyncTask<Void, Integer, Boolean> {
    
    @Override
    protected Boolean doInBackground(Void... params) {        
        TraffiLogger.debug("Checking for database update");    
        
        DownloadDbConnector downloadConnector = new DownloadDbConnector();
        boolean hasDatabaseUpdate = downloadConnector.hasDatabaseUpdate(Config.DB_URL_PREFIX);

        return hasDatabaseUpdate;
    }      

}
