/*
 * Runs the same advert-selection pass as AdvertHelper, but through a lazily created singleton and
 * only while a listener is registered. startAdvertRequest takes the listener from
 * Config.advertInterface and, when it is non-null, launches a ForegroundChecker subclass unless
 * one is already running. If the task reports true and the listener is still set, onPostExecute
 * checks each advert in AdvertManager.mAdvertsTypeGlobal against Config.mAdvertInZone, the current
 * location, its date window and its stored next-show time. It delivers the new ones, then drops
 * zone entries that are out of range. Listener, pass time and the first-pass flag are static and
 * shared by every caller.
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
public class AdvertMaker {

    private static AdvertMaker advertMaker;
    private Context mContext;
    private static Thread runThread;
    private ForegroundCheckerTaskPublish mForegroundTask;
    private static AdvertInterface mAdvertListener;
    private static Date currentTime;
    private static boolean isFisrtStart;

    // /////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////

    private AdvertMaker(Context context) {
        mContext = context;
    }

    /**
     * The first context passed is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static AdvertMaker getInstance(Context context) {
        if (advertMaker == null) {
            advertMaker = new AdvertMaker(context);
        }

        return advertMaker;
    }

    public void startAdvertRequest() {

        // Re-read from Config on every request, so a null Config.advertInterface stops new tasks
        // from starting.
        mAdvertListener = Config.advertInterface;

        Logger.debug("StartAdvertMaker");

        if (mAdvertListener != null) {
            // A running task is not replaced; it reads the static listener field when it finishes.
            if (mForegroundTask == null || mForegroundTask != null
                    && mForegroundTask.getStatus() != AsyncTask.Status.RUNNING) {
                mForegroundTask = new ForegroundCheckerTaskPublish();
                mForegroundTask.execute(RalriLio.getAppContext());
            }
        }

    }

    /**
     * Clearing the listener makes a pending task's onPostExecute skip its whole pass, including
     * zone updates and saved next-show times.
     */
    public static void cancelForAdvert() {
        mAdvertListener = null;
    }

    /**
     * Inside means Config.currentLocation is set and the distance is at most advert.distance
     * metres; with no location the result is false.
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
     * The window here includes its end second and is compared with the pass time currentTime
     * rather than the clock: start 100 and end 200 accept 100 through 200. Any exception, such as
     * a parse failure or currentTime not yet set, is only logged and yields false.
     */
    public static boolean isAdvertInTime(Advert advert) {
        boolean validTime = false;

        try {
            Logger.debug("Getting advert time...");
            Logger.debug(advert.startdate);
            Logger.debug(advert.enddate);
            Logger.debug("" + currentTime.getTime() / 1000);
            if (Long.parseLong(advert.startdate) <= currentTime.getTime() / 1000
                    && Long.parseLong(advert.enddate) >= currentTime.getTime() / 1000) {
                validTime = true;
            }
        } catch (final Exception e) {
            Logger.debug("TIME PARSE EXCEPTION!!!");
        } finally {

        }

        return validTime;
    }

    /**
     * Compares pass time in seconds with the next-show time stored for adId; reaching it exactly
     * counts as passed.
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

            // A false result or a cleared listener skips the pass entirely. The try turns any
            // exception into a debug log, which can leave the zone list only partly updated.
            if (result && mAdvertListener != null) {
                try {
                    Logger.debug("Application is in foreground, checking for advert...");
                    if (AdvertManager.mAdvertsTypeGlobal != null
                            && AdvertManager.mAdvertsTypeGlobal.size() > 0) {
                        currentTime = new Date();

                        // i mirrors the loop position for the set call below.
                        int i = 0;
                        for (Advert advert : AdvertManager.mAdvertsTypeGlobal) {
                            // Adverts already in Config.mAdvertInZone are skipped until the prune
                            // step drops them after they leave their radius.
                            if (!Config.mAdvertInZone.contains(advert)
                                    && isAdvertInArea(advert)
                                    && isAdvertInTime(advert)
                                    && isAdvertReTimePassed(advert)) {

                                Config.mAdvertInZone.add(advert);

                                // While isFisrtStart is true, adverts are recorded in zone without
                                // saving or delivery.
                                if (!isFisrtStart) {

                                    // With adverts not switched off, the next show becomes pass
                                    // time plus timeoutInMin*60 seconds, e.g. 1,000,000 + 15*60 =
                                    // 1,000,900, and then the advert goes to the listener.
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

                                        Logger.debug("Current time: " + currentTime.getTime() / 1000);

                                        AdvertManager.mAdvertsTypeGlobal.set(i,
                                                advert);

                                        // Notify listener
                                        mAdvertListener.receiveAdvert(advert);
                                    }
                                }
                            } else {
                                // Reached when any of the four checks fails, not only for cached
                                // or out-of-zone adverts.
                                Logger.debug("Advert already in Cache or not in zone!");
                            }
                            i++;
                        }

                        // drop adverts that are no longer in the zone
                        List<Advert> removeAds = new ArrayList<Advert>();

                        // Pruning checks only the area, so an advert past its end date stays in
                        // zone while still in range.
                        for (Advert advert : Config.mAdvertInZone) {
                            // outside geofence
                            if (!isAdvertInArea(advert)) {
                                removeAds.add(advert);
                            }
                        }

                        // Collected first and removed after the loop, because removing during a
                        // for-each over a standard collection throws
                        // ConcurrentModificationException.
                        Config.mAdvertInZone.removeAll(removeAds);

                        if (isFisrtStart) {
                            isFisrtStart = false;
                        }
                    } else {
                        // A null or empty global list leaves Config.mAdvertInZone and the
                        // first-pass flag unchanged.
                        Logger.debug("Advert: no map adverts in db!");
                    }
                } catch (final Exception e) {
                    Logger.debug("Error" + e.getMessage());
                } finally {

                }
            }
        }
    }
}
