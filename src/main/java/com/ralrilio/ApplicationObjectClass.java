/*
 * Initializes ACRA crash reporting and picks the development or production host, then prepends
 * that host to the database, POI and POI-category URL prefixes in Config. It also keeps the
 * application context in a static field for code without a Context.
 */
package com.ralrilio;

import android.app.Application;
import android.content.Context;

import com.ralrilio.util.TraffiLogger;

import org.acra.ACRA;

public class ApplicationObjectClass extends Application {

	public static boolean alreadyRunning = false;
	private static Context context;

	public void onCreate() {
		ACRA.init(this);
		super.onCreate();
		context = getApplicationContext();
		
		if (Config.isDevHost) {
			Config.HOST = Config.DEV_HOST;
			TraffiLogger.debug("Host setted to DEV: " + Config.HOST);
		}
		else {
			Config.HOST = Config.REAL_HOST;
			TraffiLogger.debug("Host setted to REAL: " + Config.HOST);
		}

		// Each prefix is prepended in place, so these lines rely on onCreate running once per
		// process.
		Config.DB_URL_PREFIX = Config.HOST + Config.DB_URL_PREFIX;

		Config.POI_URL_PREFIX = Config.HOST + Config.POI_URL_PREFIX;
		Config.POI_CATEGORY_URL_PREFIX = Config.HOST + Config.POI_CATEGORY_URL_PREFIX;
	}

	/** Returns the application context */
	public static Context getAppContext() {
		return context;
	}
}
