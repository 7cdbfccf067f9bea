/*
 * Keeps the device's own recent locations in a concurrent deque, newest first. Each insert prunes
 * the deque to the last hour and at most 1000 entries. Writers use addLocation or updateLocation,
 * and readers get a copied list from getRecentPositions. Both sides lock on the deque, so a
 * snapshot never sees a half-pruned state.
 */
package com.dravatix.applications.trifa;

import android.location.Location;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ThreadSafeSelfTrails {
    private final Deque<Location> selfLocations = new ConcurrentLinkedDeque<>();

    public void addLocation(final double lat, final double lon, final long time, 
                            final float accuracy, final float bearing, final boolean has_bearing, final float speed) 
    {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A time of zero or less becomes the current clock, so the pruning does not count the
        // entry as older than an hour.
        long t = time;
        if (t <= 0) {
            t = System.currentTimeMillis();
        }
        location.setTime(t);
        location.setAccuracy(accuracy);
        if (has_bearing) {
            location.setBearing(bearing);
        }
        location.setSpeed(speed);
        
        this.updateLocation(location);
    }

    public void addLocation(final Location location) {
        if (location == null) return;
        // Stores a copy, so later changes to the caller's Location do not alter the trail.
        this.updateLocation(new Location(location));
    }

    public void updateLocation(final Location location) {
        if (location == null) {
            return;
        }

        synchronized (this.selfLocations) {
            this.selfLocations.addFirst(location);

            // remove old locations
            long one_hour_ago = System.currentTimeMillis() - (60L * 60L * 1000L); // 1hr ago
            try {
                // Pruning starts at the oldest end and stops at the first entry within the hour,
                // so an older entry stored after newer ones stays until it reaches the end.
                while (!this.selfLocations.isEmpty() && (this.selfLocations.peekLast().getTime() < one_hour_ago)) {
                    this.selfLocations.removeLast();
                }
            } catch (final Exception exception) {
                // nothing
            }

            // also, trim list to max 1000 items (for memory safety)
            final int max_length = 1000;
            while (this.selfLocations.size() > max_length) {
                this.selfLocations.removeLast();
            }
        }
    }

    /**
     * Get a snapshot of recent positions.
     * Safe to iterate without external locking.
     */
    public List<Location> getRecentPositions() {
        synchronized (this.selfLocations) {
            return new ArrayList<>(this.selfLocations);
        }
    }
}
