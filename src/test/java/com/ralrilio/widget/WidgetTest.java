package com.ralrilio.widget;

import static com.ralrilio.AppTestSupport.deleteDatabase;
import static com.ralrilio.AppTestSupport.locationLooperOf;
import static com.ralrilio.AppTestSupport.resetAlarmState;
import static com.ralrilio.AppTestSupport.runPendingOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.manager.traffi.TraffiAlarmService;
import com.ralrilio.userinterface.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The home-screen widget shows how many cameras are within the alarm distance,
 * refreshed by the alarm service, and opens the app when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private ServiceController<TraffiAlarmService> alarmService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in static fields, which outlive a test in this JVM.
        resetAlarmState();
        deleteDatabase();

        // Background work runs at once on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        if (alarmService != null) {
            alarmService.destroy();
        }
    }

    @Test
    public void widgetCountsCamerasFromAlarmServiceAndOpensTheApp() throws Exception {
        // The user places the widget on the home screen.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.com_facebook_picker_list_row);
        assertEquals("0", shownCount(widgetId));

        alarmService = Robolectric.buildService(TraffiAlarmService.class).create().startCommand(0, 1);
        Looper locationLooper = locationLooperOf(alarmService.get());
        // About 1.7 km from the camera "Budapest, Üllői út 200", the only one within 5 km
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.4500);
        location.setLongitude(19.1700);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        runPendingOn(locationLooper);
        shadowOf(Looper.getMainLooper()).idle();

        // The platform runs the widget updates the app asked for, in order.
        int updates = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(WidgetService.class.getName())) {
                assertEquals(WidgetService.WIDGET_UPDATE, started.getAction());
                Robolectric.buildService(WidgetService.class, started).create().startCommand(0, ++updates);
            }
        }
        assertTrue("the widget was not updated after the alarm check", updates >= 2);
        assertEquals("1", shownCount(widgetId));

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        widget.findViewById(R.id.widget_traffi_counter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("tapping the widget opened nothing", opened);
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    private String shownCount(int widgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        TextView low = widget.findViewById(R.id.widget_counter);
        assertEquals(View.VISIBLE, low.getVisibility());
        return low.getText().toString();
    }
}
