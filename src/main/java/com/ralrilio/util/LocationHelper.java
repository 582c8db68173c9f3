/*
 * Obtains a one-off device location. getLocation stores the callback and checks which of the GPS
 * and network providers are enabled; if either is, it schedules a timer task that, after one
 * second, reads each enabled provider's last known fix and passes the newer one, or null, to the
 * callback. The callback and the provider flags are fields shared with that task, so a later call
 * replaces them for any run still pending. Two listener fields forward fixes to the same callback
 * and cancel the timer, and stopLocationListener removes both from the manager.
 */
package com.ralrilio.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {

	public boolean getLocation(Context context, LocationResult result)
	{	
		locationResult=result;
		// The LocationManager is fetched once and reused by later calls.
		if(lm==null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// If a check throws, the flag keeps its earlier value, which starts as false.
		try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){Logger.debug("No GPS enabled!");}
		try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){Logger.debug("No Network location enabled!");}

		boolean res = false;


		if(!gps_enabled && !network_enabled){
			Logger.debug("No location providers enabled!");
			res = false;
		}else
		{
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_COARSE);
			lm.getBestProvider(c, true);

			// Cancelling the old timer drops a read still pending from an earlier call, so each
			// helper has at most one delayed read queued.
			if(timer1!=null)
				timer1.cancel();
			timer1=new Timer();
			timer1.schedule(new GetLastLocation(), 1000);
			res = true;
		}
		// True only when a read was scheduled; the callback then runs on the timer thread, not the
		// caller's thread.
		return res;
	}

	LocationManager lm;
	LocationResult locationResult;
	boolean gps_enabled=false;
	boolean network_enabled=false;

	public void stopLocationListener()
	{
		if(lm != null){
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}
	}

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			Logger.debug("OnLocationChanged Gps");
			locationResult.gotLocation(location);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			Logger.debug("OnLocationChanged Network");
			locationResult.gotLocation(location);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	Timer timer1;

	class GetLastLocation extends TimerTask {
		/**
		 * Captures the timer that scheduled this task, so run cancels that timer even if timer1
		 * has since been replaced.
		 */
		final Timer timer = timer1;

		@Override
		public void run() {
			// One-shot: let the timer thread end after this run.
			timer.cancel();
			Location net_loc = null;
			Location gps_loc = null;
			if(gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(network_enabled)
				net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if(gps_loc!=null && net_loc!=null)
			{
				// The fix with the later timestamp wins; on equal times the network fix is passed.
				if(gps_loc.getTime()>net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}

			if(gps_loc!=null){
				locationResult.gotLocation(gps_loc);
				return;
			}
			if(net_loc!=null){
				locationResult.gotLocation(net_loc);
				return;
			}
			// Neither enabled provider had a stored fix, so the callback must accept null.
			locationResult.gotLocation(null);
		}

	}

	/**
	 * Receives the single result of getLocation, possibly null.
	 */
	public static abstract class LocationResult{
		public abstract void gotLocation(Location location);
	}
}
