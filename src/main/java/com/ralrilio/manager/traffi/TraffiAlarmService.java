/*
 * Foreground service that keeps an ongoing notification up and tracks the device location. Each
 * start command shows the notification, refreshes the widget and, unless the worker thread is
 * still alive, starts a thread with its own Looper that registers listeners on the enabled GPS,
 * network and passive providers. If no fix is stored after 8 seconds, a timer task feeds the
 * newest last-known location to the listeners. On a fix, the location goes into Config, the
 * lower-priority listeners are dropped, and notification and advert requests start. The listeners,
 * the location manager and the running flag are static, so they are shared across instances.
 */
package com.ralrilio.manager.traffi;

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

import com.ralrilio.Config;
import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.manager.notification.NotificationHelper;
import com.ralrilio.manager.notification.NotificationManager;
import com.ralrilio.manager.preferences.PreferencesManager;
import com.ralrilio.userinterface.advert.AdvertMaker;
import com.ralrilio.userinterface.main.MainActivity;
import com.ralrilio.util.Logger;
import com.ralrilio.widget.WidgetService;

import java.util.Timer;
import java.util.TimerTask;

public class TraffiAlarmService extends Service {

    public static MyLocationListener highLocListener;
    public static MyLocationListener lowLocListener;
    public static MyLocationListener passiveLocListener;
    public static LocationManager locationManager;
    /**
     * Provider flags are sampled once on the location thread and read later by GetLastLocation and
     * by each listener; they are not refreshed when a provider is switched on or off.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    boolean passive_provider_enabled = false;
    Timer timer1;
    Thread triggerService;
    /**
     * Volatile because the location thread writes it and onDestroy reads it on the main thread to
     * quit the loop.
     */
    private volatile Looper locationLooper;
    private static boolean mIsRunning;

    /**
     * Synchronized on the class, like setRunning, so callers on other threads see the last value
     * written.
     */
    public static synchronized boolean isRunning() {
        return mIsRunning;
    }

