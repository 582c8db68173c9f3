/*
 * Fills AdvertManager's caches from the database in the background unless all three already hold
 * adverts. A failure is stored in the inherited exception field instead of being thrown.
 */
package com.ralrilio.manager.advert;

import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.Logger;

/**
 * Wrapper AsyncTask class for getting adverts.
 * 
 */
public class GetAdvertsTask extends BaseAsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (!AdvertManager.getInstance().hasAdvertCache()) {
				AdvertManager.getInstance().getAdverts();
			} else {
				Logger.debug("Adverts already in cache!");
			}
		} catch (AbstractLoggerException e) {
			exception = e;
		}
		return null;
	}

}
