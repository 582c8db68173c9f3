/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served
 * by any registry we reach). Only the status code the app compares with is here.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /** The connection was successful; also the answer of GooglePlayServicesUtil on this device. */
    public static final int SUCCESS = 0;
}
