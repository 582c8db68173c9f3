/*
 * Checks cached global adverts against the current location and time each time a ForegroundChecker
 * task reports true. checkForAdvert stores the listener and starts a task unless one is running;
 * cancelForAdvert clears the listener. Each pass sets currentTime first, because isAdvertInTime
 * and isAdvertReTimePassed read it. A matching advert joins Config.mAdvertInZone and goes to the
 * listener, except on the very first pass. Adverts that leave their radius are then dropped from
 * the zone list, so they can fire again when the device re-enters it.
 */
package com.ralrilio.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.bc.AdvertInterface;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bo.Advert;
import com.ralrilio.bo.Cache;

import java.util.ArrayList;
import java.util.Date;

public class AdvertHelper {
	private static AdvertInterface mAdvertListener;
	private static ForegroundCheckerTaskPublish mForegroundTask;
	private static Date currentTime;
	/**
	 * Starts true, so adverts already in range on the first pass are marked as in zone but not
	 * delivered.
	 */
	private static boolean isFisrtStart = true;

	public static void checkForAdvert(AdvertInterface ai) {
		mAdvertListener = ai;
		if (mForegroundTask == null || (mForegroundTask != null && mForegroundTask.getStatus() != AsyncTask.Status.RUNNING)) {
			mForegroundTask = new ForegroundCheckerTaskPublish();
			mForegroundTask.execute(new Context[] { ApplicationObjectClass.getAppContext() });
		}
	}

	public static void cancelForAdvert() {
		mAdvertListener = null;
	}

	public static boolean isAdvertInArea(Advert adv) {
		// Radius compared with distanceTo, which returns metres; with no current location this
		// method returns false.
		int distance = adv.distance;
		if (Config.currentLocation != null) {
			Location advLocation = new Location("");
			advLocation.setLatitude(adv.lat);
			advLocation.setLongitude(adv.lng);
			float advDistance = Config.currentLocation.distanceTo(advLocation);
			if (advDistance <= distance) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAdvertInTime(Advert advert) {
		boolean isInTime = false;
		try {
			TraffiLogger.debug("Getting advert time...");
			TraffiLogger.debug(advert.startdate);
			TraffiLogger.debug(advert.enddate);
			TraffiLogger.debug("" + currentTime.getTime() / 1000);
			// startdate and enddate are parsed as epoch seconds and both bounds are inclusive. A
			// parse failure is caught and gives false.
			if (Long.parseLong(advert.startdate) <= (currentTime.getTime() / 1000) && Long.parseLong(advert.enddate) >= (currentTime.getTime() / 1000)) {
				isInTime = true;
			}
		} catch (Exception ex) {
			TraffiLogger.debug("TIME PARSE EXCEPTION!!!");
		}
		return isInTime;
	}

	public static boolean isAdvertReTimePassed(Advert adv) {
		// True once now, in seconds, reaches the stored next-show time for this advert id.
		if ((currentTime.getTime() / 1000) >= PreferencesConnector.getInstance().getAdvertNextShow(adv.adId)) {
			return true;
		} else {
			return false;
		}
	}

	private static class ForegroundCheckerTaskPublish extends ForegroundChecker {
		@Override
		protected void onPostExecute(Boolean result) {
			if (result && Cache.mAdvertsTypeGlobal != null && Cache.mAdvertsTypeGlobal.size() > 0) {
				currentTime = new Date();
				int index = 0;
				for (Advert adv : Cache.mAdvertsTypeGlobal) {
					if (!Config.mAdvertInZone.contains(adv)) {
						if (isAdvertInArea(adv) && isAdvertInTime(adv) && isAdvertReTimePassed(adv)) {
							Config.mAdvertInZone.add(adv);
							if (!isFisrtStart && mAdvertListener != null && !PreferencesConnector.getInstance().getAdvertOffed()) {
								// Blocks a re-show for timeout minutes: a timeout of 5 stores now
								// plus 300 seconds.
								PreferencesConnector.getInstance().saveAdvertNextShow(adv.adId, (currentTime.getTime() / 1000 + adv.timeout * 60));
								Cache.mAdvertsTypeGlobal.set(index, adv);
								mAdvertListener.receiveAdvert(adv);
							}
						}
					}
					index++;
				}
				ArrayList<Advert> toRemove = new ArrayList<Advert>();
				for (Advert adv : Config.mAdvertInZone) {
					if (!isAdvertInArea(adv)) {
						toRemove.add(adv);
					}
				}
				Config.mAdvertInZone.removeAll(toRemove);
				// Cleared only after a pass over a non-empty global list.
				if (isFisrtStart) {
					isFisrtStart = false;
				}
			}
		}
	}
}
