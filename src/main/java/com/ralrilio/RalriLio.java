/*
 * Sets up the app once per process: onCreate may start crash reporting, then stores the
 * application context in a static field, applies the saved language, resets the user interface
 * preferences, configures image loading and push notifications and creates the sound manager. The
 * static helpers read resources through that stored context, so until onCreate has set it
 * getAppContext returns null and string, bool, integer and color throw NullPointerException.
 */
package com.ralrilio;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.onesignal.OneSignal;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.util.ImageLoaderHelper;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import java.util.Locale;

/**
 * Crash reports are sent as a POST form after a dialog has asked the user, with 15 s allowed to
 * connect and 30 s to read.
 */
@ReportsCrashes(formUri = "https://www.crashreports.example/admin11/AndroidCrashLogs/r3p0rtA.php",
mode = ReportingInteractionMode.DIALOG,
connectionTimeout = 15000,
socketTimeout = 30000,
resToastText = R.string.crash_toast_text,
resDialogText = R.string.crash_dialog_text,
resDialogIcon = android.R.drawable.ic_dialog_info,
resDialogTitle = R.string.crash_dialog_title,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
resDialogOkToast = R.string.crash_dialog_ok_toast,
        reportType = HttpSender.Type.FORM,
        httpMethod = HttpSender.Method.POST
)

public class RalriLio extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		// Runs first so that crashes in the rest of onCreate can already be reported; a resource
		// flag turns reporting off.
		if (getResources().getBoolean(R.bool.config_crash_reporting_enabled))
			ACRA.init(this);
		super.onCreate();
		context = getApplicationContext();
		// Needs the context set on the line above, since setupLanguage reads the resources through
		// the static field.
		setupLanguage();

		// Loads the AsyncTask class on the main thread; on older platform versions its internal
		// handler binds to the looper of whichever thread loads the class first.
		getAsyncTaskLoadedByVm();

		PreferencesManager.getInstance().resetUserInterfacePreferences();

		initImageLoader();
		initOneSignal();
		SoundManager.getInstance();
	}

	/**
	 * The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes, five loader threads run, and LIFO
	 * order loads the most recently requested image first; only one decoded size per image is kept
	 * in memory.
	 */
	private void initImageLoader() {

		DisplayImageOptions imageOption = ImageLoaderHelper
				.getDefaultDisplayImageOptionsBuilder().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getAppContext())
				.diskCacheSize(50 * 1024 * 1024).threadPoolSize(5)
				.threadPriority(Thread.MAX_PRIORITY)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(imageOption)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	private void initOneSignal() {
		// Verbose OneSignal logging only in dev mode.
		OneSignal.startInit(this)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.unsubscribeWhenNotificationsAreDisabled(true).init();

		// The first level applies to logcat and the second to visual alerts, which stay off in
		// every mode.
		OneSignal.setLogLevel(
				bool(R.bool.config_development_mode) ? OneSignal.LOG_LEVEL.VERBOSE : OneSignal.LOG_LEVEL.NONE,
				OneSignal.LOG_LEVEL.NONE);
	}

	/** Returns the application context */
	public static Context getAppContext() {
		return context;
	}

	public static String string(int resId) {
		return context.getResources().getString(resId);
	}

	public static boolean bool(int resId) {
		return context.getResources().getBoolean(resId);
	}

	public static int integer(int resId) {
		return context.getResources().getInteger(resId);
	}

	public static int color(int resId) {
		return ContextCompat.getColor(context, resId);
	}

	/**
	 * Applies the language saved in the preferences to the application's resources, so texts read
	 * through the application context (notifications, alarms) follow it too. Activities apply it to
	 * their own context in BaseActivity.
	 */
	public static void setupLanguage() {
		Locale locale = new Locale(PreferencesManager.getInstance().getLanguage());
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	// The task is only instantiated, never executed.
	private void getAsyncTaskLoadedByVm() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};

	}

}
