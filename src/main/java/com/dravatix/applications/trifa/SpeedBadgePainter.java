package com.dravatix.applications.trifa;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

/**
 * Shared rendering logic for speed badges.
 */
public class SpeedBadgePainter {
    
    // Speed gradient thresholds (km/h)
    private static final float SPEED_STATIONARY_MAX_KMH = 1.0f;
    /**
     * Both thresholds are compared with the rounded integer speed: 0 to 1 is grey, 2 to 19 is
     * green, 20 and above is orange.
     */
    private static final float SPEED_DRIVING_MIN_KMH = 20.0f;
    
    // Badge colors (ARGB) with slight transparency
    // No speed = grey (same as stationary)
    private static final int BADGE_COLOR_NO_SPEED = Color.argb(200, 100, 116, 139);   // grey
    private static final int BADGE_COLOR_STATIONARY = Color.argb(200, 100, 116, 139);   // grey
    private static final int BADGE_COLOR_WALKING = Color.argb(220, 34, 197, 94);      // green
    private static final int BADGE_COLOR_DRIVING = Color.argb(220, 249, 115, 22);     // orange
    
    // Badge dimensions (dp)
    private static final float BADGE_PADDING_DP = 16f;
    private static final float BADGE_CORNER_RADIUS_DP = 6f;
    private static final float BADGE_TEXT_SIZE_DP = 16f;
    private static final float BADGE_MIN_WIDTH_DP = 60f;
    private static final float BADGE_HEIGHT_DP = 44f;
    private static final float BADGE_LINE_GAP_DP = 2f;
    /**
     * The badge's bottom edge sits this far above the projected point.
     */
    private static final float BADGE_OFFSET_Y_DP = 38f;  // above the drawn icon position
    private static final int BADGE_TEXT_COLOR = Color.WHITE;
    
    // Collision / Layering Constants
    private static final float ICON_RADIUS_DP = 80f; // Approx icon hit area/visual size
    /**
     * The overlap result is reused until this much time has passed, so layering can lag movement
     * by up to 500 ms.
     */
    private static final long COLLISION_CHECK_INTERVAL_MS = 500;
    
    private final float density;
    private final Paint badge_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badge_rect = new RectF();
    /**
     * These scratch objects are reused on every call, so one painter must not draw from two
     * threads at once.
     */
    private final Point screen_point = new Point();
    private final Point other_pt = new Point();
    
    // Layering state
    private boolean cached_is_overlapping = false;
    /**
     * The overlap state is kept per painter, so each overlay needs its own painter to get its own
     * result.
     */
    private long last_collision_check_time = 0;
    
    public SpeedBadgePainter(float density) {
        this.density = density;
        this.text_paint.setColor(BADGE_TEXT_COLOR);
        this.text_paint.setTextAlign(Paint.Align.CENTER);
        this.text_paint.setFakeBoldText(true);
    }
    
