/*
 * Singleton version of the advert check, taking its listener from Config.advertInterface and
 * starting nothing when that is null. When the foreground task reports true, adverts in range,
 * inside their date window and past their re-show time are added to Config.mAdvertInZone and
 * delivered. isFisrtStart begins false here, so even the first pass delivers. Adverts that leave
 * their radius are then removed from the zone list. The whole pass sits in a try/catch that only
 * logs failures, so one bad advert ends the pass but does not crash the app.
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

public class AdvertMaker {
	private static AdvertMaker advertMaker;
	private ForegroundCheckerTaskPublish mForegroundTask;
	private static AdvertInterface mAdvertListener;
	private static Date currentTime;
	private static boolean isFisrtStart = false;
	private Context mContext;
	private static Thread runThread;

	private AdvertMaker(Context c) {
		mContext = c;
	}

	/**
	 * Keeps the context from the first call; later calls return the same instance.
	 */
	public static AdvertMaker getInstance(Context c) {
		if (advertMaker == null) {
			advertMaker = new AdvertMaker(c);
		}
		return advertMaker;
	}

	public void startAdvertRequest() {
		mAdvertListener = Config.advertInterface;
		TraffiLogger.debug("StartAdvertMaker");
		if (mAdvertListener != null) {
			// Starts a new task only when the previous one is absent or not running.
			if (mForegroundTask == null || (mForegroundTask != null && mForegroundTask.getStatus() != AsyncTask.Status.RUNNING)) {
				mForegroundTask = new ForegroundCheckerTaskPublish();
				mForegroundTask.execute(new Context[] { ApplicationObjectClass.getAppContext() });
			}
		}
	}

	public static void cancelForAdvert() {
		mAdvertListener = null;
	}

	public static boolean isAdvertInArea(Advert adv) {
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
			// Epoch-second strings with inclusive bounds; any parse error logs and gives false.
			// currentTime must be set first, as onPostExecute does.
			if (Long.parseLong(advert.startdate) <= (currentTime.getTime() / 1000) && Long.parseLong(advert.enddate) >= (currentTime.getTime() / 1000)) {
				isInTime = true;
			}
		} catch (Exception ex) {
			TraffiLogger.debug("TIME PARSE EXCEPTION!!!");
		}
		return isInTime;
	}

	public static boolean isAdvertReTimePassed(Advert adv) {
		if ((currentTime.getTime() / 1000) >= PreferencesConnector.getInstance().getAdvertNextShow(adv.adId)) {
			return true;
		} else {
			return false;
		}
	}

	private static class ForegroundCheckerTaskPublish extends ForegroundChecker {
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					TraffiLogger.debug("Application is in foreground, checking for advert...");
					if (Cache.mAdvertsTypeGlobal != null && Cache.mAdvertsTypeGlobal.size() > 0) {
						currentTime = new Date();
						int index = 0;
						for (Advert adv : Cache.mAdvertsTypeGlobal) {
							// The listener is checked in the same condition, so while it is null
							// adverts are not marked in zone and can still fire later.
							if (mAdvertListener != null && !Config.mAdvertInZone.contains(adv) && isAdvertInArea(adv) && isAdvertInTime(adv) && isAdvertReTimePassed(adv)) {
								Config.mAdvertInZone.add(adv);
								if (!isFisrtStart && !PreferencesConnector.getInstance().getAdvertOffed()) {
									// Next show at now plus timeout minutes, so a timeout of 10
									// adds 600 seconds.
									PreferencesConnector.getInstance().saveAdvertNextShow(adv.adId, (currentTime.getTime() / 1000 + adv.timeout * 60));
									TraffiLogger.debug("Current time: " + currentTime.getTime() / 1000);
									Cache.mAdvertsTypeGlobal.set(index, adv);
									mAdvertListener.receiveAdvert(adv);
								}
							} else {
								// Logged whenever any part of the condition fails, not only for
								// the two cases named.
								TraffiLogger.debug("Advert already in Cache or not in zone!");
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
						if (isFisrtStart) {
							isFisrtStart = false;
						}
					} else {
						TraffiLogger.debug("Advert: no map adverts in db!");
					}
				} catch (Exception e) {
					TraffiLogger.debug("Error" + e.getMessage());
				}
			}
		}
	}
}
