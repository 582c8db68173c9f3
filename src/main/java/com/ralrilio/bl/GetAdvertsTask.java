/*
 * Loads adverts on a background thread. It runs AdvertsDbConnector.getAdverts only when at least
 * one of the three advert lists in Cache is null, and it returns nothing. An
 * AbstractLoggerException is kept in ex.
 */
package com.ralrilio.bl;

import com.ralrilio.bc.AdvertsDbConnector;
import com.ralrilio.bo.Cache;
import com.ralrilio.exception.AbstractLoggerException;
import com.ralrilio.util.TraffiLogger;

public class GetAdvertsTask extends BaseAsyncTask<Void, Void, Void> {
    private AdvertsDbConnector ac;

    public void getAdverts() throws AbstractLoggerException {
        ac = AdvertsDbConnector.open();
        ac.getAdverts();
        ac.close();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            if (Cache.mAdvertsTypeTraffi != null && Cache.mAdvertsTypePoi != null && Cache.mAdvertsTypeGlobal != null) {
                TraffiLogger.debug("Adverts already in cache!");
            } else {
                getAdverts();
            }
        } catch (AbstractLoggerException ex) {
            this.ex = ex;
        }

        return null;
    }

}
