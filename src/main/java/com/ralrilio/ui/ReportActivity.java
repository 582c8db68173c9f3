/*
 * Android map screen for sending a location report of a given type with a short description.
 * onCreate places the report marker at the last known location or the map centre and stores the
 * rounded coordinates in the shared Config.reportLat/reportLng fields. It also reverse-geocodes
 * that point on a worker thread to prefill the description. Sending shows a progress dialog,
 * checks connectivity and runs a SendReportTask, then saveReportToLocalDb stores the report and
 * starts a task that fetches a wait interval, saved as the resend time before the screen closes.
 * mSendEnabled blocks repeat sends, and mTouchLocked limits how often geocoding starts.
 */
package com.ralrilio.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bc.LocalDbConnector;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.bl.GetReportSendTimeTask;
import com.ralrilio.bl.SendReportTask;
import com.ralrilio.bo.Cache;
import com.ralrilio.bo.ReportItemizedOverlay;
import com.ralrilio.bo.ReportResponse;
import com.ralrilio.bo.ReportSended;
import com.ralrilio.bo.Traffi;
import com.ralrilio.util.ErrorHelper;
import com.ralrilio.util.InternetStatusHelper;
import com.ralrilio.util.MarkerSizer;
import com.ralrilio.util.Md5Helper;
import com.ralrilio.util.TraffiLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ReportActivity extends MapActivity {
	
	/**
	 * Last address text written into the description, kept so a later address can tell whether the
	 * user has changed it since.
	 */
	private String mPreviousText; 
	/**
	 * Set when the user taps the description field and cleared whenever an address is written into
	 * it.
	 */
	private boolean mUserEnteredMessage;
	
	MapView mMapView;
	Drawable mMarker;
	String mType;
	EditText mMessageEditText;
	public GoogleAnalyticsTracker tracker;
	/**
	 * False from the moment a send starts until saveReportToLocalDb finishes, so taps on the send
	 * button in between are ignored.
	 */
	boolean mSendEnabled = true;
	/**
	 * This first instance is never executed; its PENDING status only lets the first RUNNING check
	 * in saveReportToLocalDb pass.
	 */
	private GetReportSendTimeTaskPublish mGetSendTime = new GetReportSendTimeTaskPublish();
	
	/**
	 * Built lazily by checkAndRunDialog and reused for every later send.
	 */
	ProgressDialog mDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_rate_gift);
		
		// The night layer is shown or hidden from the stored night-mode preference, once when the
		// screen is created.
		RelativeLayout night = (RelativeLayout) findViewById(R.color.blue_traffi);
		if (PreferencesConnector.getInstance().getNightMode()) {
			night.setVisibility(View.VISIBLE);
		} else {
			night.setVisibility(View.GONE);
		}

        mMapView = (MapView) findViewById(R.id.mapView_report);
        mMapView.setBuiltInZoomControls(true);
        
        
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setDebug(true);
        // The session started here is dispatched and stopped in onDestroy.
        tracker.startNewSession("UA-XXXXXXXX-X", 30, this);
        
        // Reset so coordinates from an earlier report never carry over; both branches below
        // overwrite them.
        Config.reportLat = 0;
        Config.reportLng = 0;
        
        mMessageEditText = (EditText) findViewById(R.id.traffi_report_message);
        
		ImageView dragImage = (ImageView) findViewById(R.id.marker);
		
		// The type arrives as an int extra (default 1) and is kept as a string; it chooses the
		// marker image, feeds the checksum and selects which resend time is saved.
		mType = String.valueOf(getIntent().getIntExtra("REPORT_TYPE", 1));
		
		if (mType.equals("1")) {
			mMarker = (Drawable) ApplicationObjectClass.getAppContext().getResources().getDrawable(R.drawable.action_map_mode_follow_me_with_direction_night_mode);
			dragImage.setImageResource(R.drawable.action_map_mode_follow_me_with_direction_night_mode);
		} else {
			mMarker = (Drawable) ApplicationObjectClass.getAppContext().getResources().getDrawable(R.drawable.action_reload);
			dragImage.setImageResource(R.drawable.action_reload);
		}
		
		
        List<Overlay> mapOverlays = mMapView.getOverlays();
		
		//clear old overlays
		if (mapOverlays != null) {
			// Old overlays are dropped so each opening starts with only the location overlay and
			// the report marker.
			mapOverlays.clear();
			mapOverlays.add(getMyLocationOverlay());
		}

		//adding overlay to list
		ReportItemizedOverlay itemizedOverlay_report = new ReportItemizedOverlay(mMapView.getController(), MarkerSizer.getCustomMarker(0.8f, 0.8f, mMarker), dragImage);
        // Each click on the overlay geocodes the clicked point; the touch lock is then released
        // 250 ms later even if geocoding is still running.
        itemizedOverlay_report.setOnClickListener(new ReportItemizedOverlay.OnOverlayClickListener() {
            @Override
            public void onClick(double lat, double lng) {
                getAndFillAddressLine(lat, lng);
                waitAndReleaseTouchLock();
            }
        });
        
        if (Config.currentLocation != null) {
        	// GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated to int,
        	// giving six decimals.
        	GeoPoint point = new GeoPoint((int) (Config.currentLocation.getLatitude() * 1E6), (int) (Config.currentLocation.getLongitude() * 1E6));
        	Config.reportLat = Config.currentLocation.getLatitude();
        	Config.reportLng = Config.currentLocation.getLongitude();
        	
    		double lat = Config.reportLat;
    		// Rounds to seven decimals, e.g. 54.68716549 × 1E7 = 546871654.9, rounded to
    		// 546871655, divided back to 54.6871655; the checksum and the send use this rounded
    		// value.
    		lat = (double) Math.round(lat * 10000000) / 10000000;
    		Config.reportLat = lat;
    		
    		
    		double lng = Config.reportLng;
    		lng = (double) Math.round(lng * 10000000) / 10000000;
    		Config.reportLng = lng;
        	
        	TraffiLogger.debug("Current lat form config: " + Config.reportLat);
        	TraffiLogger.debug("Current lng form config: " + Config.reportLng);
		    OverlayItem overlayItem = new OverlayItem(point, "", "");
		 	itemizedOverlay_report.addOverlay(overlayItem);
			
			//add overlay to map
			if (itemizedOverlay_report.size() > 0) {
				mapOverlays.add(itemizedOverlay_report);
			}
			
			//invalidate
	        mMapView.invalidate();
		} else {
			// Without a known location the marker starts at the map centre, whose microdegree
			// values are divided by 1E6 back to degrees.
			GeoPoint initGeoPoint = mMapView.getMapCenter();
			Config.reportLat = (double) initGeoPoint.getLatitudeE6() / 1E6;
			Config.reportLng = (double) initGeoPoint.getLongitudeE6() / 1E6;
			
    		double lat = Config.reportLat;
    		lat = (double) Math.round(lat * 10000000) / 10000000;
    		Config.reportLat = lat;
    		
    		
    		double lng = Config.reportLng;
    		lng = (double) Math.round(lng * 10000000) / 10000000;
    		Config.reportLng = lng;
			
        	TraffiLogger.debug("Current lat form config: " + Config.reportLat);
        	TraffiLogger.debug("Current lng form config: " + Config.reportLng);
		    OverlayItem overlayItem = new OverlayItem(initGeoPoint, "", "");
		 	itemizedOverlay_report.addOverlay(overlayItem);
			
			//add overlay to map
			if (itemizedOverlay_report.size() > 0) {
				mapOverlays.add(itemizedOverlay_report);
			}
			
			//invalidate
	        mMapView.invalidate();
		}

        ImageButton btn_close = (ImageButton) findViewById(R.id.report_btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Logs the close to analytics and finishes without saving anything.
        		tracker.trackEvent("_trackEvent", "CloseReportModal", "", -1);
                finish();
            }
        });
		
        Button btn_send = (Button) findViewById(R.id.report_btn_send);
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores the tap while an earlier send is still in progress.
				if (mSendEnabled) {
					sendReport();
				}
			}

		});

        // Prefills the description with the address of the starting point.
        getAndFillAddressLine(Config.reportLat, Config.reportLng);
        waitAndReleaseTouchLock();
        setMessageTextListener();
		
    }

    /**
     * If the lock is held the call is ignored. Otherwise the lock is cleared when geocoding
     * returns nothing, when it fails with IOException, on the UI thread after a result, or by
     * waitAndReleaseTouchLock after 250 ms, whichever comes first.
     */
    private void getAndFillAddressLine(final double lat, final double lng){
        if(!mTouchLocked){
            mTouchLocked = true;
            Thread addressThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Geocoder geocoder = new Geocoder(ReportActivity.this, Locale.getDefault());
                            // Asks for at most one address for the point.
                            List<Address> resultsList = geocoder.getFromLocation(lat, lng, 1);
                            // no address known for this point
                            if (resultsList == null || resultsList.isEmpty()) {
                                mTouchLocked = false;
                                return;
                            }
                            final String addressLine0 = resultsList.get(0).getAddressLine(0);
                            final String addressLine1 = resultsList.get(0).getAddressLine(1);
                            final String addressText = addressLine1 != null ? addressLine1 + ", " + addressLine0 : addressLine0;
                            resultsList.get(0).getAddressLine(2);
                            // The EditText may only be changed on the UI thread, so the result is
                            // handed over there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTouchLocked = false;
                                    // If the user never tapped the field the address always
                                    // replaces the text; after a tap it replaces only an empty
                                    // text or one still equal to the last address written.
                                    if (mUserEnteredMessage) {
                                        String description = mMessageEditText.getText().toString();
                                        if ((description.compareTo("") == 0) || description.equals(mPreviousText)) {
                                            setAddressOnDescription(addressText);
                                        }
                                    }
                                    else {
                                        setAddressOnDescription(addressText);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            TraffiLogger.error(e.getMessage());
                            mTouchLocked = false;
                        }
                    }
            }); //thread
            addressThread.start();
        }
    }

    private void setAddressOnDescription(String text) {
        // Clearing the flag lets the next geocoded address overwrite this text again.
        mUserEnteredMessage = false;
        mPreviousText = text;
        mMessageEditText.setText(text);
    }

    private void setMessageTextListener() {
        mMessageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tap marks the text as the user's own; from then on a new address no
                // longer overwrites edited text.
                mUserEnteredMessage = true;
            }
        });
    }

    private boolean mTouchLocked;
    /**
     * The Handler binds to the calling thread's looper; both calls here come from the UI thread.
     */
    private void waitAndReleaseTouchLock() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTouchLocked = false;
            }
        }, 250);
    }
    
	/**
	 * Shows the dialog first. When offline it closes the dialog and offers retry, which calls this
	 * method again, or cancel, which saves the report locally with id "0".
	 */
	public void sendReport() {
		
		checkAndRunDialog();
		
		tracker.trackEvent("_trackEvent", "SendReport", "", -1);
		
		if (InternetStatusHelper.getInternetStatus(ReportActivity.this)) {
			// Stays false until saveReportToLocalDb finishes, including when an earlier task is
			// still running and this call does nothing more.
			mSendEnabled = false;

			if (mReportTask.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0) {
				// An AsyncTask can be executed only once, so each send needs a new instance.
				mReportTask = new doSendReportTask();
				String message = "";
				// Text equal to the placeholder description string is sent as an empty message.
				if (!mMessageEditText.getText().toString().equals(getString(R.string.alert_txt_input_description))) {
					message = mMessageEditText.getText().toString();
				}
				mReportTask.execute(new ReportSended(Config.reportLat, Config.reportLng, mType, message, calculateCheckSum()));
			} else {
				checkAndCloseDialog();
			}
		} else {
			checkAndCloseDialog();
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ReportActivity.this);

			alertDialogBuilder
			.setMessage(R.string.alert_info_no_internet_connection)
			.setCancelable(true)
			.setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					sendReport();
					tracker.trackEvent("_trackEvent", "NoInternetRetry", "", -1);
				}
			});

			alertDialogBuilder.setNegativeButton(R.string.alert_cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					tracker.trackEvent("_trackEvent", "NoInternetCancel", "", -1);
					
					String message = "";
					if (!mMessageEditText.getText().toString().equals(getString(R.string.alert_txt_input_description))) {
						message = mMessageEditText.getText().toString();
					}
					saveReportToLocalDb(new ReportSended(Config.reportLat, Config.reportLng, mType, message, calculateCheckSum()), "0");
				}
			});


			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}

	}
	    

	public MyLocationOverlay getMyLocationOverlay() {
		// Returns a new overlay bound to this activity's map view on each call.
		return new MyLocationOverlay(this, mMapView);
	}

	protected boolean isRouteDisplayed() {
		// MapActivity requires this; this screen never draws a route.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 111:
			if (resultCode == RESULT_OK) {
				String returnText = data.getStringExtra("RETURN_TEXT");
				if (returnText == null || returnText.equals("")) {

				} else {

				}
			}
			break;
		}
	}

	/**
	 * Sums lat + lat + lng + type × 3.1415, rounds to seven decimals and hashes its string form
	 * with a salt appended. Example: lat 54.5, lng 25.25, type 1 gives 109 + 25.25 + 3.1415 =
	 * 137.3915, so "137.3915" plus the salt is hashed.
	 */
	public String calculateCheckSum(){
		double lat = Config.reportLat;
		double lng = Config.reportLng;
		// mType always comes from an int extra, so parsing cannot fail here.
		double type = Double.parseDouble(mType);
		TraffiLogger.debug("Checksum: Lat: " + lat + ", Lng: " + lng + ", Type: " + type);
		TraffiLogger.debug("Checksum: Lat + lat: " + (lat+lat));
		TraffiLogger.debug("Checksum: Lat + lat + lng: " + (lat+lat+lng));
		TraffiLogger.debug("Checksum: type * 3.1415: " + (3.1415*type));
		double checkTemp = (lat+lat+lng+type*3.1415);
		TraffiLogger.debug("lat+lat+lng+type*3,1415) = " + checkTemp);
		checkTemp = (double)Math.round(checkTemp * 10000000) / 10000000;		
		TraffiLogger.debug("Rounded: " + checkTemp);
		return Md5Helper.md5(String.valueOf(checkTemp) + "CHECKSUM_SALT_PLACEHOLDER");
	}
	
	/**
	 * Runs on a new thread. The stored record takes its coordinates from Config, its type from
	 * mType and its text from the field; reportId is the server id, or "0" for a report the server
	 * has not accepted. Any exception re-enables sending and closes the dialog.
	 */
	public void saveReportToLocalDb(final ReportSended rpt, final String reportId) {
		
		Thread bgTask = new Thread() {
			public void run() {
				try{
					LocalDbConnector dc = LocalDbConnector.getInstance(getApplicationContext());
					dc.open();
					dc.beginTransaction();

					Traffi traffi = new Traffi();
					// reportId must be a decimal integer string, otherwise the save fails in the
					// catch branch.
					traffi.report_id = Integer.parseInt(reportId);
					traffi.lat =  Config.reportLat;
					traffi.lng =  Config.reportLng;
					traffi.type = Integer.parseInt(mType);
					String message = "";
					if (!mMessageEditText.getText().toString().equals(getString(R.string.alert_txt_input_description))) {
						message = mMessageEditText.getText().toString();
					}
					
					traffi.descr = message;
			
					Traffi resTraffi = dc.replaceReportData(traffi);
			
					dc.setTransactionSuccessful();
					dc.endTransaction();
					
					// Drops the cached list and adds the stored row to the in-zone list.
					Cache.mTraffiList = null;
					Config.mTraffiInZone.add(resTraffi);
					
					// Starts the resend-time request unless one is already running.
					if (mGetSendTime.getStatus().compareTo(AsyncTask.Status.RUNNING) != 0){
						mGetSendTime = new GetReportSendTimeTaskPublish();
						mGetSendTime.execute();
					}
				
					mSendEnabled = true;
					checkAndCloseDialog();
				}catch(Exception e) {
					mSendEnabled = true;
					TraffiLogger.debug("FAILED TO SAVE TRAFFI!!!" + e.getMessage());
					checkAndCloseDialog();
				}
			}
		};
		bgTask.start();
	}
	
	 /**
	 * Wrapper for dispatching and stoping tracking session
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    tracker.dispatch(); 
	    tracker.stopSession();
	    // Detaches drawables and child views of the whole content tree.
	    unbindDrawables(findViewById(android.R.id.content));
	    System.gc();
	}
	
	/**
	 * Clears each background callback and empties every ViewGroup except an AdapterView, whose
	 * removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        // Children are removed only after the loop, so the count stays fixed and every child
	        // is visited.
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	
    /**
     * The first instance is never executed; its PENDING status lets the first RUNNING check in
     * sendReport pass.
     */
    private doSendReportTask mReportTask = new doSendReportTask();
	
	/**
	 * Every outcome saves the report locally. Only an "OK" status with a nonzero reportId keeps
	 * the server id; an error is also shown through ErrorHelper and stored with "0".
	 */
	private class doSendReportTask extends SendReportTask {
		@Override
		protected void onPostExecute(ReportResponse result) {
			String message = "";
			if (!mMessageEditText.getText().toString().equals(getString(R.string.alert_txt_input_description))) {
				message = mMessageEditText.getText().toString();
			}
			// The exception check comes first, since result is not read on that path.
			if (isExceptionExist()) {
				ErrorHelper.makeError(ReportActivity.this, ex);
				
				saveReportToLocalDb(new ReportSended(Config.reportLat, Config.reportLng, mType, message, calculateCheckSum()), "0");
			
			} else if (result.status.equals("OK") && result.reportId != 0) {
				
				saveReportToLocalDb(new ReportSended(Config.reportLat, Config.reportLng, mType, message, calculateCheckSum()), String.valueOf(result.reportId));				
				
			} else {

				saveReportToLocalDb(new ReportSended(Config.reportLat, Config.reportLng, mType, message, calculateCheckSum()), "0");
			}
		}
	}
	
	/**
	 * The result string is an HH:mm:ss interval, added field by field to the current time.
	 * Example: "00:15:30" at 10:00:00 gives 10:15:30. Type "1" and type "2" are stored under
	 * separate preferences, and other types are not stored. The screen closes only after a
	 * successful parse.
	 */
	private class GetReportSendTimeTaskPublish extends GetReportSendTimeTask {
		@Override
		protected void onPostExecute(String curCity) {
			
			if (!isExceptionExist()) {
				String regex = "HH:mm:ss";
				// Parsing and the calendar read below use the same default time zone, so the
				// hours, minutes and seconds come back as written.
				SimpleDateFormat dateFormat = new SimpleDateFormat(regex);
				TraffiLogger.debug("ReSend time is: " + curCity);
				
		        try {

		        	Date nowDate = new Date();
		            Date syncTime = dateFormat.parse(curCity);
		            
		            Calendar calendar_sync = GregorianCalendar.getInstance();
		            calendar_sync.setTime(syncTime);
		            Calendar endDate = GregorianCalendar.getInstance();
		            endDate.setTime(nowDate);
		            
		            endDate.add(Calendar.HOUR_OF_DAY, calendar_sync.get(
		                    Calendar.HOUR_OF_DAY));
		            endDate.add(Calendar.MINUTE, calendar_sync.get(Calendar.MINUTE));
		            endDate.add(Calendar.SECOND, calendar_sync.get(Calendar.SECOND));
		            
		            if (mType.equals("1")) {
		            	PreferencesConnector.getInstance().saveTraffiReSendTime(endDate.getTimeInMillis());
		            } else if (mType.equals("2")) {
		            	PreferencesConnector.getInstance().saveKpmReSendTime(endDate.getTimeInMillis());
		            }
					TraffiLogger.debug("ReSendTime to type " + mType + " setted to " + endDate.getTimeInMillis() + " millisecond!");
					Toast.makeText(ReportActivity.this, getText(R.string.toast_txt_resend_time_setted), Toast.LENGTH_LONG).show();
					finish();
					checkAndCloseDialog();
					
		        } catch (Exception e) {
		        	// On a parse failure the dialog closes but the screen stays open.
		        	checkAndCloseDialog();
		        }
			}
		}
	}
	
	/**
	 * Builds the dialog once and shows it when it is hidden. A failed show, such as when the
	 * window is gone, is only logged.
	 */
	public void checkAndRunDialog() {
		
		TraffiLogger.debug("Showing loading dialog...");
		
		if (mDialog == null && this != null){
			mDialog = new ProgressDialog(this);
			mDialog.setTitle(getText(R.string.alert_txt_please_wait_for_loading));
			mDialog.setMessage(getText(R.string.alert_txt_loading));
			// Not cancelable, so the back key cannot dismiss the dialog while a send is in
			// progress.
			mDialog.setCancelable(false);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Returning true consumes the search key; other keys get default handling.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			});
		}
			if (!mDialog.isShowing()) {
		  		try{
		  			mDialog.show();
		  		}catch(WindowManager.BadTokenException e){
		           TraffiLogger.debug("Activity not running!");
		        }catch(Exception e){
		           TraffiLogger.debug("Activity not running!");
		        }
			}
	}
	
	/**
	 * Does nothing when the dialog was never created or is already hidden, and it is called from
	 * several completion paths, so repeated calls do no harm.
	 */
	public void checkAndCloseDialog() {
		
		TraffiLogger.debug("Closing loading dialog...");
  		
		try{
			if (mDialog != null && mDialog.isShowing()){
	  			mDialog.dismiss();
	  		}
  		}catch(WindowManager.BadTokenException e){
           TraffiLogger.debug("Activity not running!");
        }catch(Exception e){
           TraffiLogger.debug("Activity not running!");
        }
	}

}
