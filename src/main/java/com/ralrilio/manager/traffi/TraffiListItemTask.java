/*
 * Builds the traffi list items, with adverts inserted, on a background thread through the shared
 * TraffiManager instance.
 */
package com.ralrilio.manager.traffi;

import android.os.AsyncTask;

import com.ralrilio.userinterface.traffi.TraffiListItemWrapper;

import java.util.ArrayList;

public class TraffiListItemTask extends AsyncTask<Void, Void, ArrayList<TraffiListItemWrapper>> {

	@Override
	protected ArrayList<TraffiListItemWrapper> doInBackground(Void... params) {
		return TraffiManager.getInstance().getAllTraffisWithAdvertForTraffiList();
	}

}
