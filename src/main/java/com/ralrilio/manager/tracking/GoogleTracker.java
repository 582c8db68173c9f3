/*
 * Package-private wrapper around the Google Analytics tracker singleton. The tracker is fetched
 * lazily by tracker(), which also sets debug mode from the development flag. Session start and hit
 * methods all go through tracker().
 */
package com.ralrilio.manager.tracking;

import static com.ralrilio.RalriLio.bool;
import static com.ralrilio.RalriLio.integer;
import static com.ralrilio.RalriLio.string;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralrilio.R;

class GoogleTracker {

	private static GoogleTracker mInstance;

	private GoogleAnalyticsTracker mTracker;

	public static synchronized GoogleTracker getInstance() {
		if (mInstance == null) {
			mInstance = new GoogleTracker();
		}
		return mInstance;
	}

	private GoogleTracker() {
		// no operation call
	}

	/**
	 * Called from inside the synchronized public methods; because the lock is reentrant, the
	 * nested call does not block.
	 */
	private synchronized GoogleAnalyticsTracker tracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalyticsTracker.getInstance();
			mTracker.setDebug(bool(R.bool.config_development_mode));
		}
		return mTracker;
	}

	public synchronized void startNewSession(Context context) {
		tracker().startNewSession(
				string(R.string.config_analytics_id),
				integer(R.integer.config_analytics_dispatch_interval_seconds),
				context);
	}

	/**
	 * Uses mTracker directly instead of tracker(), so it needs an earlier startNewSession or track
	 * call to have set the field. The dispatch call comes first so queued hits are sent before the
	 * session ends.
	 */
	public synchronized void stopSession() {
		mTracker.dispatch();
		mTracker.stopSession();
	}

	public synchronized void trackPageView(String page) {
		tracker().trackPageView(page);
	}

	public synchronized void trackEvent(String category, String action,
			String label, int value) {
		tracker().trackEvent(category, action, label, value);
	}
}
