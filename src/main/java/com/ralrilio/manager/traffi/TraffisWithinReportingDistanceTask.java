/*
 * Gets, on a background thread, the traffis whose freshly computed distance is within the user's
 * reporting distance.
 */
package com.ralrilio.manager.traffi;

import android.os.AsyncTask;

import com.ralrilio.model.traffi.Traffi;

import java.util.ArrayList;

public class TraffisWithinReportingDistanceTask extends AsyncTask<Object, Object, ArrayList<Traffi>> {

	@Override
	protected ArrayList<Traffi> doInBackground(Object... params) {
		return TraffiManager.getInstance().getTraffisWithinReportingDistance();
	}

}
