/*
 * Stand-in for the Gemius audience SDK's com.gemius.sdk.audience.BaseEvent (the SDK is not served
 * by any registry we reach): an audience measurement event. Audience measurement is not rebuilt:
 * sendEvent() sends nothing; it keeps the event among the last sent ones (getSentEvents, for
 * tests) and logs it when com.gemius.sdk.Config logging is on.
 */
package com.gemius.sdk.audience;

import android.content.Context;
import android.util.Log;

import com.gemius.sdk.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class BaseEvent {

    public enum EventType {
        FULL_PAGEVIEW, DATA
    }

    private static final String TAG = "GemiusSDK";
    private static final int MAX_SENT_EVENTS = 100;
    private static final LinkedList<BaseEvent> sSentEvents = new LinkedList<BaseEvent>();

    protected final Context mContext;
    private final Map<String, String> mExtraParameters = new LinkedHashMap<String, String>();
    private EventType mEventType;
    private String mHitCollectorHost;
    private String mScriptIdentifier;

    protected BaseEvent(Context context) {
        mContext = context;
    }

    public void setEventType(EventType eventType) {
        mEventType = eventType;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public void addExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return new LinkedHashMap<String, String>(mExtraParameters);
    }

    /** Takes the host and script identifier that AudienceConfig has at this moment. */
    public void sendEvent() {
        mHitCollectorHost = AudienceConfig.getSingleton().getHitCollectorHost();
        mScriptIdentifier = AudienceConfig.getSingleton().getScriptIdentifier();

        synchronized (sSentEvents) {
            sSentEvents.add(this);
            if (sSentEvents.size() > MAX_SENT_EVENTS) {
                sSentEvents.removeFirst();
            }
        }

        if (Config.isLoggingEnabled()) {
            Log.d(TAG, "sendEvent " + this);
        }
    }

    /** The last sent events (at most 100), oldest first. */
    public static List<BaseEvent> getSentEvents() {
        synchronized (sSentEvents) {
            return new ArrayList<BaseEvent>(sSentEvents);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + mEventType + ", parameters=" + mExtraParameters
                + ", host=" + mHitCollectorHost + ", scriptIdentifier=" + mScriptIdentifier + "}";
    }
}
