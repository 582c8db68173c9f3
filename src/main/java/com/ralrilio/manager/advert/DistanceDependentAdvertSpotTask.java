/*
 * Runs AdvertManager's area check for the location given at construction on a background thread,
 * returning the advert spot to show or null.
 */
package com.ralrilio.manager.advert;

import android.location.Location;
import android.os.AsyncTask;

import com.ralrilio.model.Advert;

public class DistanceDependentAdvertSpotTask extends AsyncTask<Object, Object, Advert> {

	private final Location mLocation;

	public DistanceDependentAdvertSpotTask(Location location) {
		mLocation = location;
	}

	@Override
	protected Advert doInBackground(Object... params) {
		return AdvertManager.getInstance().getAdvertSpotToShowInUserArea(mLocation);
	}

}
