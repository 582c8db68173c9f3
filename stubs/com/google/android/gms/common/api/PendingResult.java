/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (not served
 * by any registry we reach). It is only the return type of
 * FusedLocationProviderApi.requestLocationUpdates, whose result the app never reads; the stand-in
 * does its work at once, so there is nothing left to wait for.
 */
package com.google.android.gms.common.api;

public class PendingResult {
}
