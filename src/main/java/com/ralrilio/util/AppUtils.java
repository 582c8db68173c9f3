/*
 * Static helpers for screens: a foreground check that gates the maps navigation launchers, device
 * checks for location settings, installed packages, app version and platform level, AsyncTask
 * helpers, and intents for settings, web pages and sharing. The navigation methods first test
 * under the lenient ACTIVITY_OR_FRAGMENT rule, build a maps URL, then hand it to a private
 * launcher that re-tests under AT_LEAST_ACTIVITY before opening a chooser. No state is kept;
 * package lookups go through the application context from RalriLio.
 */
package com.ralrilio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.R;
import com.ralrilio.RalriLio;

import java.util.List;

public class AppUtils {

    /**
     * Dispatches on the priority, and a null priority throws IllegalArgumentException. All three
     * constants have cases, so the default branch applies the same rule as ACTIVITY_OR_FRAGMENT.
     */
    public static boolean isScreenInForeground(Activity activity, Fragment fragment, ScreenForegroundPriority screenForegroundPriority) {
        if (screenForegroundPriority == null) {
            throw new IllegalArgumentException("Please provide a valid priority argument!");
        } else {
            switch (screenForegroundPriority) {
                case AT_LEAST_ACTIVITY:
                    return isAtLeastActivityInForeGround(activity, fragment);
                case ACTIVITY_OR_FRAGMENT:
                    return isActivityOrFragmentInForeground(activity, fragment);
                case ACTIVITY_AND_FRAGMENT:
                    return isActivityAndFragmentInForeground(activity, fragment);
                default:
                    return isActivityOrFragmentInForeground(activity, fragment);
            }
        }
    }

    /**
     * Requires a non-null, non-finishing activity; the fragment is optional but must be visible if
     * one is given.
     */
    private static boolean isAtLeastActivityInForeGround(Activity activity, Fragment fragment) {
        return activity != null &&
                !activity.isFinishing() &&
                (fragment == null || fragment.isVisible());
    }

    /**
     * Lenient rule: a null activity and a null fragment each pass, so two nulls return true; only
     * a finishing activity or an invisible fragment fails it.
     */
    private static boolean isActivityOrFragmentInForeground(Activity activity, Fragment fragment) {
        return (activity == null || !activity.isFinishing()) && (fragment == null || fragment.isVisible());
    }

    /**
     * Strictest rule: both must be non-null, with the activity not finishing and the fragment
     * visible.
     */
    private static boolean isActivityAndFragmentInForeground(Activity activity, Fragment fragment) {
        return activity != null && !activity.isFinishing() && fragment != null && fragment.isVisible();
    }

    public static void startActivityChooserForNavigationBetweenLocations(Activity activity, Fragment fragment, LatLng latLngFrom, LatLng latLngTo) {
        if (isScreenInForeground(activity, fragment, ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
            String url = "http://maps.google.com/maps?" +
                    "saddr=" + latLngFrom.latitude + "," + latLngFrom.longitude +
                    "&" + "daddr=" + latLngTo.latitude + "," + latLngTo.longitude;
            AppUtils.startNavigationActivityChooser(activity, url);
        }
    }

    private static void startNavigationActivityChooser(Activity activity, String url) {
        // Checked again with AT_LEAST_ACTIVITY because the callers' rule lets a null activity
        // through, and startActivity needs a real one.
        if (AppUtils.isScreenInForeground(activity, null, ScreenForegroundPriority.AT_LEAST_ACTIVITY)) {
            Intent imageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(Intent.createChooser(imageIntent, ""));
        }
    }

    public static void startActivityChooserForNavigationBasedOnLocation(Activity activity, Fragment fragment, LatLng latLng) {
        if (isScreenInForeground(activity, fragment, ScreenForegroundPriority.ACTIVITY_OR_FRAGMENT)) {
            // Only daddr is set, so the starting point is left to the app that handles the intent.
            String url = "http://maps.google.com/maps?" +
                    "daddr=" + latLng.latitude + "," + latLng.longitude;
            AppUtils.startNavigationActivityChooser(activity, url);
        }
    }

    public static boolean isLocationServicesEnabled(Activity activity) {
        // From KitKat the single LOCATION_MODE setting is read; any value other than the three
        // enabled modes counts as off. Older releases only offer the allowed-providers string.
        if (isMinimumKitKat()) {
            try {
                switch (Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE)) {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        return false;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        return true;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        return true;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        return true;
                    default:
                        return false;
                }
            } catch (Settings.SettingNotFoundException exception) {
                // A missing setting is logged and treated as disabled rather than thrown.
                Logger.error("No location settings found: " + exception.getMessage());
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // A null or empty string means no provider is allowed; any text means at least one is.
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static boolean isValidList(List list) {
        return list != null && !list.isEmpty();
    }

    /**
     * True when a caller may start a task: no task yet (null), or one that is pending, finished or
     * cancelled. Only a running, uncancelled task gives false.
     */
    public static boolean canExecuteAsyncTask(AsyncTask asyncTask) {
        if (asyncTask == null) {
            return true;
        } else {
            if (asyncTask.getStatus() == AsyncTask.Status.FINISHED ||
                    asyncTask.getStatus() == AsyncTask.Status.PENDING ||
                    asyncTask.isCancelled()) {
                return true;
            } else {
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void executeParallelTask(AsyncTask asyncTask) {
        if (asyncTask == null) {
            return;
        }

        // From Honeycomb, plain execute() runs tasks one after another on a serial executor, so
        // the thread pool is named here to let tasks run concurrently. A null task is ignored
        // above.
        if (AppUtils.isMinimumHoneyComb()) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    public static String getAppVersion() {
        try {
            Context context = RalriLio.getAppContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            return versionName;
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Each of these checks compares the running SDK_INT with a release code and is true on that
     * release and any later one.
     */
    public static boolean isMinimumHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isMinimumIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isMinimumJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isMinimumKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMinimumLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMinimumMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isMinimumOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isMinimumQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isMinimumR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static void openSystemLocationServicesSettings(final Activity activity) {
        try {
            // If no activity handles this action, the ActivityNotFoundException is logged and
            // otherwise ignored.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (android.content.ActivityNotFoundException exception) {
            Logger.error(exception.getMessage());
        }
    }

    public static void openWebSite(Activity activity, String website) {
        Intent openBrowser = new Intent(Intent.ACTION_VIEW);
        openBrowser.setData(Uri.parse(website));
        activity.startActivity(Intent.createChooser(openBrowser, ""));
    }

    public static void shareUrl(Activity activity, final String url) {
        // Sends the URL as plain text, with the app name as subject and the share_title string as
        // the chooser title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    public static boolean isFacebookInstalled() {
        return isApplicationInstalled("com.facebook.katana");
    }

    public static boolean isApplicationInstalled(String appPackage) {
        PackageManager packageManager = RalriLio.getAppContext().getPackageManager();
        // Presence is judged by a launch intent, so an installed package with no launchable
        // activity also yields false.
        Intent intent = packageManager.getLaunchIntentForPackage(appPackage);
        if (intent == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports whether the intent was started. A null activity or intent gives false, and so does
     * an intent with no handler, which is also logged.
     */
    private static boolean startApplication(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return false;
        } else {
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException exception) {
                Logger.error(exception.getMessage());
                return false;
            }
        }
    }

    public enum ScreenForegroundPriority {
        AT_LEAST_ACTIVITY, ACTIVITY_OR_FRAGMENT, ACTIVITY_AND_FRAGMENT;
    }
}
