/*
 * Starts MainActivity with its osmdroid map under Robolectric native graphics and checks the map's
 * location overlays by the pixels they draw. draw renders one overlay alone into a bitmap the size
 * of the map, so two drawings can be compared with sameAs. badgeColor projects a GeoPoint to the
 * screen and samples a pixel inside the badge above it, so tests can check colour and alpha. Setup
 * clears the static overlay registry, forces live playback, advances the clock and only then adds
 * the own latest position at FAR, so fixes dated in the past get positive times. The map, trails
 * and playback state are static and shared, so @After returns playback to live.
 */
package com.dravatix.applications.trifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest
{
    /**
     * Expected badge backgrounds as ARGB, checked channel by channel within a tolerance by
     * assertColor.
     */
    static final int GREY = Color.argb(200, 100, 116, 139);
    static final int GREEN = Color.argb(220, 34, 197, 94);
    static final int ORANGE = Color.argb(220, 249, 115, 22);
    static final GeoPoint HERE = new GeoPoint(48.2080, 16.3710);
    static final GeoPoint FAR = new GeoPoint(48.3080, 16.5710);

    private final Application app = RuntimeEnvironment.getApplication();
    private MapView map;

    @Before
    public void startMap()
    {
        CaptureService.remote_location_overlays.clear();
        MainActivity.PREF__show_navigation_bubble = true;
        TrailPlaybackState.setLive();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Set before start and resume, so the map fetches no tiles over the network during the
        // tests.
        MainActivity.map.setUseDataConnection(false);
        controller.start().resume().visible();
        map = MainActivity.map;
        map.getController().setCenter(HERE);
        /* the phone's clock starts near 0: let an hour pass, so that fixes can be older */
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        /* the own latest position far from the badges under test */
        MainActivity.self_trails.addLocation(FAR.getLatitude(), FAR.getLongitude(), 0, 5, 0, false, 0);
    }

    @After
    public void live()
    {
        TrailPlaybackState.setLive();
    }

    @Test
    public void fixesMoveTheOwnBadgeAndFeedTheTrail()
    {
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Two fixes two seconds apart, with speeds 1.0 and 9.5 m/s, so the second is the newer
        // one.
        Location first = PhoneStart.fix(manager, 48.2000, 16.3600, 1.0f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location second = PhoneStart.fix(manager, 48.2010, 16.3620, 9.5f);

        // getRecentPositions lists newest first, so index 0 is the second fix and index 1 the
        // first.
        List<Location> trail = MainActivity.self_trails.getRecentPositions();
        assertEquals(second.getLatitude(), trail.get(0).getLatitude(), 1e-9);
        assertEquals(first.getLatitude(), trail.get(1).getLatitude(), 1e-9);

        SpeedBadgeOverlay own = null;
        // The last SpeedBadgeOverlay found in the map's overlay list is taken as the own badge.
        for (Overlay overlay : map.getOverlays()) if (overlay instanceof SpeedBadgeOverlay) own = (SpeedBadgeOverlay) overlay;
        /* 9.5 m/s is 34 km/h: orange, at the second fix */
        assertColor(ORANGE, badgeColor(own, new GeoPoint(48.2010, 16.3620)), 3);
        // By this point CaptureService has been started, seen as the next service the application
        // started.
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void speedBadgeColoursTextsAndWhenItShows()
    {
        // Thresholds shown by these cases: 0.6 m/s is grey, 10 green and 20 orange, while without
        // a valid speed even 30 m/s is grey.
        assertColor(GREY, badgeColor(own(0.6f, true, "A"), HERE), 3);
        assertColor(GREEN, badgeColor(own(10f, true, "A"), HERE), 3);
        assertColor(ORANGE, badgeColor(own(20f, true, "A"), HERE), 3);
        assertColor(GREY, badgeColor(own(30f, false, "A"), HERE), 3);
        /* "--" without speed, not the speed */
        assertFalse(draw(own(0f, false, "A")).sameAs(draw(own(0f, true, "A"))));
        // An empty nickname draws the same as "Unknown".
        assertTrue(draw(own(5f, true, "")).sameAs(draw(own(5f, true, "Unknown"))));
        // Nicknames are cut at twelve characters: fifteen draw like twelve, while eleven draw
        // differently.
        assertTrue(draw(own(5f, true, "ABCDEFGHIJKLMNO")).sameAs(draw(own(5f, true, "ABCDEFGHIJKL"))));
        assertFalse(draw(own(5f, true, "ABCDEFGHIJK")).sameAs(draw(own(5f, true, "ABCDEFGHIJKL"))));

        // A blank bitmap to compare with: an overlay with no position draws nothing, and neither
        // does a positioned one while the navigation bubble preference is off.
        Bitmap empty = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(draw(new SpeedBadgeOverlay(map)).sameAs(empty));
        // The preference is static; setup sets it back to true for the next test.
        MainActivity.PREF__show_navigation_bubble = false;
        assertTrue(draw(own(5f, true, "A")).sameAs(empty));
        // A friend whose timestamp is 0 draws only its arrow, just like one with no speed or
        // nickname set.
        assertTrue(draw(friend(HERE, 0)).sameAs(draw(friendArrowOnly(HERE))));
    }

    @Test
    public void friendMarkerFadesWithAgeAndAgainstThePlaybackCursor()
    {
        // The clock stands one hour past its start, from setup.
        long now = ShadowSystem.currentTimeMillis();
        assertEquals(220, Color.alpha(badgeColor(friend(HERE, now), HERE)), 2);
        // The friend badge's 220 alpha is scaled by the fade: 15 minutes old gives 102/255 (0.4),
        // 30 minutes gives 63/255 (about 0.25).
        assertEquals(220 * 102 / 255, Color.alpha(badgeColor(friend(HERE, now - 15 * 60000), HERE)), 2);
        assertEquals(220 * 63 / 255, Color.alpha(badgeColor(friend(HERE, now - 30 * 60000), HERE)), 2);

        // With the cursor at now − 29 min, a fix at now − 30 min is one minute from it, inside the
        // full-strength span, so it is back at 220.
        TrailPlaybackState.setPlaybackTimestamp(now - 29 * 60000);
        assertEquals(220, Color.alpha(badgeColor(friend(HERE, now - 30 * 60000), HERE)), 2);
    }

    @Test
    public void fadedMarkerLeavesNoLayerOpen()
    {
        // Draws the whole map onto its own canvas, then checks that the save count is unchanged
        // and that a later opaque blue square lands as pure blue, which a layer left open by the
        // faded marker would blend.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int before = canvas.getSaveCount();
        map.getOverlays().add(friend(HERE, ShadowSystem.currentTimeMillis() - 30 * 60000));
        map.draw(canvas);
        Paint opaque = new Paint();
        opaque.setColor(Color.BLUE);
        canvas.drawRect(0, 0, 10, 10, opaque);
        assertEquals(before, canvas.getSaveCount());
        assertEquals(Color.BLUE, bitmap.getPixel(5, 5));
    }

    @Test
    public void badgeOverAnotherMarkerOrTheOwnPositionIsDrawnAt40Percent()
    {
        long now = ShadowSystem.currentTimeMillis();
        /* a friend's badge over the own latest position */
        MainActivity.self_trails.addLocation(HERE.getLatitude(), HERE.getLongitude(), 0, 5, 0, false, 0);
        // 88 is 220 × 0.4, the friend's badge lying over the own latest position at HERE.
        assertEquals(88, Color.alpha(badgeColor(friend(HERE, now), HERE)), 2);
        // Moves the own latest position back to FAR, so the next cases are about markers only.
        MainActivity.self_trails.addLocation(FAR.getLatitude(), FAR.getLongitude(), 0, 5, 0, false, 0);

        /* not over its own marker */
        FadeDirectedLocationOverlay friend = friend(HERE, now);
        CaptureService.remote_location_overlay_entry entry = new CaptureService.remote_location_overlay_entry();
        entry.remote_location_overlay = friend;
        // Registering the friend in CaptureService.remote_location_overlays makes its marker one
        // that badges are checked against; its own badge at HERE still stays at 220.
        CaptureService.remote_location_overlays.put("friend", entry);
        assertEquals(220, Color.alpha(badgeColor(friend, HERE)), 2);

        /* the own badge over that friend's marker */
        assertEquals(88, Color.alpha(badgeColor(own(10f, true, "A"), HERE)), 2);
    }

    @Test
    public void mapPaintWrapperInvalidatesTheMap()
    {
        final boolean[] invalidated = {false};
        // Replaces the static map with a MapView whose invalidate only records the call, showing
        // that MapPaintWrapper.invalidate reaches MainActivity.map.
        MainActivity.map = new MapView(app)
        {
            @Override
            public void invalidate()
            {
                invalidated[0] = true;
            }
        };
        MapPaintWrapper.invalidate();
        assertTrue(invalidated[0]);
    }

    /**
     * Own badge at HERE with the given speed in m/s, validity flag and nickname.
     */
    private SpeedBadgeOverlay own(float speed, boolean has_speed, String nickname)
    {
        SpeedBadgeOverlay overlay = new SpeedBadgeOverlay(map);
        overlay.setPosition(HERE);
        overlay.setSpeed(speed, has_speed);
        overlay.setNickname(nickname);
        return overlay;
    }

    /**
     * Friend marker with a badge: speed 10 m/s marked valid, nickname "A", and the given fix time
     * in ms, which drives the fade.
     */
    private FadeDirectedLocationOverlay friend(GeoPoint where, long timestamp)
    {
        FadeDirectedLocationOverlay overlay = friendArrowOnly(where);
        overlay.timestamp_ms = timestamp;
        overlay.setSpeedIndicator(10f, true);
        overlay.setNickname("A");
        return overlay;
    }

    private FadeDirectedLocationOverlay friendArrowOnly(GeoPoint where)
    {
        FadeDirectedLocationOverlay overlay = new FadeDirectedLocationOverlay(app);
        overlay.setLocation(where);
        return overlay;
    }

    /**
     * Renders one overlay alone, with the live map's projection, into a transparent bitmap of the
     * map's size.
     */
    private Bitmap draw(Overlay overlay)
    {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap), map.getProjection());
        return bitmap;
    }

    /** the badge's background, left of its text: it is 60 dp wide, its bottom 38 dp above the point */
    private int badgeColor(Overlay overlay, GeoPoint where)
    {
        // The point minus 26 dp across and 60 dp up lies inside the badge, which reaches 30 dp
        // either side; the (int) casts truncate the scaled offsets to whole pixels.
        Point point = map.getProjection().toPixels(where, null);
        float density = app.getResources().getDisplayMetrics().density;
        return draw(overlay).getPixel(point.x - (int) (26 * density), point.y - (int) (60 * density));
    }

    /**
     * Each ARGB channel is compared on its own, so the tolerance holds per channel and not on the
     * packed int.
     */
    static void assertColor(int expected, int actual, int tolerance)
    {
        assertEquals(Color.alpha(expected), Color.alpha(actual), tolerance);
        assertEquals(Color.red(expected), Color.red(actual), tolerance);
        assertEquals(Color.green(expected), Color.green(actual), tolerance);
        assertEquals(Color.blue(expected), Color.blue(actual), tolerance);
    }
}
