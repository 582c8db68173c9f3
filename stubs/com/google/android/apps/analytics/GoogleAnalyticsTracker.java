/*
 * Stand-in for the Google Analytics SDK v1's com.google.android.apps.analytics.GoogleAnalyticsTracker
 * (libGoogleAnalytics.jar, never served by a registry). Nothing is sent anywhere: page views and
 * events are queued as hits of the current session, dispatch() empties the queue (logging each hit
 * in debug mode) and stopSession() ends the session. The stand-in does not dispatch by itself at
 * the session's dispatch period; hits wait for dispatch().
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private final List<String> mPendingHits = new ArrayList<String>();
    private boolean mDebug;
    private String mAccountId;
    private int mDispatchPeriodSeconds;

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public synchronized void setDebug(boolean debug) {
        mDebug = debug;
    }

    public synchronized void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
        mAccountId = accountId;
        mDispatchPeriodSeconds = dispatchPeriodSeconds;
        if (mDebug) {
            Log.d(TAG, "startNewSession " + accountId + ", dispatch period " + dispatchPeriodSeconds + " s");
        }
    }

    public synchronized void trackPageView(String pageUrl) {
        mPendingHits.add("pageview " + pageUrl);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        mPendingHits.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    /** False when there was nothing to dispatch. */
    public synchronized boolean dispatch() {
        if (mPendingHits.isEmpty()) {
            return false;
        }
        if (mDebug) {
            for (String hit : mPendingHits) {
                Log.d(TAG, "dispatch " + mAccountId + ": " + hit);
            }
        }
        mPendingHits.clear();
        return true;
    }

    public synchronized void stopSession() {
        if (mDebug) {
            Log.d(TAG, "stopSession " + mAccountId + " (dispatch period " + mDispatchPeriodSeconds + " s)");
        }
        mAccountId = null;
    }

    /** The hits tracked since the last dispatch, oldest first (stand-in only, for tests). */
    public synchronized List<String> getPendingHits() {
        return new ArrayList<String>(mPendingHits);
    }
}
