/*
 * Sends page views and user events to the Gemius audience SDK. The private constructor runs once,
 * on the first getInstance call, and sets SDK logging, the hit collector host and the script
 * identifier on the shared AudienceConfig from app resources. After that, each track call builds a
 * new AudienceEvent on the application context, adds its parameters and sends it at once.
 */
package com.ralrilio.manager.tracking;

import static com.ralrilio.RalriLio.bool;
import static com.ralrilio.RalriLio.getAppContext;
import static com.ralrilio.RalriLio.string;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent.EventType;
import com.ralrilio.R;

public class GemiusTracker {

	private static GemiusTracker mInstance;

	public static synchronized GemiusTracker getInstance() {
		if (mInstance == null) {
			mInstance = new GemiusTracker();
		}
		return mInstance;
	}

	private GemiusTracker() {
		Config.setLoggingEnabled(bool(R.bool.config_development_mode));
		AudienceConfig.getSingleton().setHitCollectorHost(
				string(R.string.config_gemius_host));
		AudienceConfig.getSingleton().setScriptIdentifier(
				string(R.string.config_gemius_id));
	}

	public synchronized void trackPageView(String page) {
		AudienceEvent event = new AudienceEvent(getAppContext());
		event.setEventType(EventType.FULL_PAGEVIEW);
		event.addExtraParameter("page", page);
		event.sendEvent();
	}

	/**
	 * Only action and label travel as extra parameters of a DATA event, so any category or numeric
	 * value a caller holds goes nowhere here.
	 */
	public synchronized void trackEvent(String action, String label) {
		AudienceEvent event = new AudienceEvent(getAppContext());
		event.setEventType(EventType.DATA);
		event.addExtraParameter("action", action);
		event.addExtraParameter("label", label);
		event.sendEvent();
	}
}
