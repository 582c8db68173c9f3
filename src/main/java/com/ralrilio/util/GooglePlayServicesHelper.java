/*
 * Wraps the Play Services availability check: one method turns the status code into a yes or no
 * answer, and another builds the library's error dialog for that same status.
 */
package com.ralrilio.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesHelper {

    public static boolean isGooglePlayServiceAvailable(Activity activity) {
        boolean result = false;
        final int status = getPlayServicesStatus(activity);
        if (status == ConnectionResult.SUCCESS) {
            result = true;
        }
        return result;
    }

    public static Dialog getPlayServiceErrorDialog(Activity activity) {
        // The status is queried again rather than reused, and 10 is passed through as the dialog's
        // request code.
        return GooglePlayServicesUtil.getErrorDialog(getPlayServicesStatus(activity), activity, 10);
    }

    private static int getPlayServicesStatus(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    }

}
