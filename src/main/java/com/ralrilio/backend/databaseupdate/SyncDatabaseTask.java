/*
 * Downloads and installs the database update in the background through DownloadDbConnector, using
 * the same URL as the update check, and passes itself as the progress callback.
 */
package com.ralrilio.backend.databaseupdate;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.util.BaseAsyncTask;
import com.ralrilio.util.Logger;

public class SyncDatabaseTask extends BaseAsyncTask<Void, Integer, Boolean> implements IDownloadTaskProgress {

	public SyncDatabaseTask() {
		super();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Logger.debug("Getting database update");
		DownloadDbConnector downloadDbConnector = new DownloadDbConnector();
		
		String targetUrl = RalriLio.string(R.string.config_api_url) + RalriLio.string(R.string.config_api_endpoint_database);
		return downloadDbConnector.downloadDatabaseSuccessful(targetUrl, this);
	}
	
	@Override
	public void onProgress(int progress) {
		Logger.debug("Downloading database " + progress + "%");
		// Forwards each percentage through publishProgress so the task's progress listeners
		// receive it.
		publishProgress(progress);
	}
}