    private static synchronized void setRunning(boolean running) {
        Logger.debug(TraffiAlarmService.class.toString() + " running: " + running);
        mIsRunning = running;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stays false until onStartCommand has finished its setup.
        setRunning(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("Starting GPS service");

        Intent notificationIntent;
        // If neither activity class can be loaded, the method returns before startForeground, so
        // no notification, listeners or widget update happen for this start.
        try {
            notificationIntent = new Intent(RalriLio.getAppContext(), MainActivity.class);
        } catch (NoClassDefFoundError exception) {
            try {
                // Fall back to the activity class looked up by name
                notificationIntent = new Intent(RalriLio.getAppContext(), Class.forName("com.ralrilio.ui.MainActivity"));
            } catch (ClassNotFoundException e) {
                return START_STICKY;
            }
        }

        notificationIntent.putExtra("FROM_NOTIFICATION", false);

        // The PendingIntent to launch our activity if the user selects this notification
        final PendingIntent contentIntent = PendingIntent.getActivity(RalriLio.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        Notification notification = new NotificationCompat.Builder(RalriLio.getAppContext(), NotificationHelper.getApplicationRunningNotificationChannelId())
                .setContentTitle(RalriLio.getAppContext().getText(R.string.app_name))  // the label of the entry
                .setContentText(getString(R.string.app_running_text))  // the contents of the entry
                .setSmallIcon(NotificationHelper.getNotificationIcon())  // the status icon
                .setTicker(RalriLio.getAppContext().getText(R.string.app_running_text))  // the status text
                .setColor(RalriLio.color(R.color.blue_traffi))
                .setWhen(System.currentTimeMillis())  // the time stamp
                .setSound(null)
                .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                .setAutoCancel(true)  // make the notification be removed, when clicked
                .build();

        // These flags are OR-ed onto the flags the builder produced, so the entry stays in the
        // panel and cannot be cleared by the user.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        // Using the fixed id 1 means every repeated start replaces the same notification instead
        // of adding a new one.
        startForeground(1, notification);

        // A repeated start command keeps the running location thread and its listeners.
        if (triggerService == null || !triggerService.isAlive()) {
            addLocationListener();
        }

        updateWidget();

        // Set right after the thread is started, so the flag can be true before the thread has
        // registered any listener.
        setRunning(true);
        return START_STICKY;
    }

    /**
     * Execute the widget service in order to update the traffi info.
     */
    private void updateWidget() {
        // Started through the application context with the WIDGET_UPDATE action on every start
        // command.
        final Intent widgetService = new Intent(new Intent(RalriLio.getAppContext(), WidgetService.class));
        widgetService.setAction("WIDGET_UPDATE");
        RalriLio.getAppContext().startService(widgetService);
    }

    //Listener for GPS
    private void addLocationListener() {
        // A dedicated thread with its own Looper is needed because requestLocationUpdates without
        // a Looper argument delivers callbacks on the calling thread's Looper and fails on a
        // thread that has none.
        triggerService = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    locationLooper = Looper.myLooper();
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    passive_provider_enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

                    // All three listeners are created even for disabled providers, because
                    // GetLastLocation and onLocationChanged call or remove all of them.
                    highLocListener = new MyLocationListener();
                    lowLocListener = new MyLocationListener();
                    passiveLocListener = new MyLocationListener();

                    if (gps_enabled) {
                        Logger.debug("GPS turning on!");
                        // Arguments are the minimum time in milliseconds and the minimum distance
                        // in metres: GPS every 1.5 s or 5 m, network 3 s or 10 m, passive 5 s or
                        // 20 m.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500, 5, highLocListener);
                    }

                    if (network_enabled) {
                        Logger.debug("Network turning on!");
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, lowLocListener);
                    }

                    if (passive_provider_enabled) {
                        Logger.debug("Passive turning on!");
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 20, passiveLocListener);
                    }

                    Logger.debug("LOC_SERVICE: Service RUNNING!");

                    // Runs GetLastLocation once, 8000 ms from now, on the Timer's own thread; the
                    // first real fix cancels it.
                    timer1 = new Timer();
                    timer1.schedule(new GetLastLocation(), 8000);
                    // Blocks until the Looper is quit, which keeps the thread alive and makes the
                    // isAlive check in onStartCommand skip a second registration.
                    Looper.loop();
                } catch (Exception e) {
                    // Any exception, for example a SecurityException when location permission is
                    // missing, ends the thread after printing the trace.
                    e.printStackTrace();
                }
            }
        }, "LocationThread");
        triggerService.start();
    }

    @Override
    public void onDestroy() {

        // Listeners are removed before the static manager is nulled, since later calls could not
        // reach them otherwise.
        if(locationManager != null) {
            if (lowLocListener != null) {
                locationManager.removeUpdates(lowLocListener);
            }
            if (highLocListener != null) {
                locationManager.removeUpdates(highLocListener);
            }
            if (passiveLocListener != null) {
                locationManager.removeUpdates(passiveLocListener);
            }
            locationManager = null;
        }

        if (timer1 != null) {
            timer1.cancel();
        }

        if(triggerService != null) {
            if(triggerService.isAlive()) {
                // Interrupting does not make Looper.loop return; quitting the Looper below is what
                // lets the thread finish.
                triggerService.interrupt();
            }
        }
        if (locationLooper != null) {
            locationLooper.quit();
        }

        super.onDestroy();

        // Cleared only after super.onDestroy, once every listener, the timer and the Looper have
        // been released.
        setRunning(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a new Criteria on each call: coarse accuracy, high power and cost allowed, and no
     * altitude, bearing or speed.
     */
    public static Criteria createCoarseCriteria() {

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
     * Same settings as createCoarseCriteria except that it asks for fine accuracy.
     */
    public static Criteria createFineCriteria() {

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
     * Fallback that runs once on the Timer thread and does nothing if a location is already
     * stored. It prefers the newer of the GPS and network last-known fixes, then GPS alone, then
     * network, then passive. For example, a GPS time of 1000 and a network time of 2000 picks the
     * network fix. The chosen location goes straight to all three listeners' onLocationChanged on
     * this thread.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            if (Config.currentLocation == null) {
                Location net_loc = null, gps_loc = null, passive_loc = null;
                if (gps_enabled) {
                    // Each branch looks up the system service again and assigns it to the shared
                    // static field before it queries that provider.
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (network_enabled) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (passive_provider_enabled) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    passive_loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                // Passive is used only when both GPS and network give no last-known location.
                if (gps_loc != null && net_loc != null) {
                    if (gps_loc.getTime() > net_loc.getTime()) {
                        Logger.debug("Location from last know: GPS");
                        highLocListener.onLocationChanged(gps_loc);
                        lowLocListener.onLocationChanged(gps_loc);
                        passiveLocListener.onLocationChanged(gps_loc);
                    } else {
                        Logger.debug("Location from last know: NETWORK");
                        highLocListener.onLocationChanged(net_loc);
                        lowLocListener.onLocationChanged(net_loc);
                        passiveLocListener.onLocationChanged(net_loc);
                    }
                    return;
                }

                if (gps_loc != null) {
                    Logger.debug("Location from last know: GPS (2)");
                    highLocListener.onLocationChanged(gps_loc);
                    lowLocListener.onLocationChanged(gps_loc);
                    passiveLocListener.onLocationChanged(gps_loc);
                    return;
                }
                if (net_loc != null) {
                    Logger.debug("Location from last know: NETWORK (3)");
                    highLocListener.onLocationChanged(net_loc);
                    lowLocListener.onLocationChanged(net_loc);
                    passiveLocListener.onLocationChanged(net_loc);
                    return;
                }
                if (passive_loc != null) {
                    Logger.debug("Location from last know: PASSIVE");
                    highLocListener.onLocationChanged(passive_loc);
                    lowLocListener.onLocationChanged(passive_loc);
                    passiveLocListener.onLocationChanged(passive_loc);
                    return;
                }
            }
        }
    }

    /**
     * All three listener instances share this behaviour; only the provider each one is registered
     * on differs.
     */
    public class MyLocationListener implements LocationListener {

        MyLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            Logger.debug("Location found: Low profile");
            // Stops the pending fallback; Timer.cancel has no effect on later calls, so repeated
            // fixes are harmless here.
            timer1.cancel();
            Config.currentLocation = location;
            // Flags the stored location as new for code that reads Config.
            Config.newLocation = true;

            // After a fix, only the best enabled provider keeps reporting. With GPS on, the
            // network and passive listeners are removed; with only network on, the passive one is
            // removed. The GPS listener is never removed here.
            if (gps_enabled) {
                locationManager.removeUpdates(lowLocListener);
                locationManager.removeUpdates(passiveLocListener);
            } else if(network_enabled) {
                locationManager.removeUpdates(passiveLocListener);
            }

            // Start the thread to display the notifications near the user
            if(PreferencesManager.getInstance().getAlarm()) {
                // Runs on every fix that still arrives, for example every 1.5 s or 5 m from GPS,
                // as long as the alarm preference is set.
                NotificationManager.getInstance().startNotificationRequest();
            }
            // Start download adverts
            AdvertMaker.getInstance(RalriLio.getAppContext()).startAdvertRequest();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.debug("onProviderDisabled: Low profile");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.debug("onProviderEnabled: Low profile");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.debug("onStatusChanged: Low profile");
        }
    }
}
