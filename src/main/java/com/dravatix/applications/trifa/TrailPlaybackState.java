package com.dravatix.applications.trifa;

/**
 * Global state shared between the playback scrubber and all marker/trail alpha code.
 */
public class TrailPlaybackState {

    /** 0 = live mode; != 0 = playback cursor timestamp in ms */
    public static volatile long playback_timestamp_ms = 0;

    // — Staleness thresholds (ms) ————————————————————————————————————————————————
    public static final long STALE_START_MS      = 5  * 60 * 1000;
    /**
     * Thresholds are 5, 10 and 20 minutes, in ms.
     */
    public static final long STALE_GHOST_MS      = 10 * 60 * 1000;
    public static final long STALE_DEAD_MS       = 20 * 60 * 1000;

    /**
     * Returns true when the app is in playback mode.
     */
    public static boolean isPlaybackActive() {
        // Because 0 means live mode, timestamp 0 can never be a playback position.
        return playback_timestamp_ms != 0;
    }

    /**
     * Calculates the alpha for a given timestamp based on the playback state.
     * If not in playback, uses the provided 'now_ms'.
     */
    public static float alphaForLocationTime(long now_ms, long ts) {
        // A non-positive timestamp means no time is known.
        if (ts <= 0) {
            // no timestamp, consider it fresh
            return 1.0f;
        }

        // In playback, age is measured from the cursor. Points newer than the cursor get a
        // negative age and full alpha.
        final long anchor_time = isPlaybackActive() ? playback_timestamp_ms : now_ms;

        final long age = anchor_time - ts;
        if (age <= STALE_START_MS) {
            return 1.0f;
        }
        if (age <= STALE_GHOST_MS) {
            // interpolate fade start
            final float t = (float) (age - STALE_START_MS) / (STALE_GHOST_MS - STALE_START_MS);
            return 1.0f - (0.45f * t); // fade 1.0 -> 0.55
        }
        if (age <= STALE_DEAD_MS) {
            // interpolate fade dead
            final float t = (float) (age - STALE_GHOST_MS) / (STALE_DEAD_MS - STALE_GHOST_MS);
            return 0.55f - (0.30f * t); // fade 0.55 -> 0.25
        }
        // Beyond 20 minutes alpha stays at this floor and never reaches zero.
        return 0.25f; // ghosted
    }

    /**
     * Convenience: update cursor from a scrubber.
     *
     * @param ts ms timestamp, or 0 to return to live mode
     */
    public static void setPlaybackTimestamp(long ts) {
        playback_timestamp_ms = ts;
    }

    public static void setLive() {
        playback_timestamp_ms = 0;
    }
}
