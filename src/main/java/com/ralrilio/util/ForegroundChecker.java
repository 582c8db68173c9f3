/*
 * Reports, off the main thread, whether this app's own process is in the foreground: the task
 * switches to the application context and scans the running-process list for an entry with
 * foreground importance whose process name equals the package name.
 */
package com.ralrilio.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ForegroundChecker extends AsyncTask<Context, Void, Boolean>{

	@Override
	protected Boolean doInBackground(Context... params) {
		// Only the first argument is read, so the task must be executed with at least one Context.
		final Context context = params[0].getApplicationContext();
		return isAppOnForeground(context);
	}

	private boolean isAppOnForeground(Context context) {

	    ActivityManager activityManager = (ActivityManager) context
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    // A null process list is reported as not in the foreground.
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        // A process whose name differs from the package name never matches, even if it belongs
	        // to this app.
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	                && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}
}
