/*
 * Stand-in for the OneSignal 3 push SDK's com.onesignal.OneSignal (not served by any registry we
 * reach; OneSignal 4 removed this API). There is no push server here: init() gives this install a
 * user id of its own (a random UUID kept in the app's preferences), and idsAvailable hands that id
 * to its handler on the main looper, with no push registration id (null), as the real SDK does
 * when the device has no push token. Handlers registered before init() are told after it.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class OneSignal {

    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    /** How a notification is shown while the app is in focus. */
    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static final class Builder {
        private final Context mContext;
        private OSInFocusDisplayOption mInFocusDisplayOption;
        private boolean mUnsubscribeWhenNotificationsAreDisabled;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            mInFocusDisplayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            mUnsubscribeWhenNotificationsAreDisabled = unsubscribe;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static final String TAG = "OneSignal";
    private static final String PREFERENCES_NAME = "OneSignal";
    private static final String KEY_USER_ID = "user_id";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final List<IdsAvailableHandler> sPendingIdsHandlers = new ArrayList<IdsAvailableHandler>();
    private static LOG_LEVEL sLogCatLevel = LOG_LEVEL.NONE;
    private static String sUserId;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** The stand-in shows no in-app alerts, so only the logcat level has an effect. */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        sLogCatLevel = logCatLevel;
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        List<IdsAvailableHandler> handlers = new ArrayList<IdsAvailableHandler>();
        synchronized (OneSignal.class) {
            sPendingIdsHandlers.add(handler);
            if (sUserId == null) {
                return;
            }
            handlers.addAll(sPendingIdsHandlers);
            sPendingIdsHandlers.clear();
        }
        postIds(handlers);
    }

    private static void init(Builder builder) {
        SharedPreferences preferences = builder.mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String userId = preferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, userId).apply();
        }

        List<IdsAvailableHandler> handlers;
        synchronized (OneSignal.class) {
            sUserId = userId;
            handlers = new ArrayList<IdsAvailableHandler>(sPendingIdsHandlers);
            sPendingIdsHandlers.clear();
        }

        if (sLogCatLevel == LOG_LEVEL.VERBOSE) {
            Log.v(TAG, "init: userId=" + userId + ", inFocusDisplaying=" + builder.mInFocusDisplayOption
                    + ", unsubscribeWhenNotificationsAreDisabled=" + builder.mUnsubscribeWhenNotificationsAreDisabled);
        }
        postIds(handlers);
    }

    private static void postIds(final List<IdsAvailableHandler> handlers) {
        final String userId = sUserId;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IdsAvailableHandler handler : handlers) {
                    handler.idsAvailable(userId, null);
                }
            }
        });
    }
}
