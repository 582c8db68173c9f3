/*
 * Gets, on a background thread, the cached traffi list filtered by the user's type switches
 * through getCurrentTraffiList.
 */
package com.ralrilio.manager.traffi;

import android.os.AsyncTask;

import com.ralrilio.model.traffi.Traffi;

import java.util.ArrayList;

public class TraffisFilteredByReportTimeTask extends AsyncTask<Void, Void, ArrayList<Traffi>> {

	@Override
	protected ArrayList<Traffi> doInBackground(Void... params) {
		return TraffiManager.getInstance().getCurrentTraffiList();
	}

}
