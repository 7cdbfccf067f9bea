/*
 * Plays through a start of the app in Robolectric and saves two screenshots. A friend's marker is
 * put in CaptureService's table before MainActivity is created, because the activity adds those
 * markers only in onCreate. The test then fakes a sticky battery broadcast and the location
 * permission, and feeds two GPS fixes five seconds apart. Next it starts the CaptureService the
 * activity asked for and captures the map. Finally it lowers the battery while advancing the
 * looper a minute at a time, so the recorder stores a sample each minute, and renders
 * BatteryChartActivity.
 */
package com.dravatix.applications.trifa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: Robolectric acts as the phone. Run with mvn test -Dtest=PhoneStart; it writes
 * target/map_screen.png and target/battery_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class PhoneStart
{
    @Test
    public void start() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        /* the phone's clock starts near 0: set it to this machine's time */
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        /* a friend's marker, as the part of the program that receives friends' locations would put it */
        final FadeDirectedLocationOverlay friend = new FadeDirectedLocationOverlay(app);
        friend.setLocation(new GeoPoint(48.2115, 16.3775));
        friend.setBearing(220);
        friend.setNickname("Friend");
        friend.setSpeedIndicator(24.0f, true);
        // The marker's time is set eight minutes before the shadow clock's now.
        friend.timestamp_ms = ShadowSystem.currentTimeMillis() - 8 * 60 * 1000;
        final CaptureService.remote_location_overlay_entry entry = new CaptureService.remote_location_overlay_entry();
        entry.remote_location_overlay = friend;
        CaptureService.remote_location_overlays.put("friend", entry);

        // Made sticky before the service starts, so registerReceiver in record_sample finds 80%.
        battery(80);
        // Granted before create, so onCreate starts updates itself instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only create() runs here, so the map exists and can be taken offline before start and
        // resume.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        /* the phone has no network here: the map shows no tiles */
        MainActivity.map.setUseDataConnection(false);
        main.start().resume().visible();

        final LocationManager location_manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        fix(location_manager, 48.2080, 16.3710, 3.0f);
        // Five seconds pass between the two fixes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        fix(location_manager, 48.2082, 16.3712, 9.5f);

        // Robolectric records startService without running the service, so the recorded intent is
        // used to build it by hand.
        final Intent service = shadowOf(app).getNextStartedService();
        // create posts the recorder, and the idle below runs it, storing the first battery sample
        // of 80.
        Robolectric.buildService(CaptureService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        screenshot(main.get(), "map_screen.png");

        // Each pass sets a new level and then moves the clock one minute, which runs the recorder
        // once. With the first sample that gives 80, 79, 78, 77, 76 in the ring.
        for (int level = 79; level >= 76; level--)
        {
            battery(level);
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        }

        // setup() takes the activity through create, start, resume and visible in one call.
        final BatteryChartActivity chart = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        screenshot(chart, "battery_screen.png");
    }

    /**
     * A scale of 100 makes the level equal to the percent.
     */
    static void battery(int level)
    {
        final Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    static Location fix(LocationManager location_manager, double lat, double lon, float speed_ms)
    {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed_ms);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the registered listeners. The idle below makes sure
        // onLocationChanged has run before returning.
        shadowOf(location_manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return location;
    }

    private static void screenshot(android.app.Activity activity, String name) throws Exception
    {
        final View root = activity.getWindow().getDecorView();
        // Sized by the decor view, which follows the w400dp-h720dp-xhdpi qualifiers on the class.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does in a Maven build, or opening the
        // stream fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", name)))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name);
    }
}
