/*
 * Fetches the type 3 adverts on a background thread, returning AdvertManager's shared cache list
 * itself rather than a copy.
 */
package com.ralrilio.manager.advert;

import android.os.AsyncTask;

import com.ralrilio.model.Advert;

import java.util.ArrayList;

public class DistanceDependentAdvertsTask extends AsyncTask<Void, Void, ArrayList<Advert>> {

	@Override
	protected ArrayList<Advert> doInBackground(Void... params) {
		return AdvertManager.getInstance().getDistanceDependentAdverts();
	}

}
