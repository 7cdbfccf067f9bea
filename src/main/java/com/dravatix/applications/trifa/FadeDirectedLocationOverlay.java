/*
 * A direction-arrow map overlay that fades with the age of timestamp_ms and can draw a speed and
 * nickname badge beside the arrow. setLocation keeps its own copy of the position for the badge,
 * and the speed values are only stored. Each draw computes an alpha from the current clock and
 * timestamp_ms, then draws the arrow and badge into one faded layer.
 */
package com.dravatix.applications.trifa;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

public class FadeDirectedLocationOverlay extends DirectedLocationOverlay
{
    /**
     * Read on every draw to work out the fade, so updating it only takes effect on the next
     * repaint.
     */
    public long timestamp_ms = 0;
    private GeoPoint current_pos = null;
    private String nickname = "";
    private final SpeedBadgePainter badge_painter;
    // speedometer indicator
    private float speed_kmh = 0.0F;
    private boolean has_speed = false;

    public FadeDirectedLocationOverlay(Context context)
    {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        this.badge_painter = new SpeedBadgePainter(density);
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    @Override
    public void setLocation(GeoPoint loc)
    {
        this.current_pos = loc;
        super.setLocation(loc);
    }

    public void setSpeedIndicator(float speed_kmh, boolean has_speed)
    {
        this.speed_kmh = speed_kmh;
        this.has_speed = has_speed;
    }

    @Override
    public void draw(Canvas canvas, Projection projection)
    {
        float alpha = TrailPlaybackState.alphaForLocationTime(System.currentTimeMillis(), timestamp_ms);
        // When alpha lies in 0..1 this scales it to 0..255, truncating, so 0.5 gives 127.
        int alpha_int = (int) (alpha * 255.0F);
        // Saving before the layer lets restoreToCount in finally pop both the layer and the save,
        // even if drawing throws.
        final int saved = canvas.save();
        try
        {
            // The layer covers the whole canvas, so the arrow and the badge fade together.
            canvas.saveLayerAlpha(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), alpha_int);
            super.draw(canvas, projection);
            // current_pos stays null until setLocation is first called.
            if (this.current_pos != null && MainActivity.PREF__show_navigation_bubble)
            {
                this.badge_painter.draw(canvas, projection, this.current_pos, this.speed_kmh, this.has_speed, this.nickname, this);
            }
        }
        finally
        {
            canvas.restoreToCount(saved);
        }
    }
}
