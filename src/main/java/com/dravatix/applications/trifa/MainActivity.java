/*
 * Shows a full-screen osmdroid map and starts CaptureService. On each GPS fix it adds the fix to
 * self_trails, moves the own speed badge, centres the map and asks for a redraw. Location updates
 * start either in onCreate, when the permission is already granted, or after the permission
 * answer. Friends' markers are copied from CaptureService's table once, in onCreate, so markers
 * added later are not put on the map by this class. map is static, so code outside the activity
 * can reach the map once onCreate has run.
 */
package com.dravatix.applications.trifa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MainActivity extends AppCompatActivity implements LocationListener
{
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to this request.
     */
    private static final int REQ_LOCATION = 1;

    /**
     * Null until onCreate runs.
     */
    public static MapView map = null;
    public static boolean PREF__show_navigation_bubble = true;
    public static final ThreadSafeSelfTrails self_trails = new ThreadSafeSelfTrails();

    private SpeedBadgeOverlay own_badge;
    private LocationManager location_manager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // osmdroid's tile servers ask every app to name itself, before the map is made.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        Configuration.getInstance().setUserAgentValue(BuildConfig.APPLICATION_ID);

        map = new MapView(this);
        map.setMultiTouchControls(true);
        map.getController().setZoom(16.0);

        /* friends' markers first, so the own badge is drawn on top of them */
        for (CaptureService.remote_location_overlay_entry entry : CaptureService.remote_location_overlays.values())
        {
            map.getOverlays().add(entry.remote_location_overlay);
        }
        own_badge = new SpeedBadgeOverlay(map);
        map.getOverlays().add(own_badge);
        setContentView(map);

        // A service that is already running gets only another onStartCommand, so recreating the
        // activity does not start a second recorder.
        startService(new Intent(this, CaptureService.class));

        location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            start_location_updates();
        }
        else
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted. A denial starts no updates and does
        // not ask again.
        if (requestCode == REQ_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            start_location_updates();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void start_location_updates()
    {
        // At most one fix about every 1000 ms, whatever the distance moved. With no looper given,
        // callbacks arrive on this thread's looper, which is the main thread.
        location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location)
    {
        self_trails.addLocation(location);
        final GeoPoint pos = new GeoPoint(location.getLatitude(), location.getLongitude());
        own_badge.setPosition(pos);
        // m/s times 3.6 gives km/h, so 9.5 m/s becomes 34.2 km/h. hasSpeed tells the badge whether
        // the value is real.
        own_badge.setSpeed(location.getSpeed() * 3.6f, location.hasSpeed());
        map.getController().setCenter(pos);
        MapPaintWrapper.invalidate();
    }

    /* called on phones before Android 11, where these have no default */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider)
    {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider)
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // osmdroid's MapView needs these lifecycle calls passed on.
        map.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The activity is the listener, so it must unregister itself or it would keep getting
        // fixes after it is destroyed.
        location_manager.removeUpdates(this);
        super.onDestroy();
    }
}
