/*
 * Drives the capture service under Robolectric's paused main looper and checks what it writes into
 * the shared TRIFAGlobals rings. The service takes one battery sample at start and then one per
 * simulated minute, the CPU rings run one sample behind, and no sample is taken after destroy.
 * PhoneStart.battery sets the level the service reads next, and idling the looper by a span runs
 * the service's posts that fall due in it. The rings are static, so each test starts from cleared
 * rings.
 */
package com.dravatix.applications.trifa;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest
{
    @Before
    public void noHistory()
    {
        resetGlobals();
    }

    /**
     * Index and count go back to 0 together with the arrays, so the next sample lands in slot 0
     * and counts as the first; it is static so other tests in the package can call it.
     */
    static void resetGlobals()
    {
        TRIFAGlobals.global_battery_percent = -99;
        Arrays.fill(TRIFAGlobals.battery_history, 0);
        Arrays.fill(TRIFAGlobals.battery_history_ts, 0);
        TRIFAGlobals.battery_history_index = TRIFAGlobals.battery_history_count = 0;
        Arrays.fill(TRIFAGlobals.cpu_history_ts, 0);
        TRIFAGlobals.cpu_history_index = TRIFAGlobals.cpu_history_count = 0;
        Arrays.fill(TRIFAGlobals.app_cpu_history_ts, 0);
        TRIFAGlobals.app_cpu_history_index = TRIFAGlobals.app_cpu_history_count = 0;
    }

    @Test
    public void recordsTheBatteryOnceAMinuteUntilDestroyed()
    {
        PhoneStart.battery(80);
        long start = ShadowSystem.currentTimeMillis();
        // The first sample comes from starting the service; idling without a span runs what it
        // posted without moving the clock, so sample 0 is stamped at start.
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        PhoneStart.battery(79);
        // Advancing one minute runs the next sample, at start + 60000, with the 79 set just before
        // it.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        PhoneStart.battery(78);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        assertEquals(78, TRIFAGlobals.global_battery_percent);
        assertEquals(3, TRIFAGlobals.battery_history_count);
        assertEquals(3, TRIFAGlobals.battery_history_index);
        for (int i = 0; i < 3; i++)
        {
            assertEquals(80 - i, TRIFAGlobals.battery_history[i], 0);
            // With the clock paused, each sample is stamped when its post runs, giving start,
            // start + 60000 and start + 120000.
            assertEquals(start + i * 60000, TRIFAGlobals.battery_history_ts[i]);
        }
        /* 2% in 2 minutes */
        assertEquals(60f, BatteryChartView.calculateBatteryDrainRate(), 0.01f);
        /* the CPU rings start with the second sample, a difference to the first */
        assertEquals(2, TRIFAGlobals.app_cpu_history_count);
        // Entry 1 carries start + 120000, the time of the third battery sample, which closes the
        // second difference.
        assertEquals(start + 120000, TRIFAGlobals.app_cpu_history_ts[1]);

        service.destroy();
        // Five more minutes would hold five more samples if any still ran; the count staying at 3
        // shows none did after destroy.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(3, TRIFAGlobals.battery_history_count);
    }

    @Test
    public void ringWrapsAt600AndCountStaysAt600()
    {
        // The ring is full and one slot before its end, so a single sample tests both the wrap and
        // the cap on the count.
        TRIFAGlobals.battery_history_index = 599;
        TRIFAGlobals.battery_history_count = 600;
        PhoneStart.battery(55);
        Robolectric.buildService(CaptureService.class).create();
        ShadowLooper.idleMainLooper();
        assertEquals(55, TRIFAGlobals.battery_history[599], 0);
        // The write goes to slot 599 and the index wraps to 0, the ring being 600 slots long.
        assertEquals(0, TRIFAGlobals.battery_history_index);
        assertEquals(600, TRIFAGlobals.battery_history_count);
    }
}
