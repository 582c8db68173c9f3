/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served by any
 * registry we reach): a service that a GoogleApiClient is built with (addApi). Each API makes its
 * own per-connection client when the GoogleApiClient connects and drops it on disconnect.
 * Client and ClientBuilder are this stand-in's way for an API to live in another package; the
 * real library hides the same idea in internal classes.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public final class Api {

    /** The connected side of an API, made on connect() and ended on disconnect(). */
    public interface Client {
        void disconnect();
    }

    public interface ClientBuilder {
        Client buildClient(Context context);
    }

    private final String mName;
    private final ClientBuilder mClientBuilder;

    public Api(String name, ClientBuilder clientBuilder) {
        mName = name;
        mClientBuilder = clientBuilder;
    }

    Client buildClient(Context context) {
        return mClientBuilder.buildClient(context);
    }

    @Override
    public String toString() {
        return mName;
    }
}
