package com.ralrilio.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: does the host's part of launching the app under Robolectric. The platform has
 * already created the Application (RalriLio); this starts the launcher activity that the manifest
 * names, lets it run until it hands on to the next screen, starts that one, prints what the screen
 * shows and writes a PNG of it. Started by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /** How long the launcher screen may take to hand on (database step); later screens settle. */
    private static final long STEP_TIMEOUT_MS = 60000;
    private static final long SETTLE_MS = 3000;

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String location = System.getProperty("launch.location");
        setLocation(context, location);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = launcher.setClassName(context, found.get(0).activityInfo.name);

        Activity activity = null;
        long wait = STEP_TIMEOUT_MS;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("== starting " + screen.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            activity = controller.get();
            // Under Robolectric each context has its own LocationManager: hand the fix to the screen's too.
            setLocation(activity, location);
            intent = waitForNextScreen(activity, wait);
            wait = SETTLE_MS;
        }

        printScreen(activity);
        writeScreenshot(activity, System.getProperty("screenshot.out", "target/screen.png"));
    }

    /** Hands a location to the platform's providers, as a device's GPS would. */
    private static void setLocation(Context context, String latLng) {
        if (latLng == null || latLng.isEmpty()) {
            return;
        }
        // The user allows location access when the app asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        String[] parts = latLng.split(",");
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Runs the main looper until the screen starts another activity of this app, or the time is up. */
    private static Intent waitForNextScreen(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void printScreen(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + "text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void writeScreenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
