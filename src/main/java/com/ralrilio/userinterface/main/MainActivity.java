/*
 * Runs the app's main screen. A four-tab bar swaps the map, traffi list, POI list and settings
 * fragments in one container. Over them sit a report overlay, a bottom overlay for deleting a
 * deletable traffi, and a sliding advert banner. A fused-location client is connected in onStart
 * and disconnected in onStop. Each fix goes to Config.currentLocation, the Poi and Traffi managers
 * and the visible fragment, and starts tasks that count traffis within reporting distance and
 * fetch a distance-dependent advert. Shared fields such as mCurrentTab, mQuickReportPosition and
 * mTraffiToDelete decide how the overlays, the back key and the action bar title behave. Reports
 * go through ReportManager, and their resend cooldowns, stored in preferences, are shown as
 * per-second countdowns.
 */
package com.ralrilio.userinterface.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.manager.SoundManager;
import com.ralrilio.manager.advert.AdvertInterface;
import com.ralrilio.manager.advert.AdvertManager;
import com.ralrilio.manager.advert.DistanceDependentAdvertSpotTask;
import com.ralrilio.manager.exceptionhandling.ErrorHelper;
import com.ralrilio.manager.exceptionhandling.exception.AbstractLoggerException;
import com.ralrilio.manager.facebook.FacebookHelper;
import com.ralrilio.manager.facebook.GetFacebookUserTask;
import com.ralrilio.manager.notification.NotificationManager;
import com.ralrilio.manager.poi.PoiManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.manager.report.INewReportEventListener;
import com.ralrilio.manager.report.ReportManager;
import com.ralrilio.manager.report.ReportSyncService;
import com.ralrilio.manager.tracking.TrackingManager;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.manager.traffi.TraffiHelper;
import com.ralrilio.manager.traffi.TraffiManager;
import com.ralrilio.manager.traffi.TraffisWithinReportingDistanceTask;
import com.ralrilio.model.Advert;
import com.ralrilio.model.FacebookPost;
import com.ralrilio.model.poi.Poi;
import com.ralrilio.model.traffi.Traffi;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.map.DashboardActivity;
import com.ralrilio.userinterface.map.MainMapFragment;
import com.ralrilio.userinterface.poi.PoiListFragment;
import com.ralrilio.userinterface.report.ReportActivity;
import com.ralrilio.userinterface.settings.SettingsFragment;
import com.ralrilio.userinterface.traffi.TraffiListFragment;
import com.ralrilio.userinterface.util.ActionbarTextHelper;
import com.ralrilio.userinterface.util.AnimationHelper;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.userinterface.util.Size;
import com.ralrilio.userinterface.util.ViewChange;
import com.ralrilio.userinterface.view.AdvertBannerSlidingPanel;
import com.ralrilio.userinterface.view.AdvertWebView;
import com.ralrilio.userinterface.view.FragmentWrapperFrameLayout;
import com.ralrilio.userinterface.view.MapMode;
import com.ralrilio.util.AppUtils;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the callback target for all four tab fragments, for new-report events and for the Google
 * location client. While the activity is between onResume and onStop it is also the advert
 * receiver stored in Config.advertInterface.
 */
