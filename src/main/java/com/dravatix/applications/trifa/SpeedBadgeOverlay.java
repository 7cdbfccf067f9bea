/*
 * Draws a badge with a nickname and speed above one stored map position by passing its state to a
 * SpeedBadgePainter. The setters only store values, and draw renders them on each frame. Nothing
 * is drawn until a position is set, or while the MainActivity bubble preference is off.
 */
package com.dravatix.applications.trifa;

import android.graphics.Canvas;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class SpeedBadgeOverlay extends Overlay {
    
    private final SpeedBadgePainter badge_painter;
    
    private GeoPoint position = null;
    private float speed_kmh = 0.0f;
    private boolean has_speed = false;
    private String nickname = "";
    
    public SpeedBadgeOverlay(MapView map_view) {
        // The painter turns its dp sizes into pixels with this density, which is read once here.
        final float density = map_view.getContext().getResources().getDisplayMetrics().density;
        this.badge_painter = new SpeedBadgePainter(density);
    }
    
    public void setNickname(String name) {
        this.nickname = name;
    }
    
    public void setPosition(GeoPoint pos) {
        this.position = pos;
    }
    
    /**
     * When has_speed_data is false, the badge shows "--" on grey whatever speed holds.
     */
    public void setSpeed(float speed, boolean has_speed_data) {
        this.speed_kmh = speed;
        this.has_speed = has_speed_data;
    }
    
    @Override
    public void draw(Canvas canvas, Projection proj) {
        if (position == null || !MainActivity.PREF__show_navigation_bubble) {
            return;
        }
        
        // no self overlay is passed, so the check against the own position is skipped
        badge_painter.draw(canvas, proj, position, speed_kmh, has_speed, nickname, null);
    }
}
