/*
 * Foreground service that gathers device location on a dedicated looper thread and publishes each
 * fix to Config.currentLocation, setting Config.newLocation. onStartCommand posts an ongoing
 * notification, starts the location thread if none is alive, and starts WidgetService with
 * WIDGET_UPDATE. The thread registers one listener for each enabled provider and schedules
 * GetLastLocation to fall back to cached fixes after 8 seconds. Each fix cancels that timer,
 * removes lower-priority providers and starts the notification and advert requests. onDestroy
 * unregisters the listeners, cancels the timer and quits the looper; the manager and listener
 * references are static and shared by the thread, the timer task and onDestroy.
 */
package com.ralrilio.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.ralrilio.ApplicationObjectClass;
import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.bc.PreferencesConnector;
import com.ralrilio.ui.MainActivity;
import com.ralrilio.util.AdvertMaker;
import com.ralrilio.util.NotificationMakerNew;
import com.ralrilio.util.TraffiLogger;

import java.util.Timer;
import java.util.TimerTask;

public class GPSServiceBroadcast extends Service {
	/**
	 * Set on the location thread and cleared in onDestroy; being static, it is shared by every
	 * instance of this service.
	 */
	public static  LocationManager lm;
	/**
	 * One listener per provider (high for GPS, low for network, passive for passive); all run the
	 * same code, and the split lets each provider be unregistered on its own.
	 */
	public static  MyLocationListener lowLocListener;
	public static  MyLocationListener highLocListener;
	public static  MyLocationListener passiveLocListener;
	/**
	 * Fires GetLastLocation once, 8 s after registration; cancelled by the first fix and in
	 * onDestroy.
	 */
	Timer timer1;
	/**
	 * Checked with isAlive so that a repeated start command does not spawn a second location
	 * thread.
	 */
	Thread triggerService;
	/**
	 * Written on the location thread and read by onDestroy on the main thread, hence volatile.
	 */
	volatile Looper locationLooper;
	/**
	 * Provider availability is sampled once when the thread starts; later provider changes are
	 * only logged.
	 */
	boolean gps_enabled=false;
	boolean network_enabled=false;
	boolean passive_provider_enabled=false;

	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		TraffiLogger.debug("Starting GPS service");
		Intent pendingIntent =null;
		// If the direct class reference fails to link, the class is looked up by name; if that
		// fails too, pendingIntent stays null and the whole start is skipped (no notification,
		// thread or widget update) while START_STICKY is still returned.
		try{
			pendingIntent = new Intent(ApplicationObjectClass.getAppContext(), MainActivity.class);
		}catch (NoClassDefFoundError e){
			try {
				pendingIntent = new Intent(ApplicationObjectClass.getAppContext(), Class.forName("com.ralrilio.ui.MainActivity"));
			} catch (ClassNotFoundException e1) {
				pendingIntent = null;
			}
		}
		