    /**
     * Draw a speed badge above the given geographic point.
     *
     * @param canvas    The canvas to draw on
     * @param proj      The map projection for coordinate conversion
     * @param geo_point The geographic position to draw the badge above
     * @param speed_kmh The speed in km/h
     * @param has_speed Whether valid speed data is available
     * @param name The nickname to draw with [optional]
     * @param self_overlay The overlay instance of *THIS* current icon
     */
    public void draw(Canvas canvas, Projection proj, GeoPoint geo_point, float speed_kmh, boolean has_speed, String name, Object self_overlay) {
        if (geo_point == null) {
            return;
        }
        
        proj.toPixels(geo_point, screen_point);
        
        // Determine color and text
        final int speed_kmh_int = Math.max(0, Math.round(speed_kmh));
        int bgColor = BADGE_COLOR_NO_SPEED;
        if (has_speed) {
            if (speed_kmh_int <= SPEED_STATIONARY_MAX_KMH) {
                bgColor = BADGE_COLOR_STATIONARY;
            }
            else if (speed_kmh_int >= SPEED_DRIVING_MIN_KMH) {
                bgColor = BADGE_COLOR_DRIVING;
            }
            else {
                bgColor = BADGE_COLOR_WALKING;
            }
        }
        String name_to_draw = "";
        // A null or empty name shows "Unknown". Longer names keep their first 12 chars.
        if (name == null || name.isEmpty()) {
            name_to_draw = "Unknown";
        }
        else {
            // max nick length in characters
            final int max_nick_width = 12;
            if (name.length() > max_nick_width) {
                name_to_draw = name.substring(0, max_nick_width);
            }
            else {
                name_to_draw = name;
            }
        }
        // Without speed data the badge shows "--" in grey, whatever speed_kmh holds.
        final String speed_text = has_speed ? String.valueOf(speed_kmh_int) : "--";
        
        // measure width for two lines: nickname and speed
        text_paint.setTextSize(BADGE_TEXT_SIZE_DP * density);
        final float name_text_width = text_paint.measureText(name_to_draw);
        final float speed_text_width = text_paint.measureText(speed_text);
        final float max_text_width = Math.max(name_text_width, speed_text_width);
        
        final float desired_width = max_text_width + (BADGE_PADDING_DP * density);
        // The width fits the wider line plus the padding but never drops below the minimum. At
        // density 2, an 80 px line gives 80 + 32 = 112, so the 120 px minimum is used.
        final float badge_width = Math.max(BADGE_MIN_WIDTH_DP * density, desired_width);
        final float badge_height = BADGE_HEIGHT_DP * density;
        
        // Position badge above the pixel location
        final float badge_left = screen_point.x - (badge_width / 2f);
        // The badge is centered horizontally on the point, and its bottom edge is 38 dp above it.
        final float badge_bottom = screen_point.y - (BADGE_OFFSET_Y_DP * density);
        final float badge_top = badge_bottom - badge_height;
        
        badge_rect.set(badge_left, badge_top, badge_left + badge_width, badge_top + badge_height);
        
        // --- COLLISION CHECK ---
        final long now = System.currentTimeMillis();
        // Overlap is recomputed at most every 500 ms. In between, the last result is kept even if
        // the badge has moved.
        if ((now - last_collision_check_time) >= COLLISION_CHECK_INTERVAL_MS) {
            last_collision_check_time = now;
            // The flag is reset before checking, so a failed or empty check leaves the badge fully
            // opaque.
            cached_is_overlapping = false;
            
            final float icon_radius = ICON_RADIUS_DP * density;
            
            // Rect.intersects needs int coordinates, so the float edges are truncated here.
            final Rect badge_rect_int = new Rect((int) badge_rect.left,
                                                 (int) badge_rect.top,
                                                 (int) badge_rect.right,
                                                 (int) badge_rect.bottom);
            
            // check against own position
            if (self_overlay != null) {
                // Any exception here is swallowed, and the own position then just doesn't count as
                // an overlap.
                try {
                    final List<Location> self_trail = MainActivity.self_trails.getRecentPositions();
                    
                    if (self_trail != null && !self_trail.isEmpty()) {
                        final Location latest_self_location = self_trail.get(0);
                        
                        final double lat = latest_self_location.getLatitude();
                        final double lng = latest_self_location.getLongitude();
                        final GeoPoint gp = new GeoPoint(lat, lng);
                        
                        proj.toPixels(gp, other_pt);
                        
                        if (checkIntersection(badge_rect_int, other_pt.x, other_pt.y, icon_radius)) {
                            cached_is_overlapping = true;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            
            // check against friend overlays position
            if (!cached_is_overlapping) {
                for (CaptureService.remote_location_overlay_entry entry : CaptureService.remote_location_overlays.values()) {
                    if (entry == null || entry.remote_location_overlay == null) {
                        continue;
                    }
                    
                    // This is a reference comparison. With a null self_overlay no entry matches,
                    // because null overlays were already skipped.
                    if (entry.remote_location_overlay == self_overlay) {
                        // this is *ME*, do not compare against self overlay
                        continue;
                    }
                    
                    final GeoPoint remote_geo_point = entry.remote_location_overlay.getLocation();
                    if (remote_geo_point == null) {
                        continue;
                    }
                    proj.toPixels(remote_geo_point, other_pt);
                    
                    if (checkIntersection(badge_rect_int, other_pt.x, other_pt.y, icon_radius)) {
                        cached_is_overlapping = true;
                        break;
                    }
                }
            }
        }
        // -----------------------
        
        // setup transparency and layering
        final int saved = canvas.save();
        try {
            // Rotate badge to be upright relative to screen, anchored at its actual position
            final float mapOrientation = (MainActivity.map != null) ? MainActivity.map.getMapOrientation() : 0f;
            // Rotating by the negative map orientation around the anchor keeps the badge upright
            // on screen. The collision check used the unrotated badge_rect.
            if (mapOrientation != 0f) {
                canvas.rotate(-mapOrientation, screen_point.x, screen_point.y);
            }
            
            // Base alpha
            int bg_alpha = Color.alpha(bgColor);
            // Both alphas are captured before any change so they can be put back after drawing.
            int text_alpha = text_paint.getAlpha();
            
            // Apply Transparency if overlapping (Underlying state)
            badge_paint.setColor(bgColor);
            badge_paint.setStyle(Paint.Style.FILL);
            
            // Overlapping badges are drawn at 40% of their alpha, e.g. background 220 becomes 88
            // and text 255 becomes 102.
            if (cached_is_overlapping) {
                final float transparency_factor = 0.4f; // 40% opacity
                badge_paint.setAlpha((int)(bg_alpha * transparency_factor));
                text_paint.setAlpha((int)(text_alpha * transparency_factor));
            }
            
            // draw background
            canvas.drawRoundRect(badge_rect, BADGE_CORNER_RADIUS_DP * density, BADGE_CORNER_RADIUS_DP * density, badge_paint);
            
            // draw text lines: nickname (top) and speed (bottom)
            final Paint.FontMetrics fm = text_paint.getFontMetrics();
            final float line_h = fm.descent - fm.ascent;
            final float gap = BADGE_LINE_GAP_DP * density;
            // total height of two lines + gap centered inside badge
            final float total_text_h = line_h * 2f + gap;
            // This centers both lines plus the gap vertically. Subtracting the negative ascent
            // turns the block's top edge into the first baseline.
            final float start_y = badge_top + (badge_height - total_text_h) / 2f - fm.ascent;
            
            canvas.drawText(name_to_draw, screen_point.x, start_y, text_paint);
            canvas.drawText(speed_text, screen_point.x, start_y + line_h + gap, text_paint);
            
            // Restore alpha so later draws with these paints are not affected by this badge's transparency
            badge_paint.setAlpha(bg_alpha);
            text_paint.setAlpha(text_alpha);
        } finally {
            canvas.restoreToCount(saved);
        }
    }
    
    /**
     * Check if a rectangle intersects with a circle centered at (cx, cy).
     */
    private boolean checkIntersection(Rect bounds, float cx, float cy, float radius) {
        // Simple AABB circle intersection by checking overlap with circle's bounding box
        Rect circle_aabb = new Rect((int)(cx - radius), (int)(cy - radius), (int)(cx + radius), (int)(cy + radius));
        return Rect.intersects(bounds, circle_aabb);
    }
}
