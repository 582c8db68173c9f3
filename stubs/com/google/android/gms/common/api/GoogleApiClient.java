/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not
 * served by any registry we reach). connect() makes a client for each added Api and then calls
 * ConnectionCallbacks.onConnected on the main looper, as the real client does once it has
 * connected; disconnect() ends those clients (for LocationServices.API this ends the requested
 * location updates). The stand-in cannot fail to connect, so OnConnectionFailedListener is kept
 * but never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mConnectionFailedListeners;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Api, Api.Client> mClients = new LinkedHashMap<Api, Api.Client>();

    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new ArrayList<Api>(builder.mApis);
        mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
        mConnectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mConnectionFailedListeners);
    }

    /** Connects later on the main looper; a disconnect() before then cancels it. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }

        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }

                for (Api api : mApis) {
                    mClients.put(api, api.buildClient(mContext));
                }
                mConnecting = false;
                mConnected = true;

                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mConnectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        if (!mConnected) {
            return;
        }

        mConnected = false;
        for (Api.Client client : mClients.values()) {
            client.disconnect();
        }
        mClients.clear();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The connected client of the given API, for the API's own calls (stand-in only). */
    public Api.Client getClient(Api api) {
        if (!mConnected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Api.Client client = mClients.get(api);
        if (client == null) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use " + api);
        }
        return client;
    }
}
