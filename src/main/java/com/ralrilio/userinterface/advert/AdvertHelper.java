/*
 * Decides which globally loaded adverts to hand to a listener, on the main thread, once an
 * asynchronous check returns true. checkForAdvert stores the listener and starts a
 * ForegroundChecker subclass unless one is already running. Its onPostExecute walks
 * AdvertManager.mAdvertsTypeGlobal and adds to Config.mAdvertInZone each advert that is new there
 * and passes the area, time and re-show checks. It then drops zone entries that are out of range.
 * All state is static and shared, and on the first completed pass adverts are only recorded as in
 * zone, not delivered.
 */
package com.ralrilio.userinterface.advert;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.ralrilio.Config;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.advert.AdvertInterface;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.model.Advert;
import com.ralrilio.util.DistanceCalculator;
import com.ralrilio.util.ForegroundChecker;
import com.ralrilio.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper for advert calculations
 */
public class AdvertHelper {

    private static ForegroundCheckerTaskPublish mForegroundTask;
    private static AdvertInterface mAdvertListener;
    /**
     * Captured once per pass so every re-show check and saved next-show time in that pass use the
     * same instant; isAdvertReTimePassed reads it, so a pass must have set it first.
     */
    private static Date currentTime;
    /**
     * Stays true until the first pass that finds a non-empty advert list; during that pass
     * matching adverts are marked in zone without being delivered, so adverts already nearby at
     * start are not shown.
     */
    private static boolean isFisrtStart = true;

    public static void checkForAdvert(AdvertInterface listener) {
        mAdvertListener = listener;

        // Starts a new task when none exists or the previous one is no longer RUNNING; a running
        // task is left alone and reports to the listener just stored, because the field is read at
        // delivery time.
        if (mForegroundTask == null || mForegroundTask != null
                && mForegroundTask.getStatus() != AsyncTask.Status.RUNNING) {
            mForegroundTask = new ForegroundCheckerTaskPublish();
            mForegroundTask.execute(RalriLio.getAppContext());
        }

    }

    /**
     * Only clears the listener; a pending task still finishes its pass, updating
     * Config.mAdvertInZone and saved next-show times, and just skips notification.
     */
    public static void cancelForAdvert() {
        mAdvertListener = null;
    }

    /**
     * True only when Config.currentLocation is known and the distance to the advert's lat/lng is
     * at most advert.distance metres; e.g. radius 500 with a distance of 500.0 is inside, 500.4 is
     * outside. With no current location it returns false.
     */
    public static boolean isAdvertInArea(Advert advert) {
        int radius = advert.distance;

        if (Config.currentLocation != null) {

            Location loc1 = new Location("");
            loc1.setLatitude(advert.lat);
            loc1.setLongitude(advert.lng);

            float distanceMeter = (float) DistanceCalculator
                    .distanceInMetresBetween(Config.currentLocation, loc1);

            if (distanceMeter <= (double) radius) {
                return true;
            }
        }

        return false;
    }

    /**
     * Dates are epoch seconds held in strings, and the window is half-open: start 100 and end 200
     * accept now 100 through 199. Any parse failure, including a null date, is logged and yields
     * false.
     */
    public static boolean isAdvertInTime(Advert advert) {
        boolean validTime = false;

        try {
            long start = Long.parseLong(advert.startdate);
            long end = Long.parseLong(advert.enddate);
            // Milliseconds divided by 1000 to match the seconds units of the dates.
            long now = System.currentTimeMillis() / 1000;

            if (start <= now && now < end) {
                validTime = true;
            }
        } catch (Exception e) {
            Logger.error(AdvertHelper.class.getName(), e.getMessage());
        }

        return validTime;
    }

    /**
     * True once the pass time in seconds has reached or passed the next-show time stored for
     * advert.adId; equal values count as passed.
     */
    public static boolean isAdvertReTimePassed(Advert advert) {
        if (currentTime.getTime() / 1000 >= PreferencesManager.getInstance()
                .getAdvertNextShow(advert.adId)) {
            return true;
        }

        return false;
    }

    private static class ForegroundCheckerTaskPublish extends ForegroundChecker {
        @Override
        protected void onPostExecute(Boolean result) {

            // Nothing happens unless the check reported true and the global list has entries;
            // isFisrtStart also stays true until such a pass.
            if (result) {
                if (AdvertManager.mAdvertsTypeGlobal != null
                        && AdvertManager.mAdvertsTypeGlobal.size() > 0) {
                    currentTime = new Date();

                    // i tracks the position of the advert being visited, for the set call below.
                    int i = 0;
                    for (Advert advert : AdvertManager.mAdvertsTypeGlobal) {
                        // Adverts already in Config.mAdvertInZone are skipped here until the prune
                        // step below drops them after they leave their radius.
                        if (!Config.mAdvertInZone.contains(advert)
                                && isAdvertInArea(advert)
                                && isAdvertInTime(advert)
                                && isAdvertReTimePassed(advert)) {

                            // Added even when delivery is suppressed (first pass or adverts
                            // switched off), so such adverts count as seen and are not offered
                            // again while they stay in range.
                            Config.mAdvertInZone.add(advert);

                            if (!isFisrtStart) {

                                // When getAdvertOffed is true nothing is saved or delivered.
                                // Otherwise the next show is pass time plus timeoutInMin minutes
                                // in seconds, e.g. 1,000,000 + 30*60 = 1,001,800.
                                if (!PreferencesManager.getInstance()
                                        .getAdvertOffed()) {
                                    // Save next show time
                                    PreferencesManager
                                            .getInstance()
                                            .saveAdvertNextShow(
                                                    advert.adId,
                                                    currentTime.getTime() / 1000
                                                            + advert.timeoutInMin
                                                            * 60);
                                    AdvertManager.mAdvertsTypeGlobal.set(i,
                                            advert);

                                    // Notify listener
                                    if (mAdvertListener != null) {
                                        mAdvertListener.receiveAdvert(advert);
                                    }
                                }
                            }
                        }
                        i++;
                    }

                    // drop adverts that are no longer in the zone
                    List<Advert> removeAds = new ArrayList<Advert>();

                    // Pruning checks only the area, so an advert whose time window has closed
                    // stays in zone while the user remains in range.
                    for (Advert advert : Config.mAdvertInZone) {
                        // outside geofence
                        if (!isAdvertInArea(advert)) {
                            removeAds.add(advert);
                        }
                    }

                    // Removals are collected first and applied after the loop, because removing
                    // during a for-each over a standard collection throws
                    // ConcurrentModificationException.
                    Config.mAdvertInZone.removeAll(removeAds);

                    if (isFisrtStart) {
                        isFisrtStart = false;
                    }
                }
            }
        }
    }
}
