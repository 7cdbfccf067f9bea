/*
 * Paints a round slider-style thumb: a soft shadow disc shifted down, a solid colored disc, and an
 * optional bold white label centered on it. All sizes are kept in dp and multiplied by the density
 * given at construction. Callers push the color, radius, label and visibility through updateState,
 * which stores them and asks for a repaint. draw only reads that stored state, so nothing changes
 * on screen until updateState runs with new values.
 */
package com.dravatix.applications.trifa;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DynamicTextThumbDrawable extends Drawable
{
    private final Paint circlePaint;
    private final Paint textPaint;
    private final Paint shadowPaint;
    private final float density;

    // Thumb radius in dp
    private float thumbRadiusDp = 8f;

    // Visual State
    private int circleColor = Color.parseColor("#22C55E");
    /**
     * Starts empty so the equals comparison in updateState has a non-null receiver on its first
     * call.
     */
    private String text = "";
    private boolean showText = false;

    public DynamicTextThumbDrawable(float density)
    {
        this.density = density;
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(circleColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        // Text size is 10dp in pixels, so a density of 2 gives 20px.
        textPaint.setTextSize(density * 10f); // Small, scaled text

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Shadow alpha is 80 of 255, roughly a third opaque.
        shadowPaint.setColor(Color.argb(80, 0, 0, 0));
    }

    public void updateState(int color, float radiusDp, String newText, boolean shouldShowText)
    {
        // Calls with the same four values do nothing, so repeated updates cause no extra redraw
        // requests.
        if(this.circleColor != color || this.thumbRadiusDp != radiusDp || !this.text.equals(newText) ||
           this.showText != shouldShowText)
        {
            this.circleColor = color;
            this.thumbRadiusDp = radiusDp;
            this.text = newText;
            this.showText = shouldShowText;

            // draw reads the paint, not the circleColor field, so the paint must be kept in sync
            // here.
            circlePaint.setColor(color);
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();

        // Convert the radius from dp to pixels
        float radiusPx = thumbRadiusDp * density;

        // Draw Drop Shadow (Offset slightly down)
        canvas.drawCircle(cx, cy + (2f * density), radiusPx, shadowPaint);

        // Draw The Core Circle (Borderless)
        canvas.drawCircle(cx, cy, radiusPx, circlePaint);

        // Draw the text, vertically centered, if enabled
        if(showText && !text.isEmpty())
        {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative and descent positive, so their mean is the glyph center's offset
            // from the baseline; with ascent -9 and descent 3 the offset is -3, and the baseline
            // goes to cy+3, which puts the text's middle on cy.
            float textHeightOffset = (fm.descent + fm.ascent) / 2.0f;
            canvas.drawText(text, cx, cy - textHeightOffset, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
        // The shadow paint is not changed here and keeps its own alpha of 80.
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity()
    {
        // Antialiased edges and the partly transparent shadow leave partially covered pixels.
        return PixelFormat.TRANSLUCENT;
    }

    // Fixed drawing area of 44dp
    @Override
    public int getIntrinsicWidth()
    {
        // The cast truncates, so a density of 2.75 gives 121px.
        return (int)(44 * density);
    }

    @Override
    public int getIntrinsicHeight()
    {
        return (int)(44 * density);
    }
}
