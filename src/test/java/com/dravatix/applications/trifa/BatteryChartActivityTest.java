/*
 * Robolectric tests of the battery screen. They cover export to a chosen folder through a local
 * documents provider, the chart line drawn across the ring's wrap, the drain-rate results and
 * remaining-time texts, clamped pinch zoom, and Up navigation. Before each test the shared globals
 * are reset and the clock is moved forward. put fills the battery ring directly, in the same way
 * CaptureService does, so each case controls its exact samples and times.
 */
package com.dravatix.applications.trifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubs.LocalFolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryChartActivityTest
{
    /**
     * Colour of the battery line, compared with a tolerance of 12.
     */
    private static final int GREEN = 0xFF4CAF50;
    private static final long MINUTE = 60000;

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Turns dp-based expectations into pixels.
     */
    private final float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    private long now;

    @Before
    public void tenHoursIntoTheDay()
    {
        // TRIFAGlobals is all static, so it is reset before each test to keep earlier samples out.
        CaptureServiceTest.resetGlobals();
        // Moves the clock far enough that samples dated up to an hour back still come after its
        // start.
        ShadowLooper.idleMainLooper(12, TimeUnit.HOURS);
        now = ShadowSystem.currentTimeMillis();
    }

    /* ---------- export ---------- */

    @Test
    public void firstExportAsksForAFolderThenWritesTheChart() throws Exception
    {
        put(now - 30 * MINUTE, 90);
        put(now, 80);
        BatteryChartActivity activity = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        File folder = temporary.newFolder("exports");
        Uri tree = LocalFolderDocumentsProvider.install(folder);

        // No folder is stored yet, so the first tap must open the picker.
        activity.findViewById(R.id.fab_battery_export).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Hands the picked tree back to the activity as the system would after the user chooses
        // it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));

        // The save may finish after the click returns, so the toast is polled for.
        String toast = awaitToast();
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertEquals("Saved: " + files[0].getName(), toast);
        // Date as eight digits and time as six, for example battery_chart_20240101_093000.png.
        assertTrue(files[0].getName().matches("battery_chart_\\d{8}_\\d{6}\\.png"));
        Bitmap png = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals((int) (605 * 13 * density), png.getWidth());

        /* the remembered folder is used without asking again */
        ShadowToast.reset();
        // Moving on a second keeps the next name, stamped to the second, from matching the first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.fab_battery_export).performClick();
        // Null shows that no picker was started the second time.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(awaitToast().startsWith("Saved: "));
        assertEquals(2, folder.listFiles().length);
    }

    @Test
    public void longPressPicksANewFolder() throws Exception
    {
        BatteryChartActivity activity = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        Uri tree = LocalFolderDocumentsProvider.install(temporary.newFolder("other"));
        // A long press opens the picker whether or not a folder is stored.
        activity.findViewById(R.id.fab_battery_export).performLongClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Export folder updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPickerToastsAndALaterTapAsksAgain()
    {
        BatteryChartActivity activity = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        activity.findViewById(R.id.fab_battery_export).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel with no data reaches the null-tree branch of handleActivityResult, which
        // reports this message.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No export folder selected", ShadowToast.getTextOfLatestToast());

        // Nothing was stored, so the picker is asked for again.
        activity.findViewById(R.id.fab_battery_export).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /* ---------- chart ---------- */

    @Test
    public void chartDrawsTheBatteryLineAcrossTheRingsWrap()
    {
        /* slots 598, 599, 0 and 1 */
        TRIFAGlobals.battery_history_index = 598;
        put(now - 40 * MINUTE, 90);
        put(now - 30 * MINUTE, 80);
        put(now - 20 * MINUTE, 70);
        put(now - 10 * MINUTE, 60);
        // Four writes from 598 wrap through 599 and 0 to 1, leaving the index at 2.
        assertEquals(2, TRIFAGlobals.battery_history_index);

        BatteryChartView chart = chart();
        Bitmap bitmap = draw(chart);
        // A value of p percent is drawn p of the chart height above the x axis, so 70% is 0.7
        // times chartHeight above xAxisY.
        float xAxisY = BatteryChartView.getXAxisY(400, density);
        float chartHeight = 400 - 60 * density;
        MapTest.assertColor(GREEN, bitmap.getPixel((int) chart.getXForTimestamp(now - 20 * MINUTE), (int) (xAxisY - 0.7f * chartHeight)), 12);
        MapTest.assertColor(GREEN, bitmap.getPixel((int) chart.getXForTimestamp(now - 10 * MINUTE), (int) (xAxisY - 0.6f * chartHeight)), 12);
        /* oldest to newest over the wrap: 30% in 30 minutes */
        assertEquals(60f, BatteryChartView.calculateBatteryDrainRate(), 0.01f);
        // With data there are no light placeholder pixels. After the reset an empty chart shows
        // more than 50.
        assertEquals(0, lightPixelsAtHalfHeight(bitmap));

        CaptureServiceTest.resetGlobals();
        assertTrue(lightPixelsAtHalfHeight(draw(chart())) > 50);
    }

    @Test
    public void drainRateNeedsTwoSamplesAMinuteApartAndAPlausibleDrop()
    {
        put(now - 10 * MINUTE, 50);
        // A single sample gives no rate.
        assertEquals(BatteryChartView.RATE_INVALID, BatteryChartView.calculateBatteryDrainRate(), 0);
        put(now - 10 * MINUTE + 30000, 49);
        // A second sample only 30 s after the first is still not enough.
        assertEquals(BatteryChartView.RATE_INVALID, BatteryChartView.calculateBatteryDrainRate(), 0);
        put(now, 50);
        // From 50 back to 50 is no drop, which is reported as charging.
        assertEquals(BatteryChartView.RATE_CHARGING, BatteryChartView.calculateBatteryDrainRate(), 0);
        put(now + MINUTE, 20);
        /* 30% in 11 minutes is over 100% an hour */
        assertEquals(BatteryChartView.RATE_INVALID, BatteryChartView.calculateBatteryDrainRate(), 0);
    }

    @Test
    public void remainingTimeTexts()
    {
        // -99 is the value before any battery reading.
        assertEquals("Waiting for battery data...", estimate(-99));
        put(now - 60 * MINUTE, 40);
        // One sample gives no rate yet.
        assertEquals("Calculating battery drain rate...", estimate(40));
        put(now, 41);
        // A rise from 40 to 41 counts as charging or idle.
        assertEquals("Phone is charging or idle", estimate(41));

        // 10% is already under the 15% limit.
        assertEquals("Battery is already below 15%", estimateAfterAnHour(12, 10));
        // 2% an hour leaves 25% above the limit: 12.5 hours.
        assertEquals("Est. time until <15%: 12 hours 30 minutes", estimateAfterAnHour(42, 40));
        // 3% an hour leaves 75%: 25 hours, written as 1 day and 1 hour.
        assertEquals("Est. time until <15%: 1 days 1 hours", estimateAfterAnHour(93, 90));
    }

    /* ---------- zoom, scroll, navigation ---------- */

    @Test
    public void pinchIsClampedAndKeepsTheTimeUnderTheFingers()
    {
        BatteryChartActivity activity = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        // Lets the layout and initial scroll that were posted run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        HorizontalScrollView scroll = (HorizontalScrollView) root.getChildAt(0);
        BatteryChartView chart = (BatteryChartView) scroll.getChildAt(0);
        assertEquals((int) (605 * 6 * density), chart.getWidth());
        /* opens scrolled to now */
        assertEquals(chart.getWidth() - scroll.getWidth(), scroll.getScrollX());

        // Middle of the visible part of the chart. Turning it into a time and back must land
        // within 1 px.
        float focus = scroll.getScrollX() + scroll.getWidth() / 2f;
        long timeUnderFingers = chart.getTimestampAtX(focus);
        assertEquals(focus, chart.getXForTimestamp(timeUnderFingers), 1);
        // Doubling the finger span roughly doubles the chart's width.
        pinch(chart, focus, 300, 600);
        assertEquals((int) (605 * 12 * density), chart.getWidth(), 2 * 605 * density);
        // The time that was under the fingers stays at the middle of the view, within 3 px.
        assertEquals(scroll.getWidth() / 2f, chart.getXForTimestamp(timeUnderFingers) - scroll.getScrollX(), 3);

        pinch(chart, scroll.getScrollX() + 100, 200, 6400);
        // A 32-fold spread stops at the upper limit.
        assertEquals((int) (605 * 60 * density), chart.getWidth());
        pinch(chart, scroll.getScrollX() + 100, 3200, 200);
        pinch(chart, scroll.getScrollX() + 100, 3200, 200);
        // Two shrinks of one sixteenth each stop at the lower limit.
        assertEquals((int) (605 * 2 * density), chart.getWidth());
    }

    @Test
    public void upNavigationClosesTheScreen()
    {
        BatteryChartActivity activity = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        // The home item is the action bar's Up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /* ---------- helpers ---------- */

    private static void put(long ts, float pct)
    {
        // The same ring write as record_sample: wrap at 600 and cap the count.
        int i = TRIFAGlobals.battery_history_index;
        TRIFAGlobals.battery_history[i] = pct;
        TRIFAGlobals.battery_history_ts[i] = ts;
        TRIFAGlobals.battery_history_index = (i + 1) % 600;
        TRIFAGlobals.battery_history_count = Math.min(600, TRIFAGlobals.battery_history_count + 1);
    }

    private static String estimate(int percent)
    {
        TRIFAGlobals.global_battery_percent = percent;
        BatteryChartActivity activity = Robolectric.buildActivity(BatteryChartActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the screen's root is the estimate text, and child 0 is the scroll view.
        return ((TextView) root.getChildAt(1)).getText().toString();
    }

    /** the estimate after the battery fell from one percent to another over the last hour */
    private String estimateAfterAnHour(int from, int to)
    {
        // Reset so only these two samples count.
        CaptureServiceTest.resetGlobals();
        put(now - 60 * MINUTE, from);
        put(now, to);
        return estimate(to);
    }

    private BatteryChartView chart()
    {
        BatteryChartView chart = new BatteryChartView(RuntimeEnvironment.getApplication());
        chart.setDpPerMinute(2);
        // An unspecified width lets the chart choose its own width for 2 dp a minute. The height
        // is fixed at 400 px.
        chart.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, chart.getMeasuredWidth(), 400);
        return chart;
    }

    private static Bitmap draw(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** the placeholder's light text sits at half height, right of the left margin */
    private int lightPixelsAtHalfHeight(Bitmap bitmap)
    {
        int count = 0;
        // Scans x from the 60 dp margin to 300 dp, and y from 180 to 200 around half of 400. Only
        // pixels high in both red and blue count, which leaves out the green line.
        for (int x = (int) (60 * density); x < 300 * density; x++)
            for (int y = 180; y < 200; y++)
                if (Color.red(bitmap.getPixel(x, y)) > 150 && Color.blue(bitmap.getPixel(x, y)) > 150) count++;
        return count;
    }

    private static String awaitToast() throws InterruptedException
    {
        // Up to 400 waits of 50 ms, about 20 s. The real sleeps let other threads finish, and
        // idling runs what they post back.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** two fingers either side of focus, spreading from one span to another */
    private static void pinch(View chart, float focus, float from, float to)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long time = 0;
        chart.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, 1, properties, focus, from));
        // Pointer index 1 goes in the action's index bits, so this is the second finger coming
        // down.
        chart.dispatchTouchEvent(event(time += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, focus, from));
        for (int step = 1; step <= 10; step++)
            chart.dispatchTouchEvent(event(time += 10, MotionEvent.ACTION_MOVE, 2, properties, focus, from + (to - from) * step / 10));
        chart.dispatchTouchEvent(event(time += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, focus, to));
        // The last event is 10 ms after the previous one.
        chart.dispatchTouchEvent(event(time + 10, MotionEvent.ACTION_UP, 1, properties, focus, to));
        // Runs anything the gesture posted, such as the scroll correction, before asserting.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static MotionEvent event(long time, int action, int pointers, MotionEvent.PointerProperties[] properties, float focus, float span)
    {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++)
        {
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit at focus minus and plus half the span on the same row, so the focus
            // stays put while the span changes.
            coords[i].x = focus + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
