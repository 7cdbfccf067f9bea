/*
 * Runs as a started service that, once a minute on the main looper, samples the battery percent,
 * the busy jiffies of all CPUs and this process's own CPU time. It writes each sample into its
 * 600-slot ring in TRIFAGlobals. The recorder Runnable posts itself again after each sample.
 * onCreate starts that chain and onDestroy removes it, so sampling lasts exactly as long as the
 * service. CPU values are stored as differences from the previous reading, so the first reading of
 * each only sets a base. The class also holds the static table of friends' markers that
 * MainActivity puts on its map.
 */
package com.dravatix.applications.trifa;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CaptureService extends Service
{
    /**
     * At one sample a minute, the 600 slots of each ring cover ten hours.
     */
    private static final long SAMPLE_INTERVAL_MS = 60 * 1000;

    /**
     * One friend's marker. The table stores these holders rather than the overlays themselves.
     */
    public static class remote_location_overlay_entry
    {
        public FadeDirectedLocationOverlay remote_location_overlay;
    }

    /* friend's id -> its marker; iterated by the map while other threads write */
    public static final Map<String, remote_location_overlay_entry> remote_location_overlays = new ConcurrentHashMap<>();

    /**
     * Bound to the main looper, so every sample and every write to TRIFAGlobals happens on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no earlier reading yet. record_sample writes no delta while this is negative.
     */
    private long last_system_cpu = -1;
    private long last_app_cpu = -1;

    private final Runnable recorder = new Runnable()
    {
        @Override
        public void run()
        {
            record_sample();
            // Reposting after the work makes each gap the sample time plus one minute. onDestroy
            // cancels the pending post.
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // post, not postDelayed, so the first sample is taken at once and the CPU bases are set
        // straight away.
        handler.post(recorder);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Asks the system to restart the service if it is killed. The intent is never read, so a
        // null one on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Without this the pending recorder would keep writing samples after the service is gone.
        handler.removeCallbacks(recorder);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    private void record_sample()
    {
        final long now = System.currentTimeMillis();

        // With a null receiver this registers nothing and just returns the last sticky battery
        // intent, or null if there is none.
        final Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null)
        {
            final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras come back as -1, and a zero scale would divide by zero. Example:
            // level 3 of scale 4 gives 3 * 100 / 4 = 75.
            if (level >= 0 && scale > 0)
            {
                TRIFAGlobals.global_battery_percent = level * 100 / scale;
                final int i = TRIFAGlobals.battery_history_index;
                TRIFAGlobals.battery_history[i] = TRIFAGlobals.global_battery_percent;
                TRIFAGlobals.battery_history_ts[i] = now;
                // The index wraps from 599 to 0, and the count stops growing at 600.
                TRIFAGlobals.battery_history_index = (i + 1) % 600;
                TRIFAGlobals.battery_history_count = Math.min(600, TRIFAGlobals.battery_history_count + 1);
            }
        }

        /* the first sample only sets the base that the next delta is taken from */
        final long system_cpu = read_system_cpu_jiffies();
        if (system_cpu >= 0 && last_system_cpu >= 0)
        {
            final int i = TRIFAGlobals.cpu_history_index;
            // For example, 1000 jiffies then 1600 a minute later stores 600.
            TRIFAGlobals.cpu_history[i] = system_cpu - last_system_cpu;
            TRIFAGlobals.cpu_history_ts[i] = now;
            TRIFAGlobals.cpu_history_index = (i + 1) % 600;
            TRIFAGlobals.cpu_history_count = Math.min(600, TRIFAGlobals.cpu_history_count + 1);
        }
        last_system_cpu = system_cpu;

        // The milliseconds of CPU this process has used, so the stored value is the ms it used
        // during the last minute.
        final long app_cpu = Process.getElapsedCpuTime();
        if (last_app_cpu >= 0)
        {
            final int i = TRIFAGlobals.app_cpu_history_index;
            TRIFAGlobals.app_cpu_history[i] = app_cpu - last_app_cpu;
            TRIFAGlobals.app_cpu_history_ts[i] = now;
            TRIFAGlobals.app_cpu_history_index = (i + 1) % 600;
            TRIFAGlobals.app_cpu_history_count = Math.min(600, TRIFAGlobals.app_cpu_history_count + 1);
        }
        last_app_cpu = app_cpu;
    }

    /**
     * Busy jiffies of all CPUs from the first line of /proc/stat, or -1 where it can't be read.
     */
    private static long read_system_cpu_jiffies()
    {
        // Any failure gives -1. That covers a missing file, a null first line (which throws on
        // trim) and an unparsable field. The reader is closed either way.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat")))
        {
            final String[] f = reader.readLine().trim().split("\\s+");
            long busy = 0;
            // f[0] is the "cpu" label. Fields 1 to 8 are summed, except idle and iowait, and the
            // bound stops the loop before the guest fields.
            for (int k = 1; k < f.length && k <= 8; k++)
            {
                /* fields 4 and 5 are idle and iowait; 9 and 10 (guest) are counted in user */
                if (k != 4 && k != 5)
                {
                    busy += Long.parseLong(f[k]);
                }
            }
            return busy;
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