        if ( pendingIntent !=null){
        	pendingIntent.putExtra("FROM_NOTIFICATION", false); 
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent
        	// and replaces its extras.
        	PendingIntent contentIntent = PendingIntent.getActivity(ApplicationObjectClass.getAppContext(), 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        	Notification notif = new NotificationCompat.Builder(ApplicationObjectClass.getAppContext())
        			.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
        			.setContentText(getString(2131361900))
        			.setSmallIcon(R.drawable.action_map_mode_follow_me_with_direction_night_mode)
        			.setTicker(ApplicationObjectClass.getAppContext().getText(2131361900))
        			.setWhen(System.currentTimeMillis())
        			.setContentIntent(contentIntent)
        			.setAutoCancel(true)
        			.build();

        	// These flags mark the notification as ongoing, not clearable by the user, and
        	// belonging to a foreground service.
        	notif.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;

        	// Id 1 identifies this notification; startForeground ties the service to it while
        	// location is tracked.
        	startForeground(1, notif);

        	// Runs when no location thread is alive; it creates a new thread and new listener
        	// objects in the static fields.
        	if (triggerService == null || !triggerService.isAlive()) {
        		addLocationListener();
        	}
  
        	//start & update widget
			Intent widgetIntent= new Intent(new Intent(ApplicationObjectClass.getAppContext(), WidgetService.class));   
			// Runs on every start command, so the widget is refreshed even when the location
			// thread was already running.
			widgetIntent.setAction("WIDGET_UPDATE");
			ApplicationObjectClass.getAppContext().startService(widgetIntent);
        }
        // The system recreates the service after killing it and calls this method again, possibly
        // with a null intent, which this method never reads.
        return START_STICKY;
	}
	
	
	/**
	 * LocationThread needs its own Looper because requestLocationUpdates without a looper argument
	 * delivers callbacks on the calling thread's looper.
	 */
	private void addLocationListener() {
		triggerService = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// prepare must come before the update requests; the looper is kept so
					// onDestroy can quit it.
					Looper.prepare();
					locationLooper = Looper.myLooper();
					lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

					// check which location providers are on 
					gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
					network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					passive_provider_enabled = lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

					highLocListener = new MyLocationListener();
					lowLocListener = new MyLocationListener();
					passiveLocListener = new MyLocationListener();


					// we trigger gps service if the settings are enabled 
					if (gps_enabled) {
						TraffiLogger.debug("GPS turning on!");
						// GPS updates at most every 1500 ms and only after 5 m of movement;
						// network uses 3000 ms and 10 m, passive 5000 ms and 20 m.
						lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1500, 5, highLocListener);

					}
					if (network_enabled){
						TraffiLogger.debug("Network turning on!");
						lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 3000, 10, lowLocListener);

					}
					if (passive_provider_enabled){
						TraffiLogger.debug("Passive turning on!");
						lm.requestLocationUpdates( LocationManager.PASSIVE_PROVIDER, 5000, 20, passiveLocListener);
					}
				TraffiLogger.debug("LOC_SERVICE: Service RUNNING!");
				
				timer1 = new Timer();
				// 8 * 1000 = 8000 ms, run once and not repeated.
				timer1.schedule(new GetLastLocation(), 8*1000);
					// Blocks here dispatching location callbacks until onDestroy quits the looper.
					Looper.loop();     
				}
				catch(Exception ex)
				{
					// A setup failure, such as a SecurityException when location permission is
					// missing, is only printed; the thread then ends, so the next start command
					// creates a new one.
					ex.printStackTrace();
				}
			}

		}  ,"LocationThread");
		triggerService.start();
	}

	@Override
	public void onDestroy() {


		// removeUpdates needs lm, so the listeners are removed before the static reference is
		// cleared.
		if (lm != null ){
			if (lowLocListener!=null){
				lm.removeUpdates(lowLocListener);
			}
			if (highLocListener!=null){
				lm.removeUpdates(highLocListener);
			}
			if (passiveLocListener!=null){
				lm.removeUpdates(passiveLocListener);
			}

			lm=null;
		}
		if (timer1 != null) {
			timer1.cancel();
		}
		if (locationLooper != null) {
			// Quitting makes Looper.loop return so the thread's run method can finish.
			locationLooper.quit();
		}
		if (triggerService != null && triggerService.isAlive()) {
			// Only interrupts; the loop itself ends through the quit above.
			triggerService.interrupt();
		}
		super.onDestroy();
	}
	
	/**
	 * Shared handler for all providers; callbacks run on LocationThread, or on the timer's thread
	 * when GetLastLocation calls them directly.
	 */
	public class MyLocationListener implements LocationListener {

		MyLocationListener() {
		}

		@Override
		public void onLocationChanged(Location location) {
			TraffiLogger.debug("Location found: Low profile"); 

			// cancel the GPS-triggerer timer			
			timer1.cancel();

			//save current location 
			Config.currentLocation = location;			

			//switch on that a new location arrived
			Config.newLocation=true;
			
			// In case of GPS is available, we don't need network provider
			if (gps_enabled){
				// After these removals only the GPS listener stays registered; with GPS off but
				// network on, the network listener stays.
				lm.removeUpdates(lowLocListener);	
				lm.removeUpdates(passiveLocListener);
			}
			else if (network_enabled) {
				lm.removeUpdates(passiveLocListener);	
			}
			
			//start notification sending
			if(PreferencesConnector.getInstance().getAlarm()){
				// Called on every fix, including each of the three calls GetLastLocation makes for
				// one cached fix.
				NotificationMakerNew.getInstance(ApplicationObjectClass.getAppContext()).startNotificationRequest();
			}

			// start advertisement sending
			AdvertMaker.getInstance(ApplicationObjectClass.getAppContext()).startAdvertRequest();				
		}

		@Override
		public void onProviderDisabled(String provider) {	
			// Provider changes are only logged; the enabled flags and registrations made at thread
			// start are not updated.
			TraffiLogger.debug("onProviderDisabled: Low profile");

		}

		@Override
		public void onProviderEnabled(String provider) {	
			TraffiLogger.debug("onProviderEnabled: Low profile");

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			TraffiLogger.debug("onStatusChanged: Low profile");

		}
	}




	/**
	 * Coarse accuracy that allows cost and high power and needs no altitude, bearing or speed.
	 */
	public static Criteria createCoarseCriteria(){
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		return c;
	}

	/**
	 * Same settings as createCoarseCriteria, but with fine accuracy.
	 */
	public static Criteria createFineCriteria()
	{
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setSpeedRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_HIGH);
		return c;
	}


	/**
	 * One-shot fallback that runs on the Timer's thread 8 s after registration and replays a
	 * cached last-known fix when no live fix has arrived.
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			// Skipped if a location is already set, including one left by an earlier run; if no
			// provider has a cached fix, nothing happens and no retry is scheduled.
			if (Config.currentLocation == null) {
				Location net_loc = null;
				Location gps_loc = null;
				Location passive_loc = null;

				
				LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				if(gps_enabled){
					gps_loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if(network_enabled){
					net_loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if(passive_provider_enabled){
					passive_loc = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				}
				// if there are both values use the latest one
				if(gps_loc != null && net_loc != null){
					if(gps_loc.getTime() > net_loc.getTime()){
						TraffiLogger.debug("Location from last know: GPS");
						// Passing the fix to all three listeners runs onLocationChanged three
						// times; the first call cancels timer1 from inside its own task, which
						// Timer allows.
						highLocListener.onLocationChanged(gps_loc);
						lowLocListener.onLocationChanged(gps_loc);
						passiveLocListener.onLocationChanged(gps_loc);
					}
					else{
						TraffiLogger.debug("Location from last know: NETWORK");
						highLocListener.onLocationChanged(net_loc);
						lowLocListener.onLocationChanged(net_loc);
						passiveLocListener.onLocationChanged(net_loc);
					}
				}
				else if(gps_loc != null){
					TraffiLogger.debug("Location from last know: GPS (2)");
					highLocListener.onLocationChanged(gps_loc);
					lowLocListener.onLocationChanged(gps_loc);
					passiveLocListener.onLocationChanged(gps_loc);
				}
				else if(net_loc != null){
					TraffiLogger.debug("Location from last know: NETWORK (3)");
					highLocListener.onLocationChanged(net_loc);
					lowLocListener.onLocationChanged(net_loc);
					passiveLocListener.onLocationChanged(net_loc);
				}
				else if(passive_loc != null){
					TraffiLogger.debug("Location from last know: PASSIVE");
					highLocListener.onLocationChanged(passive_loc);
					lowLocListener.onLocationChanged(passive_loc);
					passiveLocListener.onLocationChanged(passive_loc);
				}

			}

		}		
	}
	

}
