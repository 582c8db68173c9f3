/*
 * Base for the app's activities. It applies the stored language to the base context before
 * resources load, and sets the night theme and keep-screen-on flag in onCreate. A static
 * foreground flag follows onResume and onPause. It also offers helpers for the action bar, system
 * intents and dialogs. Location permission runs as a flow: checkLocationPermission, or a
 * permission result, is sorted into one of the PermissionListener hooks, which are no-ops here for
 * subclasses to override. When AppUtils.isMinimumQ() holds, a granted location permission leads on
 * to a dialog that can request background location.
 */
package com.ralrilio.userinterface;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.main.PermissionDisclaimerDialog;
import com.ralrilio.userinterface.util.ActionbarTextHelper;
import com.ralrilio.userinterface.util.PermissionListener;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.Logger;

import java.util.Locale;

/**
 * Base for all traffi hunter activities. Handle unified functionality.
 */
public class BaseActivity extends AppCompatActivity implements PermissionListener {

    /**
     * Passed to requestPermissions and handed back to onRequestPermissionsResult and the hooks, so
     * fine-location and background-location requests can be told apart.
     */
    public static final int REQUEST_CODE_PERMISSION_FINE_LOCATION = 1;
    public static final int REQUEST_CODE_PERMISSION_BACKGROUND_LOCATION = 2;

    /**
     * Refers only to the most recently created report dialog.
     */
    protected ProgressDialog mReportProgressDialog;

