/*
 * Full-screen speed readout fed by fused location updates. onStart builds the Google API client
 * once and connects it, and onConnected asks for high-accuracy fixes every second. Each fix hides
 * the progress bar and shows the speed in whole km/h, and onStop disconnects the client. The unit
 * label sits to the right of the number, or below it in portrait once the speed reaches three
 * digits. A click anywhere on the content closes the activity, and in night mode a night theme and
 * an extra layer are applied.
 */
package com.ralrilio.userinterface.map;

import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralrilio.R;
import com.ralrilio.userinterface.BaseActivity;
import com.ralrilio.userinterface.util.FontManager;
import com.ralrilio.util.Logger;

public class DashboardActivity extends BaseActivity implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

  private RelativeLayout mContentLayout;

  private TextView mSpeed;

  private TextView mKphRight;
  private TextView mKphBottom;

  private ProgressBar mProgress;

  private RelativeLayout mNightLayout;

  private GoogleApiClient mGoogleApiClient;
  private Location mCurrentLocation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setTheme runs before setContentView so the night theme applies to the views as they are
    // inflated.
    if (isInNightMode()) {
      setTheme(R.style.Theme_Traffi_NightModeNoActionBar);
    }

    // Views must be looked up before the fonts, visibility and listeners that use them are
    // applied.
    setLayout();
    initViews();
    applyTypeFaceOnViews();
    setNightModeVisibility();
    setLayoutListeners();
  }

  private void setLayout() {
    setContentView(R.layout.activity_dashboard);
  }

  private void initViews() {
    mContentLayout = (RelativeLayout) findViewById(R.id.activity_dashboard_content);

    mSpeed = (TextView) findViewById(R.id.activity_dashboard_speed);

    mKphRight = (TextView) findViewById(R.id.activity_dashboard_kph_right);
    mKphBottom = (TextView) findViewById(R.id.activity_dashboard_kph_bottom);

    mNightLayout = (RelativeLayout) findViewById(R.id.activity_dashboard_nightmode_layout);

    mProgress = (ProgressBar) findViewById(R.id.dashboard_progress);

    // Starts at a speed of zero, which places the unit label on the right.
    updateKphVisibility(/*speed*/0);
  }

  private void applyTypeFaceOnViews() {
    mSpeed.setTypeface(FontManager.getInstance().getRobotoBold());

    mKphRight.setTypeface(FontManager.getInstance().getRobotoRegular());
    mKphBottom.setTypeface(FontManager.getInstance().getRobotoRegular());
  }

  private void setNightModeVisibility() {
    if (isInNightMode()) {
      mNightLayout.setVisibility(View.VISIBLE);
    } else {
      mNightLayout.setVisibility(View.GONE);
    }
  }

  private void setLayoutListeners() {
    setFinishActivityOnContentClickListener();
  }

  private void setFinishActivityOnContentClickListener() {
    mContentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Re-applies the label placement with the last known speed, because orientation decides where
   * the unit label goes.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    showCurrentSpeed();
  }

  @Override
  protected void onResume() {
    super.onResume();

    isGpsEnabled();
    if (!isGpsEnabled()) {
      showGpsDisabledAlertToUser();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The client is built once and reused across stop and start; connect is skipped while it is
    // already connected or connecting.
    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder(this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
    }
    if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
      mGoogleApiClient.connect();
    }
  }

  @Override
  protected void onStop() {
    tryDisconnectLocationClient();

    super.onStop();
  }

  /**
   * Location speed is in meters per second; it is multiplied by 3.6 and truncated, e.g. 27.9 m/s
   * gives 100.44, shown as 100. With no fix yet, 0 is shown.
   */
  private void showCurrentSpeed() {
    int speedInKilometersInHour = 0;

    if (mCurrentLocation != null) {
      double speedInMetersPerSecond = mCurrentLocation.getSpeed();

      speedInKilometersInHour = (int) (speedInMetersPerSecond * 3.6);
    }

    mSpeed.setText(String.valueOf(speedInKilometersInHour));

    updateKphVisibility(speedInKilometersInHour);
  }

  /**
   * Landscape always puts the unit on the right. Portrait moves it below the number from 100 km/h
   * up, where the reading is three digits wide.
   */
  private void updateKphVisibility(int speedInKilometersInHour) {
    if (isDeviceInLandscapeMode()) {
      showKphOnRight();
    } else {
      if (speedInKilometersInHour >= 100) {
        showKphUnderneath();
      } else {
        showKphOnRight();
      }
    }
  }

  private void showKphOnRight() {
    mKphRight.setVisibility(View.VISIBLE);
    mKphBottom.setVisibility(View.GONE);
  }

  private void showKphUnderneath() {
    mKphRight.setVisibility(View.GONE);
    mKphBottom.setVisibility(View.VISIBLE);
  }

  /**
   * Disconnects only a client that is connecting or connected; an IllegalStateException from
   * disconnect is logged and does not stop onStop.
   */
  private void tryDisconnectLocationClient() {
    if (mGoogleApiClient != null) {
      if (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected()) {
        try {
          mGoogleApiClient.disconnect();
        } catch (IllegalStateException ex) {
          Logger.error(ex.getMessage());
        }
      }
    }
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    // The interval and fastest interval are both 1000 ms, so fixes arrive about once per second,
    // and this activity receives them.
    LocationRequest mLocationRequest = LocationRequest.create();

    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    mLocationRequest.setInterval(1000); // Update location every second
    mLocationRequest.setFastestInterval(1000);

    LocationServices.FusedLocationApi.requestLocationUpdates(
        mGoogleApiClient,
        mLocationRequest,
        this);
  }

  /**
   * The progress bar shows while the connection is suspended; the next location fix hides it
   * again.
   */
  @Override
  public void onConnectionSuspended(int i) {
    mProgress.setVisibility(View.VISIBLE);
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // Shows progress and the GPS alert, since no location updates will arrive after a failed
    // connection.
    mProgress.setVisibility(View.VISIBLE);

    showGpsDisabledAlertToUser();
  }

  @Override
  public void onLocationChanged(Location location) {
    mProgress.setVisibility(View.GONE);

    mCurrentLocation = location;
    showCurrentSpeed();
  }

}