public class MainActivity extends BaseActivity
		implements MainMapFragment.IMainMapEventListener, TraffiListFragment.ITraffiListEventInterface, PoiListFragment.IPoiListEventListener,
		           SettingsFragment.ISettingsEventListener, INewReportEventListener, GoogleApiClient.ConnectionCallbacks,
		           GoogleApiClient.OnConnectionFailedListener, LocationListener, AdvertInterface {
	/**
	 * Intent extra read by selectAppropriateTab to reopen the settings tab after a restart.
	 * handleTabSelectionFromIndex writes it back to false after every tab selection, so only the
	 * first selection after a restart honours it.
	 */
	private static final String EXTRA_KEY_OPEN_SETTINGS_TAB_AFTER_NIGHT_MODE_SWITCH = "OPEN_SETTINGS_TAB_AFTER_NIGHT_MODE_SWITCH";

	/**
	 * Fade durations in milliseconds for the tab bar, used when the full-screen control shows or
	 * hides the tabs.
	 */
	private static final int ANIMATION_DURATION_SHOW_TABS           = 250;
	private static final int ANIMATION_DURATION_HIDE_TABS           = 200;
	private static final int ANIMATION_DURATION_ACTIONBAR_IN_MILLIS = 500;

	/**
	 * Set to AFTER_NIGHT_MODE_SWITCH only by onNightModeSelectedFromSettings, and read in
	 * onDestroy to decide whether services and notification state survive this instance.
	 */
	private ScreenSwitchState mCurrentScreenSwitchState = ScreenSwitchState.NO_SWITCH;

	private View     mActionbarCustomView;
	private TextView mActionbarTitle;

	/**
	 * Stays null until selectAppropriateTab runs at the end of onCreate, which is why
	 * prepareActionBar only sets a title once a tab is known.
	 */
	private TabState mCurrentTab;

	private FragmentWrapperFrameLayout mFragmentContainer;
	private View                       mMainTabContainer;
	private View                       mMapTab;
	private View                       mTraffiTab;
	private View                       mPoiTab;
	private View                       mSettingsTab;
	private TextView                   mTraffiCountOnTraffiTab;
	private View                       mTraffiCountOnTraffiTabContainer;
	private TextView                   mMapTabTitle;
	private TextView                   mTraffiTabTitle;
	private TextView                   mPoiTabTitle;
	private TextView                   mSettingsTabTitle;

	private View                       mReportContainer;
	private View                       mReportTraffi;
	private ImageView                  mReportTraffiIcon;
	private TextView                   mReportTraffiTitle;
	private View                       mReportKpm;
	private ImageView                  mReportKpmIcon;
	private TextView                   mReportKpmTitle;
	/**
	 * Map position from a long press. While it is set, the report buttons send a report straight
	 * to this point instead of opening ReportActivity. Every call to closeReportOverlayAndExecute
	 * clears it.
	 */
	private LatLng                     mQuickReportPosition;
	/**
	 * Countdown handlers for the traffi and kpm resend limits. They are recreated each time the
	 * report overlay opens and are stopped through a "hide" message rather than being nulled.
	 */
	private Handler                    mTraffiReSendLimitHandler;
	private Handler                    mKpmReSendLimitHandler;
	private View                       mReportOverlayRectangle;
	private View                       mReportWhenFullScreen;

	private View                       mFullScreen;
	private View                       mNightMode;

	private View                       mBottomOverlayContainer;
	private View                       mDelete;
	private TextView                   mDeleteTitle;
	/**
	 * Traffi chosen for deletion by tapping a deletable marker. While it is set, touches on the
	 * fragment container leave the bottom overlay open. closeBottomOverlayAndExecute resets it to
	 * null.
	 */
	private Traffi                     mTraffiToDelete;

	private AdvertBannerSlidingPanel                       mAdvertSpotSlidingPanel;
	private AdvertWebView                                  mAdvertSpotWebView;
	private View                                           mAdvertSpotSlidingHandle;
	private View                                           mAdvertSpotActionNavigate;
	private TextView                                       mAdvertSpotActionNavigateTitle;
	private View                                           mAdvertSpotActionMap;
	private TextView                                       mAdvertSpotActionMapTitle;
	private View                                           mAdvertSpotActionCall;
	private TextView                                       mAdvertSpotActionCallTitle;
	private ImageView                                      mAdvertSpotActionCallImage;
	private View                                           mAdvertSpotActionWeb;
	private TextView                                       mAdvertSpotActionWebTitle;
	private ImageView                                      mAdvertSpotActionWebImage;
	private View                                           mAdvertSpotContainer;
	/**
	 * Advert currently or last shown in the banner. showAdvertSpot replaces it only while the
	 * banner is hidden, so an advert already showing is never swapped mid-display.
	 */
	private Advert                                         mCurrentAdvertSpot;
	/**
	 * The timer handler posts the hider runnable after the advert's appearTimeInSec. Opening the
	 * sliding panel or hiding the banner removes that pending runnable.
	 */
	private Handler mAdvertSpotTimerHandler; private Runnable                                              mAdvertSpotHiderRunnable; private DistanceDependentAdvertSpotUiTask mDistanceDependentAdvertSpotTask;
	private AdvertBannerSlidingPanel.OnPanelListener                       mAdvertSpotSlidingPanelListener;

	private MainMapFragment             mMapFragment;
	private TraffiListFragment          mTraffiListFragment;
	private PoiListFragment             mPoiListFragment;
	private SettingsFragment            mSettingsFragment;
	/**
	 * Last map camera position and zoom the user moved to. Each new MainMapFragment receives them,
	 * so the map keeps its view across tab switches. They reset to null and 0 when the map clears
	 * them.
	 */
	private LatLng                      mUserInteractedPosition;
	private float                       mUserInteractedZoomLevel;
	/**
	 * Null until the location client delivers a last known location in onConnected or a fix in
	 * onLocationChanged. Navigation, speed and quick reports all fall back to other paths while it
	 * is null.
	 */
	private Location                    mCurrentLocation;

	/**
	 * Set when the rationale dialog is shown, so a later never-ask-again callback does not stack a
	 * second dialog. It is cleared only when the map-mode menu item asks for permission again.
	 */
	private boolean mNeverAskAgainHandled;

	private TraffisWithinReportingDistanceUiTask mTraffisWithinReportingDistanceTask;
	private ShareDialog                          mNewShareDialog;

	/**
	 * The animations are loaded lazily on first use and then reused. The close animations get a
	 * fresh listener each time, so each one carries the latest follow-up action.
	 */
	private Animation mFullScreenOpenAnimation;
	private Animation mFullScreenCloseAnimation;
	private Animation mReportOverlayOpenAnimation;
	private Animation mReportOverlayCloseAnimation;
	private Animation mReportWhenFullScreenOpenAnimation;
	private Animation mReportWhenFullScreenCloseAnimation;
	private Animation mAdvertBannerOpenAnimation;
	private Animation mAdvertBannerCloseAnimation;
	private Animation mBottomOverlayOpenAnimation;
	private Animation mBottomOverlayCloseAnimation;

	private GoogleApiClient                    mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps run in a fixed order. The action bar title view must be inflated before the
		// typefaces and the action bar use it. All views must be found before their starting
		// values and listeners are set. The advert timer must exist before a tab selection can
		// hide the banner, and selecting a tab comes last because it needs all of the above.
		super.onCreate(savedInstanceState);

		TrackingManager.getInstance().startNewSession(this);

		// The services start before any layout work, and TraffiAlarmService only starts if
		// location permission is already granted.
		startServices();
		initActionbarCustomView();
		setActionbarCustomViewListener();
		prepareActionBar();
		setupLayout();
		setupViews();
		setViewStartingValues();
		applyTypefaceOnViews();
		setViewListeners();
		createAdvertSpotTimer();
		createAdvertSpotSlidingPanelOpenCloseListener();
		selectAppropriateTab();

		// Without location permission, the disclaimer dialog leads into the permission flow. On
		// Android Q and later, a granted foreground permission without background access triggers
		// the separate background check instead.
		if (!isLocationPermissionGranted()) {
			showPermissionDisclaimerDialog();
		} else if (AppUtils.isMinimumQ() && !isBackgroundLocationPermissionGranted()) {
			checkBackgroundLocationPermission();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Connecting only with permission keeps the fused-location client idle until the
		// permission callbacks connect it.
		if (isLocationPermissionGranted()) {
			connectLocationClient();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering here and clearing in onStop means new-report events and zone adverts only
		// reach this activity while it is visible.
		Config.registerForNewReports(this);
		Config.advertInterface = this;
		updateTitle();
		// A banner left visible without a current advert is removed at once, with no animation.
		hideAdvertSpotIfNeeded();

		// The "location services disabled" dialog appears at most once per session, because both
		// of its buttons save the shown flag.
		if (!AppUtils.isLocationServicesEnabled(this) && !PreferencesManager.getInstance().getLocationServicesDialogShownForCurrentSession()) {
			showLocationDisabledDialog();
		}

		// Traffis handed over from a notification force the map tab, so they can be displayed
		// there.
		if (AppUtils.isValidList(TraffiManager.getInstance().getTraffisFromNotification()) && mCurrentTab != TabState.TAB_MAP) {
			selectMapTab();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rotation reruns the landscape check: landscape brings in the full-screen control, and
		// portrait removes it together with the floating report button. The traffi count task then
		// reruns to refresh the tab badge.
		showOrHideLandscapeDependentControls();
		updateTitle();
		supportInvalidateOptionsMenu();
		runTraffisWithinReportingDistanceTask();
	}

	@Override
	protected void onStop() {
		// The location client disconnects and both Config hooks are cleared before super.onStop(),
		// so no location or advert callback arrives after the activity stops.
		disconnectLocationClient();
		Config.unregisterForNewReports(this);
		Config.advertInterface = null;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stopping the resend countdowns here keeps their queued ticks from updating views after
		// destroy.
		TrackingManager.getInstance().stopSession();
		hideReportResendLimit();

		// A recreate for the night mode switch leaves the services, their location listeners, the
		// notification and NotificationManager state running for the new instance; any other
		// destroy stops them. Only the night mode path sets AFTER_NIGHT_MODE_SWITCH.
		if (mCurrentScreenSwitchState != ScreenSwitchState.AFTER_NIGHT_MODE_SWITCH) {
			removeNotification();
			stopBackgroundServices();
			NotificationManager.reset();
			mCurrentScreenSwitchState = ScreenSwitchState.NO_SWITCH;

			// Removes the listeners held in TraffiAlarmService's static fields.
			stopListeningForLocationUpdates();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in priority order. An open report overlay closes first, then the bottom
		// overlay (hiding map info windows as well). A map opened from the POI list returns to the
		// list, a POI subcategory steps up one level, and an open info window is hidden. Only when
		// none of these apply does the exit confirmation appear.
		if (isReportContainerVisible()) {
			closeReportOverlayAndExecute(null);
		} else if (isBottomOverlayVisible()) {
			if (isOnMap()) {
				mMapFragment.hideInfoWindows();
			}
			closeBottomOverlayAndExecute(null);
		} else if (isPoiListTabSelected() && isMapFragmentInForeground()) {
			PoiManager.getInstance().clearSelectedPoiToShowOnMap();
			showPoiList();
		} else if (isOnPoiList() && !mPoiListFragment.isCurrentlyOnTopCategory()) {
			mPoiListFragment.backPressed();
		} else if (isOnMap() && mMapFragment.isInfoWindowShown()) {
			mMapFragment.hideInfoWindows();
		} else {
			showCloseAlertDialog();
		}
	}

	private void setupLayout() {
		// Must run before setupViews, because every findViewById there looks inside this layout.
		setContentView(R.layout.activity_main);
	}

	private void setupViews() {
		mMainTabContainer = findViewById(R.id.main_tab_container);
		mMapTab = findViewById(R.id.main_tab_map);
		mTraffiTab = findViewById(R.id.main_tab_traffi);
		mPoiTab = findViewById(R.id.main_tab_poi);
		mSettingsTab = findViewById(R.id.main_tab_settings);
		mTraffiCountOnTraffiTabContainer = findViewById(R.id.tab_traffi_count);
		mTraffiCountOnTraffiTab = (TextView) findViewById(R.id.tab_traffi_count_text);
		mMapTabTitle = (TextView) findViewById(R.id.main_tab_map_title);
		mTraffiTabTitle = (TextView) findViewById(R.id.main_tab_traffi_title);
		mPoiTabTitle = (TextView) findViewById(R.id.main_tab_poi_title);
		mSettingsTabTitle = (TextView) findViewById(R.id.main_tab_settings_title);

		mReportContainer = findViewById(R.id.main_report_container);
		mReportTraffiIcon = (ImageView) findViewById(R.id.main_report_traffi_icon);
		mReportTraffi = findViewById(R.id.main_report_traffi);
		mReportTraffiTitle = (TextView) findViewById(R.id.main_report_traffi_title);
		mReportKpmIcon = (ImageView) findViewById(R.id.main_report_kpm_icon);
		mReportKpm = findViewById(R.id.main_report_kpm);
		mReportKpmTitle = (TextView) findViewById(R.id.main_report_kpm_title);
		mReportOverlayRectangle = findViewById(R.id.main_report_overlay_rectangle);

		mBottomOverlayContainer = findViewById(R.id.main_bottom_overlay_container);
		mDelete = findViewById(R.id.main_delete);
		mDeleteTitle = (TextView) findViewById(R.id.main_delete_title);

		mAdvertSpotContainer = findViewById(R.id.main_advert_banner);
		mAdvertSpotSlidingPanel = (AdvertBannerSlidingPanel) findViewById(R.id.main_advert_sliding_panel);
		mAdvertSpotWebView = (AdvertWebView) findViewById(R.id.advert_banner_webview);
		mAdvertSpotSlidingHandle = findViewById(R.id.advert_banner_handle);
		mAdvertSpotActionNavigate = findViewById(R.id.advert_banner_action_navigate);
		mAdvertSpotActionNavigateTitle = (TextView) findViewById(R.id.advert_banner_action_navigate_title);
		mAdvertSpotActionMap = findViewById(R.id.advert_banner_action_map);
		mAdvertSpotActionMapTitle = (TextView) findViewById(R.id.advert_banner_action_map_title);
		mAdvertSpotActionCall = findViewById(R.id.advert_banner_action_call);
		mAdvertSpotActionCallImage = (ImageView) findViewById(R.id.advert_banner_action_call_image);
		mAdvertSpotActionCallTitle = (TextView) findViewById(R.id.advert_banner_action_call_title);
		mAdvertSpotActionWeb = findViewById(R.id.advert_banner_action_web);
		mAdvertSpotActionWebImage = (ImageView) findViewById(R.id.advert_banner_action_web_image);
		mAdvertSpotActionWebTitle = (TextView) findViewById(R.id.advert_banner_action_web_title);

		mFragmentContainer = (FragmentWrapperFrameLayout) findViewById(R.id.main_content_fragment_container);
		mReportWhenFullScreen = findViewById(R.id.main_report_when_full_screen);
		mFullScreen = findViewById(R.id.main_full_screen);
		mNightMode = findViewById(R.id.main_night_mode);
	}

	private void applyTypefaceOnViews() {
		// Relies on initActionbarCustomView having set mActionbarTitle and on setupViews having
		// found the other views. The whole report container gets the regular face through its
		// child views.
		mActionbarTitle.setTypeface(FontManager.getInstance().getActionBarTypeFace());

		mAdvertSpotActionMapTitle.setTypeface(FontManager.getInstance().getRobotoLight());
		mAdvertSpotActionCallTitle.setTypeface(FontManager.getInstance().getRobotoLight());
		mAdvertSpotActionNavigateTitle.setTypeface(FontManager.getInstance().getRobotoLight());
		mAdvertSpotActionWebTitle.setTypeface(FontManager.getInstance().getRobotoLight());

		mMapTabTitle.setTypeface(FontManager.getInstance().getRobotoCondensedBold());
		mTraffiTabTitle.setTypeface(FontManager.getInstance().getRobotoCondensedBold());
		mPoiTabTitle.setTypeface(FontManager.getInstance().getRobotoCondensedBold());
		mSettingsTabTitle.setTypeface(FontManager.getInstance().getRobotoCondensedBold());

		mDeleteTitle.setTypeface(FontManager.getInstance().getRobotoRegular());

		FontManager.getInstance().applyTypeFaceForViewAndChildViews(mReportContainer, FontManager.getInstance().getRobotoRegular());
	}

	private void setViewListeners() {
		// Each setter attaches listeners to views that setupViews has already found.
		setTabListeners();
		setReportTraffiListener();
		setReportKpmListener();
		setReportWhenFullScreenListener();
		setFullScreenListener();
		setFragmentTouchListener();
		setAdvertSpotActionListeners();
		setDeleteListener();
	}

	private void setReportTraffiListener() {
		// Report type 1 is a traffi report. A plain tap opens ReportActivity, unless a map long
		// press left mQuickReportPosition set, in which case the report goes straight to that
		// point. The overlay then closes, which also clears the quick position.
		mReportTraffi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mQuickReportPosition == null) {
					startReportActivity(1);
				} else {
					sendReport(new LatLng(mQuickReportPosition.latitude, mQuickReportPosition.longitude), 1);
				}
				closeReportOverlayAndExecute(null);

				TrackingManager.getInstance().trackSelectTraffiReport();
			}
		});

		// A long press skips the form and reports at the device's current location. If there is no
		// fix, sendReportToCurrentLocation falls back to the form or to the location-services
		// dialog.
		mReportTraffi.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mQuickReportPosition == null) {
					sendReportToCurrentLocation(1);
				} else {
					sendReport(new LatLng(mQuickReportPosition.latitude, mQuickReportPosition.longitude), 1);
				}
				closeReportOverlayAndExecute(null);

				TrackingManager.getInstance().trackSelectTraffiReport();
				return true;
			}
		});
	}

	private void setReportKpmListener() {
		// Same flow as the traffi button, with report type 2 for a kpm report.
		mReportKpm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mQuickReportPosition == null) {
					startReportActivity(2);
				} else {
					sendReport(new LatLng(mQuickReportPosition.latitude, mQuickReportPosition.longitude), 2);
				}
				closeReportOverlayAndExecute(null);

				TrackingManager.getInstance().trackSelectKpmReport();
			}
		});

		mReportKpm.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mQuickReportPosition == null) {
					sendReportToCurrentLocation(2);
				} else {
					sendReport(new LatLng(mQuickReportPosition.latitude, mQuickReportPosition.longitude), 2);
				}
				closeReportOverlayAndExecute(null);

				TrackingManager.getInstance().trackSelectKpmReport();

				return true;
			}
		});
	}

	private void setReportWhenFullScreenListener() {
		// The floating report button shown in full-screen mode toggles the report overlay. A long
		// press only shows a toast naming the action.
		mReportWhenFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleReportAction();
			}
		});

		mReportWhenFullScreen.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(MainActivity.this, getString(R.string.menu_item_send_report), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	private void setFullScreenListener() {
		mFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going full screen hides the action bar and tabs first. After 500 ms the floating
				// report button appears, and the isActivityAlive check stops that delayed step
				// from touching views of a finished activity. Leaving full screen restores the
				// bars and removes the floating button.
				if (getSupportActionBar().isShowing()) {
					hideActionBar();
					hideTabs();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isActivityAlive()) {
								openReportWhenFullScreen();
							}
						}
					}, 500);
				} else {
					showActionBar();
					showTabs();
					closeReportWhenFullScreen();
				}
			}
		});

		mFullScreen.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(MainActivity.this, getString(R.string.menu_item_full_screen), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	private void setFragmentTouchListener() {
		mFragmentContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the fragment area dismiss the report overlay, unless a quick report
				// from a long press is pending. They dismiss the bottom overlay unless a traffi is
				// selected for deletion. Returning false lets the fragment still receive the
				// touch.
				if (mQuickReportPosition == null) {
					closeReportOverlayAndExecute(null);
				}

				if (mTraffiToDelete == null) {
					closeBottomOverlayAndExecute(null);
				}

				return false;
			}
		});
	}

	private void setAdvertSpotActionListeners() {
		setNavigateToAdvertSpotListener();
		setShowAdvertSpotOnMapListener();
		setCallAdvertSpotListener();
		setOpenAdvertSpotWebSiteListener();
	}

	private void setNavigateToAdvertSpotListener() {
		mAdvertSpotActionNavigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation is offered only when an advert is showing and has a usable location.
				// The confirmation dialog then starts the route.
				if (mCurrentAdvertSpot != null && mCurrentAdvertSpot.hasValidLocation()) {
					showNavigateToDistanceAdvertDialog();
				}
			}
		});
	}

	private void setShowAdvertSpotOnMapListener() {
		mAdvertSpotActionMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentAdvertSpot != null && mCurrentAdvertSpot.hasValidLocation()) {
					TrackingManager.getInstance().trackShowDistanceAdvertOnMap(mCurrentAdvertSpot.title);

					// The advert is passed to the map only when the map is visible under the map
					// tab. Otherwise only the tracking event is recorded.
					if (isOnMap()) {
						mMapFragment.setSelectedAdvert(mCurrentAdvertSpot);
					}
				}
			}
		});
	}

	private void setCallAdvertSpotListener() {
		mAdvertSpotActionCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call action needs a non-empty phone number.
				// setAdvertSpotCallActionBasedOnAdvertPhoneNumber disables the button in the same
				// case.
				if (mCurrentAdvertSpot != null && !TextUtils.isEmpty(mCurrentAdvertSpot.phone)) {
					TrackingManager.getInstance().trackCallDistanceAdvert(mCurrentAdvertSpot.title);
					startDialerWithPhoneNumber(mCurrentAdvertSpot.phone);
				}
			}
		});
	}

	private void setOpenAdvertSpotWebSiteListener() {
		mAdvertSpotActionWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentAdvertSpot != null && !TextUtils.isEmpty(mCurrentAdvertSpot.website)) {
					TrackingManager.getInstance().trackOpenDistanceAdvertWebSite(mCurrentAdvertSpot.title);
					AppUtils.openWebSite(MainActivity.this, mCurrentAdvertSpot.website);
				}
			}
		});
	}

	private void createAdvertSpotSlidingPanelOpenCloseListener() {
		// Closing the panel slides the whole banner away. Opening it cancels the auto-hide timer,
		// so the banner stays while the user reads the expanded content.
		mAdvertSpotSlidingPanelListener = new AdvertBannerSlidingPanel.OnPanelListener() {
			@Override
			public void onPanelClosed(AdvertBannerSlidingPanel paramPanel) {
				hideAdvertSpot(ViewChange.ANIMATED);
			}

			@Override
			public void onPanelOpened(AdvertBannerSlidingPanel paramPanel) {
				mAdvertSpotTimerHandler.removeCallbacks(mAdvertSpotHiderRunnable);
				TrackingManager.getInstance().trackPullOffDistanceAdvert(mCurrentAdvertSpot.title);
			}
		};
	}

	private void setViewStartingValues() {
		// The night-mode indicator view follows BaseActivity's night-mode state, which decides the
		// theme this instance was created with.
		if (isInNightMode()) {
			mNightMode.setVisibility(View.VISIBLE);
		} else {
			mNightMode.setVisibility(View.GONE);
		}

		showOrHideLandscapeDependentControls();
	}

	private void createAdvertSpotTimer() {
		mAdvertSpotTimerHandler = new Handler();
		// Hides the banner when the advert's display time runs out. It only acts if the activity
		// is still at least in the foreground and the banner is visible, so a late run changes
		// nothing.
		mAdvertSpotHiderRunnable = new Runnable() {
			public void run() {
				if (AppUtils.isScreenInForeground(MainActivity.this, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY) &&
						mAdvertSpotContainer.getVisibility() == View.VISIBLE) {
					closeAdvertBannerAnimated();
				}
			}
		};
	}

	private void setDeleteListener() {
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the traffi saved by onTraffiMarkerClicked. A true result shows the
				// thank-you toast and false shows the generic error dialog. The overlay closes
				// either way, which clears mTraffiToDelete.
				boolean result = ReportManager.getInstance().deleteReport(mTraffiToDelete);
				if (result) {
					Toast.makeText(MainActivity.this, getText(R.string.report_thankyou), Toast.LENGTH_LONG).show();
				} else {
					ErrorHelper.showGenericErrorDialog(MainActivity.this);
				}
				closeBottomOverlayAndExecute(null);
			}
		});
	}

	private void initActionbarCustomView() {
		// Inflated with no parent because setCustomView in prepareActionBar attaches it to the
		// action bar later.
		mActionbarCustomView = getLayoutInflater().inflate(R.layout.component_header_actionbar_title, null);

		mActionbarTitle = (TextView) mActionbarCustomView.findViewById(R.id.actionbar_title);
	}

	private void setActionbarCustomViewListener() {
		// Tapping the title acts like the home button. It opens the dashboard on the map, or steps
		// back inside the POI tab.
		mActionbarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleHomeButtonSelection();
			}
		});
	}

	private void prepareActionBar() {
		// Installs the custom title view. The title text is only set if a tab is already known,
		// which in onCreate it is not yet.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mActionbarCustomView);
		if (mCurrentTab != null) {
			prepareActionBarTitle();
		}
	}

	private void prepareActionBarTitle() {
		// On the map tab with GPS on, the tab title is written first. With permission, it is then
		// replaced by the speed text, starting at 0 until a fix updates it. Every other tab gets
		// its plain title. Every path ends with no up arrow and the custom view disabled.
		clearActionBarTitleAndSubTitle();

		if (mCurrentTab == TabState.TAB_MAP && isGpsEnabled()) {
			mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(getString(R.string.tab_map)));

			if (isLocationPermissionGranted()) {
				showSpeedOnActionBar(0);
			}
		} else {
			switch (mCurrentTab) {
				case TAB_MAP:
					mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(getString(R.string.tab_map)));
					break;
				case TAB_TRAFFI_LIST:
					mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(getString(R.string.tab_traffi_short)));
					break;
				case TAB_POI_LIST:
					mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(getString(R.string.tab_poi)));
					break;
				case TAB_SETTINGS:
					mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(getString(R.string.tab_settings)));
					break;
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		mActionbarCustomView.setEnabled(false);
	}

	private void clearActionBarTitleAndSubTitle() {
		// Clears both the custom title text and the built-in title and subtitle, so only one of
		// them is ever visible.
		mActionbarTitle.setText("");
		getSupportActionBar().setTitle(null);
		getSupportActionBar().setSubtitle(null);
	}

	private void showSpeedOnActionBar(int speed) {
		// canShowSpeed allows this only on the map tab with GPS on. showLocationUpdateOnMap calls
		// it for every fix with the speed in km/h.
		if (!canShowSpeed()) {
			return;
		}

		clearActionBarTitleAndSubTitle();
		mActionbarTitle.setText(ActionbarTextHelper.getFullSpeedTextBasedOn(speed));

		getSupportActionBar().setHomeButtonEnabled(true);

		mActionbarCustomView.setEnabled(true);
	}

	private void showActionBar() {
		getSupportActionBar().show();
	}

	private void hideActionBar() {
		getSupportActionBar().hide();
	}

	private void updateTitle() {
		// The POI list keeps its current category title and up arrow. Every other screen gets its
		// tab title rebuilt.
		if (isOnPoiList()) {
			onUpdateScreenTitleFromPoiList(mPoiListFragment.getCurrentCategoryName(), !mPoiListFragment.isCurrentlyOnTopCategory());
		} else {
			prepareActionBarTitle();
		}
	}

	private void selectAppropriateTab() {
		// In onCreate mCurrentTab is always null. So the settings tab opens when the restart extra
		// is true, and the map opens otherwise. For example, after a night-mode recreate the extra
		// is true, needToSelectMapTab returns false and needToSelectSettingsTab returns true.
		if (needToSelectMapTab()) {
			selectMapTab();
		} else if (needToSelectSettingsTab()) {
			selectSettingsTab();
		} else {
			selectMapTab();
		}
	}

	private void setTabListeners() {
		setMapTabListener();
		setTraffiTabListener();
		setPoiTabListener();
		setSettingsTabListener();
	}

	private void setMapTabListener() {
		mMapTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMapTab();
			}
		});
	}

	private void selectMapTab() {
		unselectTabs();
		mMapTab.setSelected(true);
		// Tab indexes are 0 for map, 1 for traffi list, 2 for POI list and 3 for settings.
		// selectSettingsTab and the tab listeners use the same mapping.
		handleTabSelectionFromIndex(0);
	}

	private void unselectTabs() {
		mMapTab.setSelected(false);
		mTraffiTab.setSelected(false);
		mPoiTab.setSelected(false);
		mSettingsTab.setSelected(false);
	}

	private void setTraffiTabListener() {
		mTraffiTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectTabs();
				mTraffiTab.setSelected(true);
				handleTabSelectionFromIndex(1);
			}
		});
	}

	private void setPoiTabListener() {
		mPoiTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectTabs();
				mPoiTab.setSelected(true);
				handleTabSelectionFromIndex(2);
			}
		});
	}

	private void setSettingsTabListener() {
		mSettingsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectSettingsTab();
			}
		});
	}

	private void selectSettingsTab() {
		unselectTabs();
		mSettingsTab.setSelected(true);
		handleTabSelectionFromIndex(3);
	}

	private void handleTabSelectionFromIndex(int tabIndex) {
		// A move to a different tab first closes both overlays and the advert banner, but only
		// while the activity is alive. Reselecting the current tab leaves them open.
		if (isActivityAlive()) {
			if (TabState.getSelectedTabStateBasedOnTabIndex(tabIndex) != mCurrentTab) {
				closeBottomOverlayAndExecute(null);
				closeReportOverlayAndExecute(null);
				hideAdvertSpot(ViewChange.ANIMATED);
			}
		}

		switch (tabIndex) {
			case 0:
				// Reselecting the map tab does nothing. The list tabs instead scroll their
				// fragment back to the top, and an unknown index always rebuilds the map.
				if (mCurrentTab != TabState.TAB_MAP) {
					showMap(MainMapFragment.MapUnderTab.MAIN);
					mCurrentTab = TabState.TAB_MAP;
					prepareActionBarTitle();
				}
				break;

			case 1:
				if (mCurrentTab != TabState.TAB_TRAFFI_LIST) {
					showTraffiList();
					mCurrentTab = TabState.TAB_TRAFFI_LIST;
					prepareActionBarTitle();
				} else {
					if (mTraffiListFragment != null) {
						mTraffiListFragment.scrollToTop();
					}
				}
				break;

			case 2:
				if (mCurrentTab != TabState.TAB_POI_LIST) {
					showPoiList();
					mCurrentTab = TabState.TAB_POI_LIST;
					prepareActionBarTitle();
				} else {
					if (mPoiListFragment != null) {
						mPoiListFragment.scrollToTop();
					}
				}
				break;

			case 3:
				if (mCurrentTab != TabState.TAB_SETTINGS) {
					showSettings();
					mCurrentTab = TabState.TAB_SETTINGS;
					prepareActionBarTitle();
				} else {
					if (mSettingsFragment != null) {
						mSettingsFragment.scrollToTop();
					}
				}
				break;

			default:
				showMap(MainMapFragment.MapUnderTab.MAIN);
				mCurrentTab = TabState.TAB_MAP;
				prepareActionBarTitle();
				break;
		}

		// Written to false after every selection, so that only the first selection after a restart
		// can land on settings.
		getIntent().putExtra(EXTRA_KEY_OPEN_SETTINGS_TAB_AFTER_NIGHT_MODE_SWITCH, false);
	}

	private void showTabs() {
		// Fades the tab bar back in when full-screen mode ends.
		AnimationHelper.fadeIn(mMainTabContainer, ANIMATION_DURATION_SHOW_TABS);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideTabs() {
		// Before Honeycomb the tab bar is hidden at once, with no fade.
		if (AppUtils.isMinimumHoneyComb()) {
			AnimationHelper.fadeOut(this, null, mMainTabContainer, AnimationHelper.ViewInVisibilityType.GONE, ANIMATION_DURATION_HIDE_TABS);
		} else {
			mMainTabContainer.setVisibility(View.GONE);
		}
	}

	private void startServices() {
		// The isRunning checks keep onCreate and the permission callbacks from starting a second
		// copy of a service. The alarm service starts only once location permission exists.
		if (!ReportSyncService.isRunning()) {
			Intent intent = new Intent(this, ReportSyncService.class);
			startService(intent);
		}

		if (!TraffiAlarmService.isRunning() && isLocationPermissionGranted()) {
			Intent intent = new Intent(this, TraffiAlarmService.class);
			startService(intent);
		}
	}

	private void stopBackgroundServices() {
		stopService(new Intent(this, TraffiAlarmService.class));
		stopService(new Intent(this, ReportSyncService.class));
	}

	private void removeNotification() {
		// Cancels the status-bar notification posted with id 0.
		android.app.NotificationManager notificationManager = (android.app.NotificationManager) (getSystemService(Context.NOTIFICATION_SERVICE));
		notificationManager.cancel(0);
	}

	private boolean canShowSpeed() {
		// Speed is shown only on the map tab with GPS on. prepareActionBarTitle and
		// showSpeedOnActionBar both rely on this check.
		return isGpsEnabled() && isMapTabSelected();
	}

	private boolean isOnMap() {
		// The tab selection alone is not enough to count as being on the map: the map fragment
		// must also be visible. After onShowPoiOnMapUnderPoiList, the POI tab shows a map but this
		// returns false.
		return isMapTabSelected() && isMapFragmentInForeground();
	}

	private boolean isMapTabSelected() {
		return mCurrentTab != null && mCurrentTab == TabState.TAB_MAP;
	}

	private boolean isMapFragmentInForeground() {
		return mMapFragment != null && mMapFragment.isVisible();
	}

	private boolean needToSelectMapTab() {
		// Picks the map when no tab is known yet or the map is current, unless the intent asks for
		// settings after a restart.
		return (mCurrentTab == TabState.TAB_MAP || mCurrentTab == null) && !isOpenedFromSettingsAfterNightModeSwitch();
	}

	private boolean isOpenedFromSettingsAfterNightModeSwitch() {
		return getIntent().getBooleanExtra(EXTRA_KEY_OPEN_SETTINGS_TAB_AFTER_NIGHT_MODE_SWITCH, false);
	}

	private boolean needToSelectSettingsTab() {
		if (mCurrentTab == null) {
			return isOpenedFromSettingsAfterNightModeSwitch();
		}
		return mCurrentTab == TabState.TAB_SETTINGS;
	}

	private boolean isOnTraffilist() {
		return isTraffiListTabSelected() && mTraffiListFragment != null && mTraffiListFragment.isVisible();
	}

	private boolean isTraffiListTabSelected() {
		return mCurrentTab != null && mCurrentTab == TabState.TAB_TRAFFI_LIST;
	}

	private boolean isOnPoiList() {
		return isPoiListTabSelected() && mPoiListFragment != null && mPoiListFragment.isVisible();
	}

	private boolean isPoiListTabSelected() {
		return mCurrentTab != null && mCurrentTab == TabState.TAB_POI_LIST;
	}

	private boolean hasValidLocation() {
		return mCurrentLocation != null;
	}

	private boolean isAdvertSpotVisible() {
		return mAdvertSpotContainer != null && mAdvertSpotContainer.getVisibility() == View.VISIBLE;
	}

	private boolean isReportContainerVisible() {
		return mReportContainer != null && mReportContainer.getVisibility() == View.VISIBLE;
	}

	private void showTraffiCountWithinReportingArea(List<Traffi> enabledTraffis) {
		// Only enabled traffis are counted, and the badge is capped at 99. For example, 120
		// enabled traffis show "99". A count of 0, or an empty or invalid list, sets the badge to
		// INVISIBLE, so it keeps its space in the tab layout.
		if (AppUtils.isValidList(enabledTraffis)) {
			int count = 0;
			for (Traffi enabledTraffi : enabledTraffis) {
				if (TraffiHelper.isTraffiEnabled(enabledTraffi)) {
					count++;
				}
			}
			count = count <= 99 ? count : 99;
			mTraffiCountOnTraffiTabContainer.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			mTraffiCountOnTraffiTab.setText(String.valueOf(count));
		} else {
			mTraffiCountOnTraffiTabContainer.setVisibility(View.INVISIBLE);
			mTraffiCountOnTraffiTab.setText(String.valueOf(0));
		}
	}

	private void runTraffisWithinReportingDistanceTask() {
		// A new task is created for each run, but only when AppUtils.canExecuteAsyncTask accepts
		// the previous one. Its result updates the tab badge.
		if (AppUtils.canExecuteAsyncTask(mTraffisWithinReportingDistanceTask)) {
			mTraffisWithinReportingDistanceTask = new TraffisWithinReportingDistanceUiTask();
			AppUtils.executeParallelTask(mTraffisWithinReportingDistanceTask);
		}
	}

	private void startNavigationToPoi(Poi poi) {
		// A POI without a usable location is ignored. With no fix yet, the chooser gets only the
		// destination. Otherwise it gets a route from the current fix to the POI.
		if (poi.hasValidLocation()) {
			if (mCurrentLocation == null) {
				AppUtils.startActivityChooserForNavigationBasedOnLocation(this, null, poi.getPosition());
			} else {
				AppUtils.startActivityChooserForNavigationBetweenLocations(
						this,
						null,
						new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),
						poi.getPosition());
			}
		}
	}

	private void navigateToDistanceAdvert() {
		// Same two cases as POI navigation, using the advert's lat and lng as the destination.
		LatLng position = new LatLng(mCurrentAdvertSpot.lat, mCurrentAdvertSpot.lng);
		if (mCurrentLocation == null) {
			AppUtils.startActivityChooserForNavigationBasedOnLocation(this, null, position);
		} else {
			AppUtils.startActivityChooserForNavigationBetweenLocations(
					this,
					null,
					new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),
					position);
		}
	}

	private void hideAdvertSpot(ViewChange viewChange) {
		// Removing the pending hider runnable keeps the auto-hide timer from closing a later
		// banner early.
		if (isAdvertSpotVisible()) {
			mAdvertSpotTimerHandler.removeCallbacks(mAdvertSpotHiderRunnable);
			if (viewChange == ViewChange.ANIMATED) {
				closeAdvertBannerAnimated();
			} else {
				mAdvertSpotContainer.setVisibility(View.GONE);
			}
		}
	}

	private void showDistanceDependentAdvertSpotData() {
		if (mCurrentAdvertSpot == null) {
			return;
		}

		// The panel listener is detached while the panel is closed in code. Otherwise
		// onPanelClosed would hide the banner that is being prepared. The listener is reattached
		// once the content is filled in.
		mAdvertSpotSlidingPanel.setOnPanelListener(null);
		closeSlidingPanelContentWithoutAnimation();
		loadAdvertSpotBanner();
		showOrHideAdvertSpotHandleBasedOnAdvertSubMenu();
		setAdvertSpotCallActionBasedOnAdvertPhoneNumber();
		setAdvertSpotWebActionBasedOnAdvertWebsite();
		setAdvertSpotSlidingPanelListener();
	}

	private void closeSlidingPanelContentWithoutAnimation() {
		mAdvertSpotSlidingPanel.setOpen(false, false);
	}

	private void loadAdvertSpotBanner() {
		// Every touch on the advert web view is tracked, and returning false lets the web view
		// still handle the tap.
		mAdvertSpotWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				TrackingManager.getInstance().trackTapOnDistanceAdvert(mCurrentAdvertSpot.title);
				return false;
			}
		});
		// The banner is laid out at 320 by 50. Content is resized to fit only for adverts whose
		// provider is NORMAL.
		AdvertWebView.DisplayableAdvert displayableAdvert = new AdvertWebView.DisplayableAdvert(
				mCurrentAdvertSpot.baseUrl,
				mCurrentAdvertSpot.code,
				new Size(320, 50));
		displayableAdvert.type = AdvertWebView.Type.SPOT;
		displayableAdvert.resizeContent = mCurrentAdvertSpot.getAdvertProvider() == Advert.Provider.NORMAL;
		mAdvertSpotWebView.loadAdvert(displayableAdvert);

		TrackingManager.getInstance().trackDistanceAdvertAppear(mCurrentAdvertSpot.title);
	}

	private void closeAdvertBannerAnimated() {
		// The banner is set to GONE in a posted runnable after the animation ends, with its
		// animation cleared first. Without this order it would reappear in the animation's end
		// state.
		if (mAdvertBannerCloseAnimation == null) {
			mAdvertBannerCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_advert_banner_close);
		}
		mAdvertBannerCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (isActivityAlive()) {
					new Handler().post(new Runnable() {
						public void run() {
							mAdvertSpotContainer.clearAnimation();
							mAdvertSpotContainer.setVisibility(View.GONE);
						}
					});
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		mAdvertSpotContainer.startAnimation(mAdvertBannerCloseAnimation);
	}

	private void showOrHideAdvertSpotHandleBasedOnAdvertSubMenu() {
		// The drag handle is shown only for adverts that have a submenu, which is what the sliding
		// panel reveals.
		if (mCurrentAdvertSpot.isSubmenu) {
			mAdvertSpotSlidingHandle.setVisibility(View.VISIBLE);
		} else {
			mAdvertSpotSlidingHandle.setVisibility(View.GONE);
		}
	}

	private void setAdvertSpotCallActionBasedOnAdvertPhoneNumber() {
		if (TextUtils.isEmpty(mCurrentAdvertSpot.phone)) {
			mAdvertSpotActionCall.setEnabled(false);
			mAdvertSpotActionCallImage.setEnabled(false);
		} else {
			mAdvertSpotActionCall.setEnabled(true);
			mAdvertSpotActionCallImage.setEnabled(true);
		}
	}

	private void setAdvertSpotWebActionBasedOnAdvertWebsite() {
		if (TextUtils.isEmpty(mCurrentAdvertSpot.website)) {
			mAdvertSpotActionWeb.setEnabled(false);
			mAdvertSpotActionWebImage.setEnabled(false);
		} else {
			mAdvertSpotActionWeb.setEnabled(true);
			mAdvertSpotActionWebImage.setEnabled(true);
		}
	}

	private void setAdvertSpotSlidingPanelListener() {
		mAdvertSpotSlidingPanel.setOnPanelListener(mAdvertSpotSlidingPanelListener);
	}

	private void openAdvertBannerAnimated() {
		// The container becomes VISIBLE before the animation starts, so isAdvertSpotVisible
		// reports true from this point on.
		mAdvertSpotContainer.setVisibility(View.VISIBLE);
		if (mAdvertBannerOpenAnimation == null) {
			mAdvertBannerOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_advert_banner_open);
		}
		mAdvertSpotContainer.startAnimation(mAdvertBannerOpenAnimation);
	}

	private void hideAdvertSpotIfNeeded() {
		if (mCurrentAdvertSpot == null) {
			hideAdvertSpot(ViewChange.WITHOUT_ANIMATION);
		}
	}

	private void runDistanceDependentAdvertSpotTask() {
		// Uses the same guard as the traffi count task. Each run is built from mCurrentLocation as
		// it is at that moment.
		if (AppUtils.canExecuteAsyncTask(mDistanceDependentAdvertSpotTask)) {
			mDistanceDependentAdvertSpotTask = new DistanceDependentAdvertSpotUiTask();
			AppUtils.executeParallelTask(mDistanceDependentAdvertSpotTask);
		}
	}

	/**
	 * When the animation ends on a live activity, the overlay is hidden, the countdown handlers
	 * stop, and the optional action is posted to run after this frame.
	 */
	private void showReportOverlayCloseAnimation(final Runnable action) {
		if (mReportOverlayCloseAnimation == null) {
			mReportOverlayCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_report_close);
		}

		mReportOverlayCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isActivityAlive()) {
					hideReportOverlay();
					hideReportResendLimit();
					if (action != null) {
						new Handler().post(action);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		mReportContainer.startAnimation(mReportOverlayCloseAnimation);
	}

	private void openReportOverlay() {
		// The bottom overlay closes first, so the two overlays never show together. Old countdowns
		// are stopped before new ones start, so only one tick chain per button is ever running.
		TrackingManager.getInstance().trackOpenReportPopup();

		closeBottomOverlayAndExecute(null);
		showReportOverlayOpenAnimation();
		hideReportResendLimit();
		showTraffiReportResendLimit();
		showKpmReportResendLimit();
	}

	private void showReportOverlayOpenAnimation() {
		if (mReportOverlayOpenAnimation == null) {
			mReportOverlayOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_report_open);
		}

		// The overlay is made visible before its open animation starts, so the animation plays on
		// a shown view.
		showReportOverlay();

		mReportContainer.startAnimation(mReportOverlayOpenAnimation);
	}

	private void openReportWhenFullScreen() {
		// The floating report button exists only for the map and traffi list tabs. Opening it and
		// closing it both return early on the other tabs.
		if (mCurrentTab != TabState.TAB_MAP && mCurrentTab != TabState.TAB_TRAFFI_LIST) {
			return;
		}

		mReportWhenFullScreen.setVisibility(View.VISIBLE);
		if (mReportWhenFullScreenOpenAnimation == null) {
			mReportWhenFullScreenOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_report_when_full_screen_open);
		}
		mReportWhenFullScreenOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The landscape rectangle is shown only after the floating button has finished
				// appearing. The close animation hides it again as soon as it starts.
				mReportOverlayRectangle.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		mReportWhenFullScreen.startAnimation(mReportWhenFullScreenOpenAnimation);
	}

	private void closeReportWhenFullScreen() {
		if (mCurrentTab != TabState.TAB_MAP && mCurrentTab != TabState.TAB_TRAFFI_LIST) {
			return;
		}

		if (mReportWhenFullScreenCloseAnimation == null) {
			mReportWhenFullScreenCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_report_when_full_screen_close);
		}

		mReportWhenFullScreenCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mReportOverlayRectangle.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isActivityAlive()) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mReportWhenFullScreen.clearAnimation();
							mReportWhenFullScreen.setVisibility(View.GONE);
						}
					});
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		mReportWhenFullScreen.startAnimation(mReportWhenFullScreenCloseAnimation);
	}

	private void showTraffiReportResendLimit() {
		// The traffi resend time is an absolute time in milliseconds kept in preferences. While it
		// is still in the future, the button and icon are disabled and the title shows the
		// remaining time. For example, a resend time 90000 ms from now shows "01:30", and the
		// first tick follows after 1000 ms.
		createTraffiReportCountDownHandler();
		long traffiResendTime = PreferencesManager.getInstance().getTraffiReSendTime();

		if (getDifferenceInMillisFromNowTo(traffiResendTime) > 0) {
			mReportTraffi.setEnabled(false);
			mReportTraffiIcon.setEnabled(false);
			mReportTraffiTitle.setText(getReportResendTimeFormattedFor(1));
			mTraffiReSendLimitHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void createTraffiReportCountDownHandler() {
		// Each tick re-reads preferences and schedules the next one while time remains. Once the
		// time has passed, it stores 0, restores the title and re-enables the button. A message
		// carrying "hide" ends the chain and leaves the button as it is.
		mTraffiReSendLimitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean hideHandler = msg.getData().getInt("hide") != 0;
				if (hideHandler) {
					return;
				}

				if (getDifferenceInMillisFromNowTo(PreferencesManager.getInstance().getTraffiReSendTime()) > 0) {
					mReportTraffiTitle.setText(getReportResendTimeFormattedFor(1));
					mTraffiReSendLimitHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					PreferencesManager.getInstance().saveTraffiReSendTime(0);
					mReportTraffiTitle.setText(R.string.reports_popup_traffi);
					mReportTraffi.setEnabled(true);
					mReportTraffiIcon.setEnabled(true);
				}
			}
		};
	}

	// Report type 2 is a kpm report, anything else a traffi report
	private String getReportResendTimeFormattedFor(int reportType) {
		if (reportType == 2) {
			return getMinutesAndSecondsFormattedFrom(getDifferenceInMillisFromNowTo(PreferencesManager.getInstance().getKpmReSendTime()));
		} else {
			return getMinutesAndSecondsFormattedFrom(getDifferenceInMillisFromNowTo(PreferencesManager.getInstance().getTraffiReSendTime()));
		}
	}

	private long getDifferenceInMillisFromNowTo(long timeMillis) {
		// A stored 0 means there is no limit, so the result is 0. A time already past gives a
		// negative number. For example, a time 5000 ms ago gives -5000, so every "> 0" check
		// treats both as no wait.
		long millis = 0;

		if (timeMillis > 0) {
			Date currentDate = new Date();
			Calendar currentCalendar = GregorianCalendar.getInstance();
			currentCalendar.setTime(currentDate);
			millis = timeMillis - currentCalendar.getTimeInMillis();
		}

		return millis;
	}

	/**
	 * Formats a duration as minutes and seconds. 125000 ms gives 02:05, and an hour or more is
	 * shown in total minutes, so 3725000 ms gives 62:05.
	 */
	private String getMinutesAndSecondsFormattedFrom(long millis) {
		return String.format("%02d:%02d", millis / 60000, (millis / 1000) % 60);
	}

	private void showKpmReportResendLimit() {
		// Same countdown as the traffi button, using the kpm resend time and title.
		createKpmReportCountDownHandler();
		long kpmResendTime = PreferencesManager.getInstance().getKpmReSendTime();

		if (getDifferenceInMillisFromNowTo(kpmResendTime) > 0) {
			mReportKpm.setEnabled(false);
			mReportKpmIcon.setEnabled(false);
			mReportKpmTitle.setText(getReportResendTimeFormattedFor(2));
			mKpmReSendLimitHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void createKpmReportCountDownHandler() {
		// Same tick logic as the traffi handler, but restores the kpm title and button and stores
		// 0 as the kpm resend time.
		mKpmReSendLimitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean hideHandler = msg.getData().getInt("hide") != 0;
				if (hideHandler) {
					return;
				}

				if (getDifferenceInMillisFromNowTo(PreferencesManager.getInstance().getKpmReSendTime()) > 0) {
					mReportKpmTitle.setText(getReportResendTimeFormattedFor(2));
					mKpmReSendLimitHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					PreferencesManager.getInstance().saveKpmReSendTime(0);
					mReportKpmTitle.setText(R.string.reports_popup_kpm);
					mReportKpm.setEnabled(true);
					mReportKpmIcon.setEnabled(true);
				}
			}
		};
	}

	private void showReportOverlay() {
		mReportTraffi.setVisibility(View.VISIBLE);
		mReportKpm.setVisibility(View.VISIBLE);
		mReportContainer.setVisibility(View.VISIBLE);

		// The landscape rectangle is shown only in landscape while the action bar is hidden, that
		// is, in full-screen mode.
		if (isDeviceInLandscapeMode()) {
			if (getSupportActionBar().isShowing()) {
				mReportOverlayRectangle.setVisibility(View.GONE);
			} else {
				mReportOverlayRectangle.setVisibility(View.VISIBLE);
			}
		} else {
			mReportOverlayRectangle.setVisibility(View.GONE);
		}
	}

	private void hideReportOverlay() {
		// The animation is cleared before hiding, so the finished close animation does not keep
		// drawing the container.
		mReportContainer.clearAnimation();
		mReportContainer.setVisibility(View.GONE);
		mReportTraffi.setVisibility(View.GONE);
		mReportKpm.setVisibility(View.GONE);
	}

	private void hideReportResendLimit() {
		// Pending ticks (what 0) are removed first. Then a message with "hide" is queued, which
		// makes the handler return without rescheduling.
		if (mTraffiReSendLimitHandler != null) {
			mTraffiReSendLimitHandler.removeMessages(0);
			mTraffiReSendLimitHandler.sendMessage(getHideReportResendLimitMessage());
		}
		if (mKpmReSendLimitHandler != null) {
			mKpmReSendLimitHandler.removeMessages(0);
			mKpmReSendLimitHandler.sendMessage(getHideReportResendLimitMessage());
		}
	}

	private Message getHideReportResendLimitMessage() {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("hide", 1);
		message.setData(bundle);
		return message;
	}

	private void startReportActivity(int reportType) {
		// The overlay is hidden at once, with no animation, before the report form opens. The form
		// receives the type under the REPORT_TYPE extra.
		hideReportOverlay();
		Intent intent = new Intent(this, ReportActivity.class);
		intent.putExtra("REPORT_TYPE", reportType);
		startActivity(intent);
	}

	private void handleReportAction() {
		if (isReportContainerVisible()) {
			closeReportOverlayAndExecute(null);
		} else {
			openReportOverlay();
		}
	}

	private void closeReportOverlayAndExecute(final Runnable action) {
		// The close animation, and with it the action, runs only if the overlay is visible. A null
		// or dropped action is fine for the callers here, which all pass null. The quick report
		// position is cleared in every case.
		if (isReportContainerVisible()) {
			TrackingManager.getInstance().trackCloseReportPopup();
			showReportOverlayCloseAnimation(action);
		}
		mQuickReportPosition = null;
	}

	private void sendReportToCurrentLocation(int reportType) {
		// With no fix, the user is sent to the report form with a toast if location services are
		// on. If they are off, the dialog to enable them appears instead.
		if (mCurrentLocation == null) {
			if (AppUtils.isLocationServicesEnabled(this)) {
				Toast.makeText(this, getString(R.string.report_quickreport_nolocation), Toast.LENGTH_LONG).show();
				startReportActivity(reportType);
			} else {
				showLocationDisabledDialog();
			}
		} else {
			sendReport(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), reportType);
		}
	}

	private void sendReport(final LatLng position, final int reportType) {
		TrackingManager.getInstance().trackSendReport();

		// The progress dialog is shown before the online check. When offline it is hidden again
		// and a dialog asks what to do. Retry calls this method again with the same position and
		// type. Cancel stores the report locally with id 0 and an empty address.
		showReportProgressDialog();
		if (InternetStatusHelper.isOffLine(this)) {
			hideReportProgressDialog();
			showNoInternetConnectionAlertDialog(new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														sendReport(position, reportType);
														TrackingManager.getInstance().trackSendReportNoInternetRetry();
													}
												},
			                                    new DialogInterface.OnClickListener() {
				                                    @Override
				                                    public void onClick(DialogInterface dialog, int which) {
					                                    saveReportToLocalDb(position, 0, reportType, "");
					                                    TrackingManager.getInstance().trackSendReportNoInternetCancel();
				                                    }
			                                    });
		} else {
			// Online, the address is looked up first, and a null or empty message becomes "". The
			// report is then sent with that address. A send error goes to ErrorHelper, and a local
			// store result goes to handleReportStoredLocally.
			ReportManager.getInstance().getAddressLine(position, new ReportManager.ReportMessageCallback(this) {
				@Override
				public void onMessage(String message) {
					String address = TextUtils.isEmpty(message) ? "" : message;
					ReportManager.getInstance().sendReport(position, reportType, address, new ReportManager.ReportResultCallback(MainActivity.this) {
						@Override
						public void onSent(int reportId, AbstractLoggerException exception) {
							if (exception != null) {
								ErrorHelper.makeError(MainActivity.this, exception);
							}
						}

						@Override
						public void onStoredLocally(Traffi traffi, Exception exception) {
							handleReportStoredLocally(traffi, exception);
						}
					});
				}
			});
		}
	}

	private void saveReportToLocalDb(LatLng position, int reportId, int reportType, String address) {
		// Only the local-store callback is handled here. The sent callback is left empty because
		// this path stores the report without sending it.
		ReportManager.getInstance().saveReportToLocalDb(position, reportId, reportType, address, -1,
		                                                new ReportManager.ReportResultCallback(this) {
			                                                @Override
			                                                public void onStoredLocally(Traffi traffi, Exception exception) {
				                                                handleReportStoredLocally(traffi, exception);
			                                                }

			                                                @Override
			                                                public void onSent(int reportId, AbstractLoggerException exception) {
			                                                }
		                                                });
	}

	private void handleReportStoredLocally(Traffi traffi, Exception exception) {
		// The progress dialog is hidden in every outcome. The thank-you toast and
		// Config.hasNewReport are set only when a traffi came back with no exception.
		hideReportProgressDialog();
		if (traffi != null && exception == null) {
			Toast.makeText(MainActivity.this, getText(R.string.report_thankyou), Toast.LENGTH_LONG).show();
			Config.hasNewReport = true;
		}
	}

	private boolean isBottomOverlayVisible() {
		return mBottomOverlayContainer != null && mBottomOverlayContainer.getVisibility() == View.VISIBLE;
	}

	private void openBottomOverlay() {
		// Opening an overlay that is already visible would replay its open animation, so nothing
		// happens in that case.
		if (!isBottomOverlayVisible()) {
			showBottomOverlayOpenAnimation();
		}
	}

	private void showBottomOverlayOpenAnimation() {
		if (mBottomOverlayOpenAnimation == null) {
			mBottomOverlayOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_bottom_overlay_open);
		}

		mBottomOverlayContainer.setVisibility(View.VISIBLE);

		mBottomOverlayContainer.startAnimation(mBottomOverlayOpenAnimation);
	}

	private void closeBottomOverlayAndExecute(final Runnable action) {
		// The action runs only after a visible overlay finishes closing. mTraffiToDelete is
		// cleared in every case, so the delete button cannot act on an old selection.
		if (isBottomOverlayVisible()) {
			showBottomOverlayCloseAnimation(action);
		}
		mTraffiToDelete = null;
	}

	private void showBottomOverlayCloseAnimation(final Runnable action) {
		if (mBottomOverlayCloseAnimation == null) {
			mBottomOverlayCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_bottom_overlay_close);
		}

		mBottomOverlayCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The isActivityAlive check stops the end callback from touching views or posting
				// the action after the activity has finished.
				if (isActivityAlive()) {
					mBottomOverlayContainer.clearAnimation();
					mBottomOverlayContainer.setVisibility(View.GONE);
					if (action != null) {
						new Handler().post(action);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		mBottomOverlayContainer.startAnimation(mBottomOverlayCloseAnimation);
	}

	private void connectLocationClient() {
		// Creates the Google API client used for location requests
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}

		// connect() is called only when the client is neither connected nor connecting. The result
		// arrives in onConnected or onConnectionFailed.
		if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	private void disconnectLocationClient() {
		if (mGoogleApiClient != null && (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected())) {
			try {
				// An IllegalStateException from disconnect is only logged, so onStop always
				// reaches super.onStop().
				mGoogleApiClient.disconnect();
			} catch (IllegalStateException e) {
				Logger.error(e.getMessage());
			}
		}
	}

	private void stopListeningForLocationUpdates() {
		// The three listeners are removed one by one, each only if present. locationManager is
		// then set to null, and a second call returns early at the first check.
		if (TraffiAlarmService.locationManager == null) {
			return;
		}

		if (TraffiAlarmService.lowLocListener != null) {
			TraffiAlarmService.locationManager.removeUpdates(TraffiAlarmService.lowLocListener);
		}
		if (TraffiAlarmService.highLocListener != null) {
			TraffiAlarmService.locationManager.removeUpdates(TraffiAlarmService.highLocListener);
		}
		if (TraffiAlarmService.passiveLocListener != null) {
			TraffiAlarmService.locationManager.removeUpdates(TraffiAlarmService.passiveLocListener);
		}

		TraffiAlarmService.locationManager = null;
	}

	private void updateLocationsForManagers() {
		// The managers get every fix, whichever tab is showing. This is the location their lists
		// and distance tasks work from.
		PoiManager.getInstance().updateLocation(mCurrentLocation);
		TraffiManager.getInstance().updateLocation(mCurrentLocation);
	}

	private void updateLocationsOnFragments() {
		// Only the visible fragment gets the fix. A fragment that is not in the foreground
		// receives the last location when it is next created, as showMap does.
		if (isOnMap()) {
			showLocationUpdateOnMap(mCurrentLocation);
		} else if (isOnTraffilist()) {
			mTraffiListFragment.updateCurrentLocation(mCurrentLocation);
		} else if (isOnPoiList()) {
			mPoiListFragment.updateCurrentLocation(mCurrentLocation);
		}
	}

	private void showLocationUpdateOnMap(Location location) {
		mMapFragment.updateCurrentLocation(location, true);
		if (isGpsEnabled() && isLocationPermissionGranted()) {
			// The speed text is refreshed with each fix, but only with GPS on and permission
			// granted.
			showSpeedOnActionBar(getCurrentSpeed());
		}
	}

	private int getCurrentSpeed() {
		int speed = 0;
		if (hasValidLocation()) {
			// The speed from Location is in metres per second, and 3.6 converts it to km/h,
			// truncated. For example, 13.9 m/s becomes 50.04 and shows as 50.
			speed = (int) (mCurrentLocation.getSpeed() * 3.6);
		}
		return speed;
	}

	private void showShareDialog() {
		// The dialog is built once and reused. Both share options dismiss it after acting.
		if (mNewShareDialog == null) {
			createShareDialog();
		}
		mNewShareDialog.show();
	}

	private void createShareDialog() {
		mNewShareDialog = new ShareDialog(this);
		mNewShareDialog.setShareOptionSelectionListener(new ShareDialog.ShareOptionSelectionListener() {
			@Override
			public void onFacebookShareOptionSelected() {
				startFacebookPublishFeedTask();
				mNewShareDialog.dismiss();
			}

			@Override
			public void onOtherShareOptionSelected() {
				shareOnOther();
				mNewShareDialog.dismiss();
			}
		});
	}

	private void shareOnOther() {
		TrackingManager.getInstance().trackShareViaEmail();

		// Plain-text share through the system chooser, using subject and body from string
		// resources.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
	}

	private void openFullScreen() {
		// Shown in landscape. Its close animation ends by bringing back the action bar and tabs
		// that full-screen mode may have hidden.
		mFullScreen.setVisibility(View.VISIBLE);
		if (mFullScreenOpenAnimation == null) {
			mFullScreenOpenAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_full_screen_open);
		}
		mFullScreen.startAnimation(mFullScreenOpenAnimation);
	}

	private void closeFullScreen() {
		if (mFullScreenCloseAnimation == null) {
			mFullScreenCloseAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_full_screen_close);
		}
		mFullScreenCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (isActivityAlive()) {
					// The cleanup is posted rather than run inside the animation callback, so the
					// view is hidden after the final animation frame is drawn.
					new Handler().post(new Runnable() {
						public void run() {
							mFullScreen.clearAnimation();
							mFullScreen.setVisibility(View.GONE);
							showActionBar();
							showTabs();
						}
					});
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		mFullScreen.startAnimation(mFullScreenCloseAnimation);
	}

	private void showOrHideLandscapeDependentControls() {
		// In portrait the floating report button is closed only if it is visible. This avoids
		// playing a close animation on a hidden view.
		if (isDeviceInLandscapeMode()) {
			openFullScreen();
		} else {
			closeFullScreen();
			if (mReportWhenFullScreen.getVisibility() == View.VISIBLE) {
				closeReportWhenFullScreen();
			}
		}
	}

	private void startDashBoardActivity() {
		startActivity(new Intent(this, DashboardActivity.class));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void restartActivity() {
		// On Honeycomb and later, the extra is set on the current intent, which recreate() hands
		// to the new instance, so it reopens on the settings tab. Older devices finish this
		// instance and start a fresh one, with the extra and no animation.
		if (AppUtils.isMinimumHoneyComb()) {
			getIntent().putExtra(EXTRA_KEY_OPEN_SETTINGS_TAB_AFTER_NIGHT_MODE_SWITCH, true);
			recreate();
		} else {
			restartMainActivityWithSelectingSettingsTab();
		}
	}

	private void restartMainActivityWithSelectingSettingsTab() {
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(EXTRA_KEY_OPEN_SETTINGS_TAB_AFTER_NIGHT_MODE_SWITCH, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private void showMap(MainMapFragment.MapUnderTab mapUnderTab) {
		// A new map fragment is created for each showing. It is seeded with the last camera
		// position, the tab it belongs to and the current fix.
		mMapFragment = new MainMapFragment();
		mMapFragment.setUserInteractedWithMapPosition(mUserInteractedPosition, mUserInteractedZoomLevel);
		mMapFragment.setCurrentlyUnderTab(mapUnderTab);
		mMapFragment.setCurrentLocation(mCurrentLocation);
		showFragment(mMapFragment);
	}

	private void showFragment(Fragment fragment, int enterAnimationRes, int exitAnimationRes) {
		// commitAllowingStateLoss lets the replace go through even after the activity's state is
		// saved, for example when a tab is selected from onResume. The transaction may then be
		// lost if the state is restored.
		getSupportFragmentManager().beginTransaction()
		                           .setCustomAnimations(enterAnimationRes, exitAnimationRes)
		                           .replace(R.id.main_content_fragment_container, fragment)
		                           .commitAllowingStateLoss();
	}

	private void showFragment(Fragment fragment) {
		showFragment(fragment, R.anim.animation_nothing, R.anim.animation_nothing);
	}

	private void showTraffiList() {
		mTraffiListFragment = new TraffiListFragment();

		showFragment(mTraffiListFragment, R.anim.animation_fade_in_fragment, R.anim.animation_fade_out_fragment);
	}

	private void showPoiList() {
		mPoiListFragment = new PoiListFragment();

		showFragment(mPoiListFragment, R.anim.animation_fade_in_fragment, R.anim.animation_fade_out_fragment);
	}

	private void showSettings() {
		mSettingsFragment = new SettingsFragment();

		showFragment(mSettingsFragment, R.anim.animation_fade_in_fragment, R.anim.animation_fade_out_fragment);
	}

	private void startFacebookPublishFeedTask() {
		// The post dialog opens only if a user comes back and the activity is still alive when the
		// task finishes.
		GetFacebookUserTask facebookUserTask = new GetFacebookUserTask(this) {
			@Override
			protected void onPostExecute(GraphUser user) {
				if (user != null && isActivityAlive()) {
					showFacebookPostDialog();
				}
			}
		};
		if (AppUtils.canExecuteAsyncTask(facebookUserTask)) {
			AppUtils.executeParallelTask(facebookUserTask);
		}
	}

	private void showFacebookPostDialog() {
		FacebookHelper.publishFeedDialog(this, FacebookPost.createDefault());
	}

	private void showLocationPermissionRationaleDialog(final boolean goToSettings) {
		// The flag is set before the dialog is built, so a never-ask-again callback that arrives
		// while it is open returns early. The positive button either opens the app's system
		// settings or asks for permission again, depending on goToSettings.
		mNeverAskAgainHandled = true;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.location_services_disabled_dialog_title);
		alertDialogBuilder.setMessage(R.string.location_services_disabled_dialog_message)
		                  .setCancelable(false)
		                  .setPositiveButton(R.string.location_services_disabled_dialog_positive, new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  if (goToSettings) {
					                  openSystemSettingsForApplication();
				                  } else {
					                  requestLocationPermission();
				                  }
			                  }
		                  });
		alertDialogBuilder.setNegativeButton(R.string.location_services_disabled_dialog_negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		if (isActivityAlive()) {
			alert.show();
		}
	}

	private void showLocationDisabledDialog() {
		// Both buttons save the once-per-session flag, so onResume does not reopen the dialog
		// after the user returns from settings.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.location_services_disabled_dialog_title);
		alertDialogBuilder.setMessage(R.string.location_services_disabled_dialog_message)
		                  .setCancelable(false)
		                  .setPositiveButton(R.string.location_services_disabled_dialog_positive, new DialogInterface.OnClickListener() {
			                  public void onClick(DialogInterface dialog, int which) {
				                  AppUtils.openSystemLocationServicesSettings(MainActivity.this);
				                  PreferencesManager.getInstance().saveLocationServicesDialogShownForCurrentSession(true);
			                  }
		                  });
		alertDialogBuilder.setNegativeButton(R.string.location_services_disabled_dialog_negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PreferencesManager.getInstance().saveLocationServicesDialogShownForCurrentSession(true);
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		if (isActivityAlive()) {
			alert.show();
		}
	}

	private void showNavigateToDistanceAdvertDialog() {
		// A null advert means there is nothing to navigate to, so no dialog is built.
		if (mCurrentAdvertSpot == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.navigation_text)
		       .setCancelable(false)
		       .setPositiveButton(R.string.navigation_go, new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
				       TrackingManager.getInstance().trackNavigateDistanceAdvert(mCurrentAdvertSpot.title);
				       navigateToDistanceAdvert();
			       }
		       });
		builder.setNegativeButton(R.string.navigation_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TrackingManager.getInstance().trackNavigateDistanceAdvertCancel(mCurrentAdvertSpot.title);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (isActivityAlive()) {
			dialog.show();
		}
	}


	private void showCloseAlertDialog() {
		// This is the last step of the back-key chain. Confirming finishes the activity, and
		// because no night-mode switch is set, onDestroy then stops the services.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.close_dialog_title)
		       .setCancelable(true)
		       .setPositiveButton(R.string.close_dialog_yes, new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
				       dialog.dismiss();
				       finish();
			       }
		       });
		builder.setNegativeButton(R.string.close_dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (isActivityAlive()) {
			dialog.show();
		}
	}

	private void showNavigateToPoiDialog(final Poi poi) {
		// Shared by the map and the POI list. A null POI shows nothing, and navigation itself also
		// needs the POI's location to be valid.
		if (poi == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.navigation_text)
		       .setCancelable(false)
		       .setPositiveButton(R.string.navigation_go, new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
				       dialog.dismiss();
				       TrackingManager.getInstance().trackNavigatePoi(poi.poiName);
				       startNavigationToPoi(poi);
			       }
		       });
		builder.setNegativeButton(R.string.navigation_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TrackingManager.getInstance().trackNavigatePoiCancel();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		if (isActivityAlive()) {
			dialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow and the title tap share handleHomeButtonSelection. The map-mode item
		// without permission resets mNeverAskAgainHandled, so a never-ask-again result can show
		// the settings dialog again.
		if (item.getItemId() == android.R.id.home) {
			handleHomeButtonSelection();
			return true;
		} else if (item.getItemId() == R.id.main_map_map_mode &&
				!isLocationPermissionGranted()) {

			mNeverAskAgainHandled = false;
			checkLocationPermission();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Request code 1 is the location permission request
	@Override
	public void onPermissionAlreadyGranted(String permission, int resultCode) {
		// Location permission that is already granted, or newly granted, connects the location
		// client and starts the services. TraffiAlarmService can only start from here once the
		// permission exists.
		if (1 == resultCode) {
			connectLocationClient();
			startServices();
		} else {
			super.onPermissionAlreadyGranted(permission, resultCode);
		}
	}

	@Override
	public void onPermissionAlreadyDenied(String permission, int resultCode) {
		// Permission that is already denied is requested again. The answer comes back through the
		// granted, denied or rationale callbacks.
		if (1 == resultCode) {
			requestLocationPermission();
		} else {
			super.onPermissionAlreadyDenied(permission, resultCode);
		}
	}

	@Override
	public void onPermissionGranted(String permission, int resultCode) {
		if (1 == resultCode) {
			connectLocationClient();
			startServices();
		} else {
			super.onPermissionGranted(permission, resultCode);
		}
	}

	@Override
	public void onPermissionDenied(String permission, int resultCode) {
		super.onPermissionDenied(permission, resultCode);
	}

	@Override
	public void onPermissionDeniedWithNeverAskAgain(String permission, int resultCode) {
		super.onPermissionDeniedWithNeverAskAgain(permission, resultCode);

		// Skipped when a rationale dialog was already shown in this round, so the user sees only
		// one dialog.
		if (mNeverAskAgainHandled) {
			return;
		}

		showLocationPermissionRationaleDialog(true);
	}

	@Override
	public void onPermissionShowRationale(String permission, int resultCode) {
		// Offers the rationale with a re-request button rather than a settings link, because the
		// system can still show the request dialog.
		if (1 == resultCode) {
			showLocationPermissionRationaleDialog(false);
		} else {
			super.onPermissionShowRationale(permission, resultCode);
		}
	}

	@Override
	public boolean isHostActivityAlive() {
		return isActivityAlive();
	}

	@Override
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	// region Private methods

	private void handleHomeButtonSelection() {
		// On the map with GPS on, the speed title leads to the dashboard. Inside the POI tab, both
		// a map opened from the list and a subcategory go back through onBackPressed. Otherwise
		// nothing happens.
		if (isOnMap() && isGpsEnabled()) {
			startDashBoardActivity();
		} else if (isPoiListTabSelected() && isMapFragmentInForeground()) {
			onBackPressed();
		} else if (isOnPoiList() && !mPoiListFragment.isCurrentlyOnTopCategory()) {
			onBackPressed();
		}
	}

	// endregion

	// region IMainMapEventListener implementation

	@Override
	public void onMapTapOn(LatLng position) {
		// A plain map tap dismisses both overlays, which also clears any pending quick report and
		// delete selection.
		closeReportOverlayAndExecute(null);
		closeBottomOverlayAndExecute(null);
	}

	@Override
	public void onMapLongClickOn(LatLng position) {
		// The pressed point is stored before the overlay opens, so the report buttons send to it
		// directly.
		if (position != null) {
			mQuickReportPosition = position;
			openReportOverlay();
		}
	}

	@Override
	public void onReportFromMap() {
		handleReportAction();
	}

	@Override
	public void onNavigateToPoiFromMap(Poi poi) {
		showNavigateToPoiDialog(poi);
	}

	@Override
	public void onNavigateToAdvertFromMap(Advert advert) {
		showNavigateToDistanceAdvertDialog();
	}

	@Override
	public void onUserInteractedWithMapPosition(LatLng latLng, float zoomLevel) {
		// Kept here, so that the next MainMapFragment created by showMap starts at this view.
		mUserInteractedPosition = latLng;
		mUserInteractedZoomLevel = zoomLevel;
	}

	@Override
	public void onClearUserInteractedWithMapPosition() {
		mUserInteractedPosition = null;
		mUserInteractedZoomLevel = 0;
	}

	@Override
	public void onTraffiMarkerClicked(Traffi traffi) {
		// A deletable traffi opens the bottom overlay and is stored as the delete target. A null
		// or undeletable traffi closes the overlay, which also clears the target.
		if (traffi == null) {
			closeBottomOverlayAndExecute(null);
		} else if (traffi.isDeletable()) {
			openBottomOverlay();
			mTraffiToDelete = traffi;
		} else {
			closeBottomOverlayAndExecute(null);
		}
	}

	@Override
	public void onTraffiInfoWindowClicked(Traffi traffi) {
		closeBottomOverlayAndExecute(null);
	}

	@Override
	public void onMapModeSelected(MapMode mapMode) {
		closeBottomOverlayAndExecute(null);
	}

	// endregion

	// region ITraffiListEventInterface implementation

	@Override
	public void onReportFromTraffiList() {
		handleReportAction();
	}

	@Override
	public void onSendReportEmail() {
		TrackingManager.getInstance().trackSendReportViaEmail();

		// Without a fix nothing is sent, because the mail body is formatted with the current
		// latitude and longitude.
		if (mCurrentLocation != null) {
			String body = String.format(
					getResources().getString(R.string.mail_traffi_body),
					mCurrentLocation.getLatitude(),
					mCurrentLocation.getLongitude());

			sendEmail(
					getString(R.string.mail_traffi_address),
					getString(R.string.mail_traffi_subject),
					body);
		}
	}

	@Override
	public void onShowTraffiOnMap(Traffi traffi) {
		// The map tab is opened with the traffi to show and a zoom of 15 saved for the
		// SHOW_SELECTED_TRAFFI map mode.
		TraffiManager.getInstance().setTraffiToShowOnMap(traffi);
		PreferencesManager.getInstance().saveLastZoomLevelByMapMode(MapMode.SHOW_SELECTED_TRAFFI, 15.0f);
		selectMapTab();
	}

	// endregion

	// region IPoiListEventListener implementation

	@Override
	public void onSendBusinessOpportunityEmailUnderPoiList() {
		TrackingManager.getInstance().trackSendPoiBusinessOppurtinityViaEmail();

		sendEmail(
				getString(R.string.mail_poi_address),
				getString(R.string.mail_poi_subject),
				getString(R.string.mail_poi_body));
	}

	@Override
	public void onShareUnderPoiList() {
		showShareDialog();
	}

	@Override
	public void onNavigateToPoiFromPoiList(Poi poi) {
		showNavigateToPoiDialog(poi);
	}

	@Override
	public void onUpdateScreenTitleFromPoiList(String categoryName, boolean hasUpNavigation) {
		// An empty category name falls back to the POI tab title. The up arrow and the tappable
		// title follow hasUpNavigation.
		if (TextUtils.isEmpty(categoryName)) {
			mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(getString(R.string.tab_poi)));
		} else {
			mActionbarTitle.setText(ActionbarTextHelper.getActionbarTitleFormatted(categoryName));
		}

		mActionbarCustomView.setEnabled(hasUpNavigation);
		getSupportActionBar().setDisplayHomeAsUpEnabled(hasUpNavigation);
	}

	@Override
	public void onShowPoiOnMapUnderPoiList(Poi poi) {
		TrackingManager.getInstance().trackShowPoiOnMap(poi.poiName);

		// The map replaces the list while mCurrentTab stays TAB_POI_LIST. onBackPressed and the
		// home button use that combination to return to the list.
		PoiManager.getInstance().setSelectedPoiToShowOnMap(poi);
		showMap(MainMapFragment.MapUnderTab.POI);
	}

	@Override
	public void onCallPoiFromPoiList(Poi poi) {
		// Calls only for a non-null POI with a non-empty phone number.
		if (poi != null && !TextUtils.isEmpty(poi.phone)) {
			TrackingManager.getInstance().trackCallPoi(poi.poiName);

			startDialerWithPhoneNumber(poi.phone);
		}
	}

	@Override
	public void onOpenPoiWebPageFromPoiList(Poi poi) {
		// Opens the web page only for a non-null POI with a non-empty website.
		if (poi != null && !TextUtils.isEmpty(poi.website)) {
			TrackingManager.getInstance().trackOpenPoiWeb(poi.poiName);

			AppUtils.openWebSite(this, poi.website);
		}
	}

	// endregion

	// region ISettingsEventListener implementation

	@Override
	public void onSendFeedbackEmail() {
		TrackingManager.getInstance().trackSendFeedbackViaEmail();

		sendEmail(
				getString(R.string.mail_settings_address),
				getString(R.string.mail_settings_subject),
				getString(R.string.mail_settings_body));
	}

	@Override
	public void onShareUnderSettings() {
		showShareDialog();
	}

	@Override
	public void onNightModeSelectedFromSettings(boolean inNightMode) {
		// The state is set before the restart, so onDestroy of this instance keeps the services
		// and notification running for the new one. A language change restarts without it, so its
		// destroy stops them.
		mCurrentScreenSwitchState = ScreenSwitchState.AFTER_NIGHT_MODE_SWITCH;
		restartActivity();
	}

	@Override
	public void onLanguageSelectedFromSettings() {
		restartActivity();
	}

	// endregion

	// region INewReportEventListener implementation

	@Override
	public void onNewReport() {
		// A new report can change how many traffis are within reporting distance, so the tab badge
		// is recounted.
		runTraffisWithinReportingDistanceTask();
	}

    // endregion

	// region GoogleApiClient.ConnectionCallbacks implementation

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if (isLocationPermissionGranted()) {
			// The last known location may be null, for example with no earlier fix. Updates are
			// then requested at high accuracy every 1000 ms, and each one arrives in
			// onLocationChanged.
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

			LocationRequest locationRequest = LocationRequest.create()
															 .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
															 .setInterval(1000)
															 .setFastestInterval(1000);
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Do nothing
	}

	// endregion

	// region GoogleApiClient.OnConnectionFailedListener implementation

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Any connection failure is shown to the user as the GPS-disabled alert from BaseActivity.
		showGpsDisabledAlertToUser();
	}

	// endregion

	// region LocationListener implementation

	@Override
	public void onLocationChanged(Location currentLocation) {
		// The null check means the notification request starts only on the first fix after
		// Config.currentLocation was last empty. Every later fix just overwrites the stored
		// location.
		if (Config.currentLocation == null) {
			Config.currentLocation = currentLocation;
			NotificationManager.getInstance().startNotificationRequest();
		}
		Config.currentLocation = currentLocation;

		mCurrentLocation = currentLocation;
		// The managers are updated before the fragments, so lists that read from the managers see
		// the new position. The advert task runs only while online.
		updateLocationsForManagers();
		updateLocationsOnFragments();
		runTraffisWithinReportingDistanceTask();
		if (InternetStatusHelper.isOnline(this)) {
			runDistanceDependentAdvertSpotTask();
		}
	}

	// endregion

	// region Inner types

	private class TraffisWithinReportingDistanceUiTask extends TraffisWithinReportingDistanceTask {
		@Override
		protected void onPostExecute(ArrayList<Traffi> enabledTraffis) {
			super.onPostExecute(enabledTraffis);

			if (!AppUtils.isScreenInForeground(MainActivity.this, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY)) {
				return;
			}

			showTraffiCountWithinReportingArea(enabledTraffis);
		}
	}

	/**
	 * Tells onDestroy whether the instance is being replaced because of a night-mode switch.
	 */
	public enum ScreenSwitchState {
		NO_SWITCH,
		AFTER_NIGHT_MODE_SWITCH
	}

	/**
	 * The task is built with mCurrentLocation as it is at construction, and it passes its result
	 * to showAdvertSpot.
	 */
	private class DistanceDependentAdvertSpotUiTask extends DistanceDependentAdvertSpotTask {
		public DistanceDependentAdvertSpotUiTask() {
			super(mCurrentLocation);
		}

		@Override
		protected void onPostExecute(Advert result) {
			super.onPostExecute(result);
			showAdvertSpot(result);
		}
	}

	/**
	 * Zone adverts from AdvertMaker (Config.advertInterface) take the same banner as the distance
	 * adverts.
	 */
	@Override
	public void receiveAdvert(Advert advert) {
		showAdvertSpot(advert);
	}

	private void showAdvertSpot(Advert result) {
		// A new advert is taken only while the activity is in the foreground, on the map, and no
		// banner is visible. A null result still overwrites mCurrentAdvertSpot but shows nothing.
		// The hide delay is appearTimeInSec times 1000L in long arithmetic, so 8 seconds gives
		// 8000 ms. Before the banner opens, the sound plays and its content is filled in.
		if (AppUtils.isScreenInForeground(MainActivity.this, null, AppUtils.ScreenForegroundPriority.AT_LEAST_ACTIVITY) &&
				isOnMap() && !isAdvertSpotVisible()) {
			mCurrentAdvertSpot = result;
			if (mCurrentAdvertSpot != null) {
				SoundManager.getInstance().playAdvertSound();
				showDistanceDependentAdvertSpotData();
				openAdvertBannerAnimated();
				mAdvertSpotTimerHandler.postDelayed(mAdvertSpotHiderRunnable, (result.appearTimeInSec * 1000L));
				AdvertManager.getInstance().saveLastTimeAdvertShown(result);
			}
		}
	}

	// endregion
}