    private LocationManager mLocationManager;
    private AlertDialog mGpsAlertDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs right after super.onCreate so the theme is set before a subclass calls
        // setContentView. A theme set after views are inflated does not restyle them.
        setTraffiTheme();
        setScreenSleepBasedOnSettings();
    }

    /**
     * Update the locale
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale has to be applied here, before onCreate, because the activity's resources
        // come from this base context.
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }

    /**
     * Also sets the JVM default locale, which changes default-locale formatting across the
     * process; e.g. a stored language of "en" makes Locale("en") the default.
     */
    private Context updateBaseContextLocale(Context context) {
        String language = PreferencesManager.getInstance().getLanguage();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= 24) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    /**
     * Returns a new configuration context carrying the locale; that returned context is what the
     * activity attaches.
     */
    @TargetApi(24)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Older path: overwrites the locale in the existing Resources configuration in place and
     * returns the same context.
     */
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    /** Disable "More" button on (old) menu key */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // always eat it!
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setTraffiTheme() {
        if (isInNightMode()) {
            setTheme(R.style.Theme_Traffi_NightMode);
        }
    }

    /**
     * A true preference adds FLAG_KEEP_SCREEN_ON, keeping the display awake; false clears it. This
     * runs once per onCreate, so a changed setting applies when an activity is next created.
     */
    private void setScreenSleepBasedOnSettings() {
        boolean screenSleep = PreferencesManager.getInstance().getScreenSleep();
        if (screenSleep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected boolean isInNightMode() {
        return PreferencesManager.getInstance().getNightMode();
    }

    /**
     * Checks only isFinishing, so it returns true for an activity destroyed without finishing, as
     * in a configuration change.
     */
    public boolean isActivityAlive() {
        return !isFinishing();
    }

    /**
     * Needs a theme that supplies a support action bar, since getSupportActionBar() is used
     * without a null check. The flag turns the home button and its up arrow on or off together.
     */
    protected void prepareActionBarHomeArea(boolean enableBackOnActionbar) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(enableBackOnActionbar);
        actionBar.setDisplayHomeAsUpEnabled(enableBackOnActionbar);
    }

    /**
     * The String overloads pass text through ActionbarTextHelper formatting before delegating to
     * the SpannableString versions.
     */
    protected void setActionBarTitle(String title) {
        setActionBarTitle(ActionbarTextHelper.getActionbarTitleFormatted(title));
    }

    protected void setActionBarTitle(SpannableString title) {
        getSupportActionBar().setTitle(title);
    }

    protected void setActionBarSubTitle(String subTitle) {
        setActionBarSubTitle(ActionbarTextHelper.getActionbarTitleFormatted(subTitle));
    }

    protected void setActionBarSubTitle(SpannableString subTitle) {
        getSupportActionBar().setSubtitle(subTitle);
    }

    protected boolean isDeviceInLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Send email using system application, popup chooser for mailer applications
     *
     * @param address   - to address as string
     * @param subject   - mail subject
     * @param text      - can be html text
     */
    protected void sendEmail(String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml renders the markup to styled text, so tags show as formatting rather than
        // literally.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

        // A chooser makes the user pick a mail app each time instead of going straight to a saved
        // default.
        startActivity(Intent.createChooser(intent, getText(R.string.sendmailText)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is static and shared by all activities. Android pauses the outgoing activity
        // before resuming the incoming one, so after switching between two subclasses it ends
        // true.
        Config.isAnyActivityInForeGround = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.isAnyActivityInForeGround = false;
    }

    /**
     * Any exception from the location manager is swallowed and reported as GPS disabled.
     */
    protected boolean isGpsEnabled() {
        boolean enabled = false;

        try {
            enabled = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception e) { // be protected

        }

        return enabled;
    }

    private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    /**
     * The dialog is built once and reused, and the isShowing check stops repeated calls from
     * opening it twice.
     */
    protected void showGpsDisabledAlertToUser() {
        if (mGpsAlertDialog == null) {
            mGpsAlertDialog = createGpsDisabledAlertDialog();
        }

        if (!mGpsAlertDialog.isShowing()) {
            mGpsAlertDialog.show();
        }
    }

    private AlertDialog createGpsDisabledAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.gps_enabling);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(R.string.gps_tosettings, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
                openLocationSettings();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.gps_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        return alertDialogBuilder.create();

    }

    /**
     * A missing settings screen is only logged; the caller gets no signal.
     */
    protected void openLocationSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        } catch (ActivityNotFoundException ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; e.g. "123" becomes the URI tel:123. Without a dialer, the user sees the generic
     * error dialog instead.
     */
    protected void startDialerWithPhoneNumber(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            Logger.error(ex.getMessage());
            ErrorHelper.showGenericErrorDialog(this);
        }
    }

    public void openSystemSettingsForApplication() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the settings screen at this app's own details page.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 0);
        } catch (Exception ignore) {

        }
    }

    /**
     * Does nothing once the activity is finishing. Each call builds a new dialog and replaces the
     * field, so hideReportProgressDialog can only dismiss the latest one.
     */
    protected void showReportProgressDialog() {
        if(isActivityAlive()) {
            mReportProgressDialog = new ProgressDialog(this);
            mReportProgressDialog.setTitle(getText(R.string.report_dialog_title));
            mReportProgressDialog.setMessage(getText(R.string.report_dialog_detail));
            // Not cancelable, so back and outside touches leave it up. The key listener also
            // consumes the search key and lets other keys through.
            mReportProgressDialog.setCancelable(false);
            mReportProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });

            try {
                mReportProgressDialog.show();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Does nothing when no dialog exists or it is already hidden; any exception from dismiss is
     * ignored.
     */
    protected void hideReportProgressDialog() {
        try {
            if(mReportProgressDialog != null && mReportProgressDialog.isShowing()) {
                mReportProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Either listener may be null, because the wrapper buttons check before forwarding. Since the
     * dialog is cancelable, back closes it without calling either listener.
     */
    protected void showNoInternetConnectionAlertDialog(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.report_nonet)
                .setCancelable(true)
                .setPositiveButton(R.string.report_nonet_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, id);
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.report_nonet_no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, id);
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    // --------------------------------------- permissions ------------------------------------------
    public boolean isLocationPermissionGranted() {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @TargetApi(29)
    public boolean isBackgroundLocationPermissionGranted() {
        return isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Reports the current state through the hooks but never requests; a hook such as
     * onPermissionAlreadyDenied has to call requestLocationPermission to prompt the user.
     */
    public void checkLocationPermission() {
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        REQUEST_CODE_PERMISSION_FINE_LOCATION);
    }

    public void requestLocationPermission() {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                          REQUEST_CODE_PERMISSION_FINE_LOCATION);
    }

    /**
     * Below Marshmallow there are no runtime permissions, so that branch ends in
     * onPermissionAlreadyGranted. When not granted, a true rationale flag leads to
     * onPermissionShowRationale and false to onPermissionAlreadyDenied. The false case includes
     * the very first check, since the system reports no rationale before any request.
     */
    private void checkPermission(String permission, int requestCode) {
        if (AppUtils.isMinimumMarshmallow()) {
            if (!isPermissionGranted(permission)) {
                if (shouldShowPermissionRationale(permission)) {
                    onPermissionShowRationale(permission, requestCode);

                } else {
                    onPermissionAlreadyDenied(permission, requestCode);
                }

            } else {
                onPermissionAlreadyGranted(permission, requestCode);
                // Once fine location is held, the background-location check follows only when
                // AppUtils.isMinimumQ() holds, keeping the API 29 call off older systems.
                if (AppUtils.isMinimumQ()) {
                    checkBackgroundLocationPermission();
                }
            }

        } else {
            onPermissionAlreadyGranted(permission, requestCode);
            if (AppUtils.isMinimumQ()) {
                checkBackgroundLocationPermission();
            }
        }
    }

    /**
     * Asynchronous: the answer arrives later in onRequestPermissionsResult with the same request
     * code.
     */
    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(BaseActivity.this,
                                          new String[]{permission},
                                          requestCode);
    }

    private boolean shouldShowPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    private boolean isPermissionGranted(final String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) ==
               PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the first permission and result are read, matching the single-permission requests made
     * here. Empty arrays, as from an interrupted request, are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0 && grantResults.length > 0) {
            String permission = permissions[0];
            int grantResult = grantResults[0];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission, requestCode);
                // Granting either request code re-runs the background check. After background
                // location itself is granted, the check finds it held and shows nothing.
                if (AppUtils.isMinimumQ()) {
                    checkBackgroundLocationPermission();
                }

            } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                // A denial with no rationale means the system will not prompt again, so only the
                // app's settings page, reachable through openSystemSettingsForApplication, can
                // change it.
                if (!shouldShowPermissionRationale(permission)) {
                    onPermissionDeniedWithNeverAskAgain(permission, requestCode);

                } else {
                    onPermissionDenied(permission, requestCode);
                }
            }
        }
    }

    protected void showPermissionDisclaimerDialog() {
        // A dialog restored with a recreated activity has lost its callback: it gets it again
        // instead of a second dialog being shown over it.
        PermissionDisclaimerDialog dialog = (PermissionDisclaimerDialog) getSupportFragmentManager()
                .findFragmentByTag("PermissionDisclaimerDialog");
        boolean restored = dialog != null;
        if (!restored) {
            dialog = PermissionDisclaimerDialog.newInstance();
        }
        dialog.setCallback(new PermissionDisclaimerDialog.Callback() {
            @Override
            public void onActionClick() {
                checkLocationPermission();
            }
        });
        if (!restored) {
            dialog.show(getSupportFragmentManager(), "PermissionDisclaimerDialog");
        }
    }

    /**
     * Shows a fresh explanation dialog on each call while background location is not granted; once
     * it is granted, nothing is shown.
     */
    @TargetApi(29)
    protected void checkBackgroundLocationPermission() {
        if (!isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            showBackgroundLocationDialog();
        }
    }

    @TargetApi(29)
    private void showBackgroundLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_permission_background_location);
        builder.setMessage(R.string.location_permission_background_dialog_message);
        // Only the positive button requests the permission, with
        // REQUEST_CODE_PERMISSION_BACKGROUND_LOCATION, so the answer returns through
        // onRequestPermissionsResult.
        builder.setPositiveButton(R.string.location_permission_update_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                  REQUEST_CODE_PERMISSION_BACKGROUND_LOCATION);
            }
        });
        builder.setNegativeButton(R.string.location_permission_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The hook defaults are empty, and subclasses override the ones they use. This one follows
     * checkPermission when access is missing and no rationale is advised.
     */
    @Override
    public void onPermissionAlreadyDenied(String permission, int requestCode) {

    }

    /**
     * Called from checkPermission when access is already held, and always below Marshmallow.
     */
    @Override
    public void onPermissionAlreadyGranted(String permission, int requestCode) {

    }

    /**
     * Called from onRequestPermissionsResult after a denial that still allows asking again.
     */
    @Override
    public void onPermissionDenied(String permission, int requestCode) {

    }

    /**
     * Called after a denial the system will not prompt about again.
     */
    @Override
    public void onPermissionDeniedWithNeverAskAgain(String permission, int requestCode) {

    }

    /**
     * Called after the user grants a request, before any background-location check.
     */
    @Override
    public void onPermissionGranted(String permission, int requestCode) {

    }

    /**
     * Called from checkPermission when the system advises explaining the request before asking.
     */
    @Override
    public void onPermissionShowRationale(String permission, int requestCode) {

    }
}
