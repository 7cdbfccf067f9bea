/*
 * Checks three pieces used by the trails on their own: ThreadSafeSelfTrails' list of own
 * positions, the alpha TrailPlaybackState gives a fix by its age, and DynamicTextThumbDrawable's
 * redraws and text. The trail and alpha cases work on millisecond times relative to a now.
 * Playback state is static, so @After returns it to live after each test.
 */
package com.dravatix.applications.trifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailsTest
{
    private static final long MINUTE = 60000;

    @After
    public void live()
    {
        TrailPlaybackState.setLive();
    }

    @Test
    public void selfTrailKeepsCopiesNewestFirstForAnHourAndAThousand()
    {
        // Two hours pass first, so that now − 61 minutes is a positive time.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        long now = ShadowSystem.currentTimeMillis();
        ThreadSafeSelfTrails trails = new ThreadSafeSelfTrails();

        // A fix 61 minutes old is dropped on add, being outside the hour that is kept.
        trails.addLocation(1, 1, now - 61 * MINUTE, 5, 0, false, 0);
        assertTrue(trails.getRecentPositions().isEmpty());

        trails.addLocation(2, 2, 0, 5, 90, true, 3);
        Location given = new Location("gps");
        given.setLatitude(3);
        given.setTime(now);
        // Changing given after the add leaves the stored latitude at 3, so the trail keeps a copy.
        trails.addLocation(given);
        given.setLatitude(4);

        List<Location> recent = trails.getRecentPositions();
        assertEquals(3, recent.get(0).getLatitude(), 0);
        assertEquals(2, recent.get(1).getLatitude(), 0);
        /* a missing time is taken as now; a bearing only when given */
        assertEquals(now, recent.get(1).getTime());
        assertTrue(recent.get(1).hasBearing());
        // Clearing the returned list leaves the trail at two entries, because getRecentPositions
        // hands out a separate list.
        recent.clear();
        assertEquals(2, trails.getRecentPositions().size());

        // 1005 more adds with latitudes 0 to 1004 leave the newest thousand, latitudes 1004 down
        // to 5; the two earlier entries and latitudes 0 to 4 are gone.
        for (int i = 0; i < 1005; i++) trails.addLocation(i, 0, now, 5, 0, false, 0);
        recent = trails.getRecentPositions();
        assertEquals(1000, recent.size());
        assertEquals(1004, recent.get(0).getLatitude(), 0);
    }

    @Test
    public void alphaFadesAtFiveTenAndTwentyMinutesFromNowOrTheCursor()
    {
        // Time 0 gives 1; up to 5 min old stays 1, then falls linearly to 0.55 at 10 min (7.5 min,
        // halfway, gives 0.775), then to 0.25 at 20 min and stays 0.25 beyond.
        long now = 100 * MINUTE;
        assertEquals(1f, TrailPlaybackState.alphaForLocationTime(now, 0), 0);
        assertEquals(1f, TrailPlaybackState.alphaForLocationTime(now, now - 5 * MINUTE), 0);
        assertEquals(0.775f, TrailPlaybackState.alphaForLocationTime(now, now - 15 * MINUTE / 2), 0.001f);
        assertEquals(0.55f, TrailPlaybackState.alphaForLocationTime(now, now - 10 * MINUTE), 0.001f);
        assertEquals(0.25f, TrailPlaybackState.alphaForLocationTime(now, now - 20 * MINUTE), 0.001f);
        assertEquals(0.25f, TrailPlaybackState.alphaForLocationTime(now, now - 90 * MINUTE), 0);

        // With the cursor at now − 80 min, age is taken from the cursor: a fix at now − 90 min is
        // 10 min before it and gets 0.55, while one 10 min after it gets 1.
        TrailPlaybackState.setPlaybackTimestamp(now - 80 * MINUTE);
        assertTrue(TrailPlaybackState.isPlaybackActive());
        assertEquals(0.55f, TrailPlaybackState.alphaForLocationTime(now, now - 90 * MINUTE), 0.001f);
        assertEquals(1f, TrailPlaybackState.alphaForLocationTime(now, now - 70 * MINUTE), 0);
        TrailPlaybackState.setLive();
        assertFalse(TrailPlaybackState.isPlaybackActive());
    }

    @Test
    public void thumbRedrawsOnAChangeOnlyAndShowsTextWhenAsked()
    {
        DynamicTextThumbDrawable thumb = new DynamicTextThumbDrawable(2f);
        final int[] redraws = {0};
        thumb.setCallback(new Drawable.Callback()
        {
            @Override public void invalidateDrawable(Drawable who) { redraws[0]++; }
            @Override public void scheduleDrawable(Drawable who, Runnable what, long when) {}
            @Override public void unscheduleDrawable(Drawable who, Runnable what) {}
        });
        thumb.updateState(Color.RED, 12f, "5m", false);
        // The repeated identical state makes no second invalidate; only a changed argument, here
        // the show-text flag, causes one.
        thumb.updateState(Color.RED, 12f, "5m", false);
        assertEquals(1, redraws[0]);
        thumb.updateState(Color.RED, 12f, "5m", true);
        assertEquals(2, redraws[0]);

        // shown is drawn with the text and hidden without it; empty text with the flag on draws
        // the same as hidden, and the centre pixel is pure red, the given colour.
        Bitmap shown = draw(thumb);
        thumb.updateState(Color.RED, 12f, "5m", false);
        Bitmap hidden = draw(thumb);
        thumb.updateState(Color.RED, 12f, "", true);
        assertFalse(shown.sameAs(hidden));
        assertTrue(draw(thumb).sameAs(hidden));
        assertEquals(Color.RED, hidden.getPixel(44, 44));
    }

    private static Bitmap draw(Drawable drawable)
    {
        // 88 by 88 pixels, with the bounds set to match so the thumb fills the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(88, 88, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 88, 88);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
