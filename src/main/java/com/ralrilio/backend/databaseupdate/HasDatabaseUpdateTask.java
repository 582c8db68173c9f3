/*
 * Checks in the background whether a database update exists. It joins the base API URL and
 * database endpoint string resources and returns hasDatabaseUpdate's result, which also sets
 * Config.isDbUpToDate.
 */
package com.ralrilio.backend.databaseupdate;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.Logger;

public class HasDatabaseUpdateTask extends BaseAsyncTask<Void, Integer, Boolean> {

	public HasDatabaseUpdateTask() {
		super();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Logger.debug("Checking for database update");
		DownloadDbConnector downloadDbConnector = new DownloadDbConnector();
		
		String targetUrl = RalriLio.string(R.string.config_api_url) + RalriLio.string(R.string.config_api_endpoint_database);
		return downloadDbConnector.hasDatabaseUpdate(targetUrl);
	}
	
}
