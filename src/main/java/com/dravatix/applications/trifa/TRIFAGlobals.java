package com.dravatix.applications.trifa;

/**
 * Values shared between the recorder (CaptureService) and the battery screen. Each history is a
 * ring of 600 one-minute samples (10 hours): _index is one past the newest, _count up to 600, _ts
 * the sample times in ms.
 */
public class TRIFAGlobals
{
    /* battery percent, -99 until known */
    public static int global_battery_percent = -99;

    public static final float[] battery_history = new float[600];
    public static final long[] battery_history_ts = new long[600];
    public static int battery_history_index = 0;
    public static int battery_history_count = 0;

    /* system CPU time since the previous sample */
    public static final long[] cpu_history = new long[600];
    public static final long[] cpu_history_ts = new long[600];
    public static int cpu_history_index = 0;
    public static int cpu_history_count = 0;

    /* the app's own CPU time since the previous sample */
    public static final long[] app_cpu_history = new long[600];
    public static final long[] app_cpu_history_ts = new long[600];
    public static int app_cpu_history_index = 0;
    public static int app_cpu_history_count = 0;
}
