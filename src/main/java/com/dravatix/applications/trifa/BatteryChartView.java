/*
 * Draws a pinch-zoomable, horizontally scrollable line chart of battery percentage, system CPU and
 * app CPU over the last ten hours, read from 600-slot ring buffers and their timestamps in
 * TRIFAGlobals. onMeasure makes the view 605 minutes times the current dp-per-minute wide. onDraw,
 * getXForTimestamp and getTimestampAtX all map time to x as minutes after the window start, which
 * puts now at 600 minutes and leaves five minutes of room on the right. A pinch goes through
 * ScaleGestureDetector to ScaleListener, which previews the zoom by scaling the canvas in onDraw.
 * On release it stores the new dp-per-minute, requests layout and scrolls the parent
 * HorizontalScrollView so the time under the fingers stays in place. Static helpers give the
 * margins, the threshold and axis positions, and an hourly drain rate taken from the oldest and
 * newest battery samples.
 */
package com.dravatix.applications.trifa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BatteryChartView extends View
{
    // --- PUBLIC CONSTANTS & CONSTANTS ---
    public static final float RATE_INVALID = 0.0f;
    /**
     * Sentinel returned by calculateBatteryDrainRate when the newest sample is not below the
     * oldest. RATE_INVALID (0) marks too little or implausible data, so callers must test for both
     * before treating the result as a loss rate.
     */
    public static final float RATE_CHARGING = -1.0f;

    private static final int RIGHT_PAD_MINUTES = 5;
    /**
     * Ten hours in milliseconds. onDraw, getTimestampAtX and getXForTimestamp all take the chart
     * start as the current time minus this.
     */
    private static final long WINDOW_MS = 10 * 60 * 60 * 1000;

    // --- Zooming Constants ---
    private static final float MAX_DP_PER_MINUTE = 60.0f;
    /**
     * Pinch limits: ScaleListener clamps the committed dp-per-minute to 2..60, so a finished pinch
     * leaves the view between 1210 dp and 36300 dp wide.
     */
    private static final float MIN_DP_PER_MINUTE = 2.0f;
    // -------------------------

    public static final int BATTERY_THRESHOLD_PERCENT = 15;

    // Line Thickness
    public static final float CHART_LINE_THICKNESS_DP = 5.0f;  // Battery
    public static final float CPU_LINE_THICKNESS_DP = 3.0f;    // System CPU
    public static final float APP_CPU_LINE_THICKNESS_DP = 3.0f; // App CPU
    // -----------------------
    // --- STATIC HELPER METHODS ---

    // Returns the total minutes to plot on the X-axis (Used by chart total width calculation)
    public static int getTotalSpanMinutes()
    {
        // 600 minutes of the ten-hour window plus 5 minutes after now. onMeasure multiplies this
        // by dp-per-minute for the width, and the drawing and lookup code divide the inner width
        // by it to get px per minute.
        return 60 * 10 + RIGHT_PAD_MINUTES;
    }

    // Static helper methods to get scaled margins for consistency
    public static float getMarginTop(float density)
    {
        // These margins use the same dp amounts that onDraw, getTimestampAtX and getXForTimestamp
        // pass to HelperGeneric.dp2px, but they are scaled here by an explicit density argument.
        return 20.0f * density;
    }

    public static float getMarginBottom(float density)
    {
        return 40.0f * density;
    }

    public static float getMarginLeft(float density)
    {
        return 40.0f * density;
    }

    public static float getMarginRight(float density)
    {
        return 20.0f * density;
    }

    // Helper static to get the Y coordinate for the threshold line
    public static float getThresholdY(int viewHeight, float density)
    {
        // Matches onDraw's threshold line. With viewHeight 500 and density 1, margins 20 and 40
        // leave a 440 px plot, and 15% gives 20 + 440 * 0.85 = 394, the same as onDraw's xAxisY of
        // 460 minus 66.
        float marginTop = getMarginTop(density);
        float marginBottom = getMarginBottom(density);
        float chartHeight = viewHeight - marginTop - marginBottom;

        float thresholdNormalized = (BATTERY_THRESHOLD_PERCENT / 100.0f);
        return marginTop + chartHeight * (1.0f - thresholdNormalized);
    }

    // Helper static to get the Y coordinate for the X-axis line
    public static float getXAxisY(int viewHeight, float density)
    {
        return viewHeight - getMarginBottom(density);
    }
    // Current DPI per minute drawn on the view (controls X-axis stretch)
    private float currentDpPerMinute = 6.0f; // Default: 605 min * 6.0 dp/min = 3630 dp total width
    /**
     * Zoom preview state that ScaleListener writes and onDraw reads. isZooming is true between
     * onScaleBegin and onScaleEnd, liveScaleFactor is the scale accumulated over the gesture, and
     * livePivotX is the gesture focus in this view's own coordinates.
     */
    private boolean isZooming = false;
    private float liveScaleFactor = 1.0f;
    private float livePivotX = 0f;
    // -----------------------

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cpuLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint appCpuLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // App CPU%
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint();

    /**
     * Formats the hour labels on the X axis in 24-hour form, in the default time zone.
     */
    private final SimpleDateFormat hourFmt = new SimpleDateFormat("HH:mm", Locale.US);

    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Turns a pinch into a new dp-per-minute. During the gesture the scale is only previewed
     * through canvas scaling; it is written to currentDpPerMinute, and so to the layout width,
     * only when the gesture ends.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * dp-per-minute at the start of the gesture. The accumulated scale is relative to it, so
         * the limits are divided by it when clamping.
         */
        private float startDp = 0f;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            isZooming = true;
            startDp = currentDpPerMinute;
            liveScaleFactor = 1.0f;

            // === CRITICAL: Prevent ScrollView from intercepting zoom ===
            if (getParent() != null)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // =========================================================

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Accumulate scale while the ScrollView is barred from intercepting
            float newScale = liveScaleFactor * detector.getScaleFactor();

            // Clamp to dp limits
            float targetDp = startDp * newScale;
            // Example: with startDp 6, pinching down to 0.25x gives 1.5 dp, below 2, so newScale
            // becomes 2 / 6 = 0.333. Spreading to 12x gives 72 dp, so newScale becomes 60 / 6 =
            // 10. Storing the clamped value keeps later multiplications from drifting past the
            // limit.
            if (targetDp < MIN_DP_PER_MINUTE)
            {
                newScale = MIN_DP_PER_MINUTE / startDp;
            }
            else if (targetDp > MAX_DP_PER_MINUTE)
            { newScale = MAX_DP_PER_MINUTE / startDp; }

            liveScaleFactor = newScale;
            // Events reach the detector through onTouchEvent in view-local coordinates, so this
            // pivot is a position on the full-width chart, not on the screen.
            livePivotX = detector.getFocusX();

            // Only redraws. The measured width stays as it is until onScaleEnd, so the preview
            // stretches the existing drawing about the pivot.
            invalidate(); // smooth preview
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            isZooming = false;

            // Final zoom level
            float finalDp = Math.max(MIN_DP_PER_MINUTE,
                    Math.min(MAX_DP_PER_MINUTE, startDp * liveScaleFactor));

            // Read before currentDpPerMinute changes, while the width still matches the old zoom,
            // so it gives the time that was under the fingers.
            long focusTimestamp = getTimestampAtX(livePivotX);

            // Capture the screen-relative position of the focus
            float scrollX = (getParent() instanceof HorizontalScrollView)
                    ? ((HorizontalScrollView) getParent()).getScrollX() : 0;
            // Example: a pivot at view x 1000 with the scroll view at scrollX 600 means the focus
            // sat 400 px from the scroll view's left edge.
            float focusScreenX = livePivotX - scrollX;

            // Reset live scale + apply new dp/min
            liveScaleFactor = 1.0f;
            currentDpPerMinute = finalDp;
            // The new width only exists after the next measure pass, so the scroll correction must
            // wait for layout instead of running here.
            requestLayout();

            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override public void onGlobalLayout()
                {
                    // One-shot: the listener removes itself on its first call so that later
                    // layouts do not scroll again.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!(getParent() instanceof HorizontalScrollView)) return;
                    HorizontalScrollView scrollView = (HorizontalScrollView) getParent();

                    // Find the new X position of our focus timestamp
                    float newFocusX = getXForTimestamp(focusTimestamp);
                    // Keep that X at the same screen location
                    float targetScrollX = newFocusX - focusScreenX;

                    // Continuing the example, if the focus time now maps to x 2000, the target
                    // scroll is 2000 - 400 = 1600, clamped to 0..maxScroll. maxScroll is 0 when
                    // the chart is no wider than the scroll view.
                    int maxScroll = Math.max(0, getWidth() - scrollView.getWidth());
                    int finalScroll = (int) Math.max(0, targetScrollX);
                    if (finalScroll > maxScroll) finalScroll = maxScroll;

                    scrollView.scrollTo(finalScroll, 0);
                }
            });
        }
    }

    public BatteryChartView(Context context)
    {
        super(context);
        init();
    }

    public BatteryChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        linePaint.setColor(0xFF4CAF50);
        linePaint.setStrokeWidth(HelperGeneric.dp2px(CHART_LINE_THICKNESS_DP));
        linePaint.setStyle(Paint.Style.STROKE);

        cpuLinePaint.setColor(0xFF2196F3);
        cpuLinePaint.setStrokeWidth(HelperGeneric.dp2px(CPU_LINE_THICKNESS_DP));
        cpuLinePaint.setStyle(Paint.Style.STROKE);

        appCpuLinePaint.setColor(0xFFFF9800);
        appCpuLinePaint.setStrokeWidth(HelperGeneric.dp2px(APP_CPU_LINE_THICKNESS_DP));
        appCpuLinePaint.setStyle(Paint.Style.STROKE);

        gridPaint.setColor(android.graphics.Color.parseColor("#444444"));
        gridPaint.setStrokeWidth(HelperGeneric.dp2px(0.5f));

        textPaint.setColor(android.graphics.Color.parseColor("#DDDDDD"));
        textPaint.setTextSize(HelperGeneric.dp2px(12));

        axisPaint.setColor(android.graphics.Color.parseColor("#888888"));
        axisPaint.setStrokeWidth(HelperGeneric.dp2px(1.0f));

        // The detector sees only the events that onTouchEvent forwards to it.
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    // Sets the horizontal zoom level (dp per minute)
    public void setDpPerMinute(float dpPerMinute)
    {
        // Takes effect at the next measure pass. Nothing here requests layout or a redraw, and the
        // value is not clamped to the pinch limits.
        this.currentDpPerMinute = dpPerMinute;
    }

    // --- Sets the chart's actual layout width ---
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Forces the width to EXACTLY the span times dp-per-minute, converted to pixels, and
        // ignores the parent's width limit so the parent scroll view has something to scroll.
        // Example: 605 min * 6 dp * density 2 gives 7260 px.
        final float density = getResources().getDisplayMetrics().density;
        // Define the total required width based on timespan and scaling
        int totalRequiredWidthPx = (int) (getTotalSpanMinutes() * currentDpPerMinute * density);

        // Set the view's width to match the required scroll area
        int measuredWidth = MeasureSpec.makeMeasureSpec(totalRequiredWidthPx, MeasureSpec.EXACTLY);

        // Use the height provided by the parent
        super.onMeasure(measuredWidth, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // More than one finger → probably pinch zoom
        if (event.getPointerCount() > 1 && getParent() != null)
        {
            // Runs before the gesture detector sees the event, so the scroll view is barred from
            // intercepting as soon as a second finger lands, not only once onScaleBegin fires.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        scaleGestureDetector.onTouchEvent(event);
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view. Single-finger drags still scroll because the parent can intercept
        // them.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(0xFF121212);

        int width = getWidth();
        int height = getHeight();

        if ((width == 0) || (height == 0))
        { return; }

        // The preview applies only while the pinch has actually changed the scale. The canvas is
        // stretched horizontally only, so labels and text stretch too until the gesture ends.
        final boolean live = isZooming && liveScaleFactor != 1.0f;
        if (live)
        {
            canvas.save();
            canvas.scale(liveScaleFactor, 1.0f, livePivotX, 0f);
        }

        // --- Chart margins ---
        float marginLeft = HelperGeneric.dp2px(40.0f);
        float marginBottom = HelperGeneric.dp2px(40.0f);
        float marginTop = HelperGeneric.dp2px(20.0f);
        float marginRight = HelperGeneric.dp2px(20.0f);

        float chartHeight = height - marginTop - marginBottom;

        long nowTs = System.currentTimeMillis();
        long startTs = nowTs - WINDOW_MS; // 10 hours ago

        // The timeline always spans 605 minutes (10h05m)
        float pxPerMinute = (width - marginLeft - marginRight) / getTotalSpanMinutes();

        // 1. Draw axes box
        float xAxisY = height - marginBottom;
        canvas.drawLine(marginLeft, marginTop, marginLeft, xAxisY, axisPaint);
        canvas.drawLine(marginLeft, xAxisY, width - marginRight, xAxisY, axisPaint);

        // 2. Draw Y-axis labels (percentage) and horizontal lines
        for (int p = 0; p <= 100; p += 20)
        {
            // Six labels from 0% to 100% in steps of 20%, with y measured up from the X axis. Grid
            // lines skip 0%, which is the axis itself, and 100%.
            float y = xAxisY - (p / 100f) * chartHeight;
            canvas.drawText(p + "%", HelperGeneric.dp2px(5), y + HelperGeneric.dp2px(3), textPaint);
            if (p > 0 && p < 100)
            {
                canvas.drawLine(marginLeft, y, width - marginRight, y, gridPaint);
            }
        }

        // 2.5. Draw the Battery Threshold Line
        float thresholdY = xAxisY - (BATTERY_THRESHOLD_PERCENT / 100f) * chartHeight;
        // Use a dedicated paint for better visibility
        Paint thresholdPaint = new Paint(gridPaint);
        // A new Paint each frame copies gridPaint's stroke width, so the red color and bold 15 dp
        // text never reach the shared grid paint.
        thresholdPaint.setColor(android.graphics.Color.RED);
        thresholdPaint.setTextSize(HelperGeneric.dp2px(15));
        thresholdPaint.setFakeBoldText(true);
        canvas.drawLine(marginLeft, thresholdY, width - marginRight, thresholdY, thresholdPaint);
        canvas.drawText(BATTERY_THRESHOLD_PERCENT + "% threshold", marginLeft + HelperGeneric.dp2px(10), thresholdY - HelperGeneric.dp2px(4), thresholdPaint);

        // 3. Draw X-axis labels (time) and vertical grid lines (11 hour markers)
        for (int h = 0; h <= 10; h++) // 0 to 10 (11 headers)
        {
            // Example: h = 0 gives markerTs = now, 600 minutes after startTs, so x = marginLeft +
            // 600 * pxPerMinute. h = 10 gives markerTs = startTs and x = marginLeft.
            long markerTs = nowTs - (h * 3600000L); // Go back h hours
            float x = marginLeft + ((markerTs - startTs) / 60000f) * pxPerMinute;
            canvas.drawLine(x, xAxisY, x, xAxisY + HelperGeneric.dp2px(5), axisPaint);
            String timeLabel = hourFmt.format(new Date(markerTs));
            // Shifting the label 15 dp to the left roughly centers the HH:mm text on its tick.
            canvas.drawText(timeLabel, x - HelperGeneric.dp2px(15), xAxisY + HelperGeneric.dp2px(25), textPaint);
            if (h > 0 && h < 10) // Skip the grid lines at the chart edges
            {
                canvas.drawLine(x, marginTop, x, xAxisY, gridPaint);
            }
        }

        // --- 4. Draw historical system CPU utilization ---
        long maxCpuDelta = 1; // Start max at 1 to avoid division by zero
        // The scale is relative. The largest delta among all buffered samples, including those
        // older than the window, reaches the top of the plot; with a maximum of 250, a sample of
        // 125 is drawn at half height. The floor of 1 keeps all-zero data on the axis.
        for (int i = 0; i < TRIFAGlobals.cpu_history_count; i++)
        {
            // Ring-buffer walk from oldest to newest. The code treats the index as one past the
            // newest sample, so index - count is the oldest. Adding 600 keeps the modulo
            // non-negative: index 5 with count 10 starts at slot 595.
            long actualIndex = (TRIFAGlobals.cpu_history_index - TRIFAGlobals.cpu_history_count + i + 600) % 600;
            long delta = TRIFAGlobals.cpu_history[(int) actualIndex];
            if (delta > maxCpuDelta)
            { maxCpuDelta = delta; }
        }

        Path cpuPath = new Path();
        boolean firstCpuPoint = true;
        for (int i = 0; i < TRIFAGlobals.cpu_history_count; i++)
        {
            long actualIndex = (TRIFAGlobals.cpu_history_index - TRIFAGlobals.cpu_history_count + i + 600) % 600;
            long ts = TRIFAGlobals.cpu_history_ts[(int) actualIndex];
            long cpu = TRIFAGlobals.cpu_history[(int) actualIndex];

            // A zero timestamp marks a slot with no sample. Samples before the window are skipped,
            // and the first timestamp after now ends the walk, so no later entries are drawn.
            if (ts <= 0)
            {
                continue;
            }
            if (ts < startTs)
            {
                continue;
            }
            if (ts > nowTs)
            {
                break;
            }

            float x = marginLeft + ((ts - startTs) / 60000f) * pxPerMinute;
            float y = xAxisY - ((float) cpu / maxCpuDelta) * chartHeight;

            if (firstCpuPoint)
            {
                cpuPath.moveTo(x, y);
                firstCpuPoint = false;
            }
            else
            {
                cpuPath.lineTo(x, y);
            }
        }
        // Drawn only when at least one sample fell inside the window.
        if (!firstCpuPoint)
        {
            canvas.drawPath(cpuPath, cpuLinePaint);
        }
        // --------------------------------------------------------------------------------

        // --- 4.5. Draw historical app CPU utilization ---

        long maxAppCpuDelta = 1;
        // Normalized to its own maximum, separately from the system CPU line, so both lines can
        // reach full height.
        for (int i = 0; i < TRIFAGlobals.app_cpu_history_count; i++)
        {
            long actualIndex = (TRIFAGlobals.app_cpu_history_index - TRIFAGlobals.app_cpu_history_count + i + 600) % 600;
            long delta = TRIFAGlobals.app_cpu_history[(int) actualIndex];

            if (delta > maxAppCpuDelta)
            { maxAppCpuDelta = delta; }
        }

        Path appCpuPath = new Path();
        boolean firstAppCpuPoint = true;
        for (int i = 0; i < TRIFAGlobals.app_cpu_history_count; i++)
        {

            // Data is stored sequentially: starts at the oldest (index - count)
            long actualIndex = (TRIFAGlobals.app_cpu_history_index - TRIFAGlobals.app_cpu_history_count + i + 600) % 600;

            long ts = TRIFAGlobals.app_cpu_history_ts[(int) actualIndex];
            long cpu = TRIFAGlobals.app_cpu_history[(int) actualIndex];

            if (ts <= 0) continue;
            if (ts < startTs) continue;
            if (ts > nowTs) break;

            float x = marginLeft + ((ts - startTs) / 60000f) * pxPerMinute;
            float y = xAxisY - ((float) cpu / maxAppCpuDelta) * chartHeight;

            if (firstAppCpuPoint)
            {
                appCpuPath.moveTo(x, y);
                firstAppCpuPoint = false;
            }
            else
            {
                appCpuPath.lineTo(x, y);
            }
        }
        if (!firstAppCpuPoint)
        {
            canvas.drawPath(appCpuPath, appCpuLinePaint); // Draw App CPU line on top of System CPU
        }
        // --------------------------------------

        // 5. Draw historical battery percentage
        Path path = new Path();
        boolean first = true;

        // Walked oldest to newest like the CPU buffers, but percent is plotted on the fixed 0..100
        // scale shared with the Y labels.
        int count = TRIFAGlobals.battery_history_count;
        int index = TRIFAGlobals.battery_history_index;

        for (int i = 0; i < count; i++)
        {
            // Iterate oldest to newest
            int actualIndex = (index - count + i + 600) % 600;
            long ts = TRIFAGlobals.battery_history_ts[actualIndex];
            float pct = TRIFAGlobals.battery_history[actualIndex];

            if (ts <= 0)
            {
                continue;
            }
            if (ts < startTs)
            {
                continue; // Skip history outside the 10-hour window
            }
            if (ts > nowTs)
            {
                break; // Should not happen
            }

            float x = marginLeft + ((ts - startTs) / 60000f) * pxPerMinute;
            // Example: 50% lands at xAxisY - 0.5 * chartHeight, midway between the 40% and 60%
            // grid lines.
            float y = xAxisY - (pct / 100f) * chartHeight;

            if (first)
            {
                path.moveTo(x, y);
                first = false;
            }
            else
            {
                path.lineTo(x, y);
            }
        }

        if (!first)
        { // If we drew something
            canvas.drawPath(path, linePaint);
        }
        else
        {
            // No data yet: draw a placeholder text
            textPaint.setTextSize(HelperGeneric.dp2px(18));
            // Shown when no battery sample lies in the window, even if CPU lines were drawn.
            // textPaint is shared with the axis labels, so its size is set back to 12 dp right
            // after.
            canvas.drawText("Waiting for battery data...", marginLeft + HelperGeneric.dp2px(20), height / 2f, textPaint);
            textPaint.setTextSize(HelperGeneric.dp2px(12));
        }

        if (live)
        {
            // Matches the save at the top so the preview scale does not carry into later drawing
            // on this canvas.
            canvas.restore();
        }
    }

    // Helper to get the timestamp corresponding to a scrolled X pixel position
    public long getTimestampAtX(float xPixelOnView)
    {
        // Inverse of onDraw's x mapping, with the current time read again on each call. Example:
        // an inner width of 6050 px gives 10 px per minute, so x = marginLeft + 3000 is 300
        // minutes, five hours after startTs. x left of the margin clamps to startTs, x right of
        // now is not clamped, and a zero width before layout returns the current time.
        int width = getWidth();
        if (width <= 0)
        {
            return System.currentTimeMillis(); // Fallback
        }
        float marginLeft = HelperGeneric.dp2px(40.0f);
        float marginRight = HelperGeneric.dp2px(20.0f);
        // Use the full dynamic timeline region
        float chartWidth = width - marginLeft - marginRight;
        float pxPerMinute = chartWidth / getTotalSpanMinutes(); // Static span

        long endTs = System.currentTimeMillis();
        long startTs = endTs - WINDOW_MS;

        // Pixel offset from the start of the time axis
        float offsetPx = xPixelOnView - marginLeft;

        if (offsetPx < 0)
        {
            offsetPx = 0; // Clamp to start time
        }

        // Calculate minutes offset from the start of the time axis
        float minutesFromStart = offsetPx / pxPerMinute;

        // Convert minutes back to milliseconds and add to the start time
        return startTs + (long) (minutesFromStart * 60000f);
    }

    // --- Helper to get the pixel X position for a given timestamp ---
    public float getXForTimestamp(long timestamp)
    {
        // Forward mapping that matches onDraw, with now read again here. A zero width returns 0.
        // Timestamps outside the window are not clamped and map left of marginLeft or right of
        // now's position.
        int width = getWidth();
        if (width <= 0) return 0f;

        float marginLeft = HelperGeneric.dp2px(40.0f);
        float marginRight = HelperGeneric.dp2px(20.0f);

        float chartWidth = width - marginLeft - marginRight;
        float pxPerMinute = chartWidth / getTotalSpanMinutes();

        long endTs = System.currentTimeMillis();
        long startTs = endTs - WINDOW_MS;

        float minutesFromStart = (timestamp - startTs) / 60000f;
        return marginLeft + minutesFromStart * pxPerMinute;
    }
    // ----------------------------------------------------------------------

    // --- Battery Drain Rate Calculation ---
    public static float calculateBatteryDrainRate()
    {
        // Uses only the oldest and newest buffered samples, whatever their age, so any charging or
        // draining between them does not affect the result.
        int count = TRIFAGlobals.battery_history_count;
        int index = TRIFAGlobals.battery_history_index;

        if (count < 2)
        {
            return RATE_INVALID;
        }

        // Get oldest and newest data points
        int oldestIndex = (index - count + 600) % 600;
        // newestIndex is one before the index, and oldestIndex is count slots before it; 600 is
        // added before the modulo so neither goes negative.
        int newestIndex = (index - 1 + 600) % 600;

        long oldestTs = TRIFAGlobals.battery_history_ts[oldestIndex];
        float oldestPct = TRIFAGlobals.battery_history[oldestIndex];
        long newestTs = TRIFAGlobals.battery_history_ts[newestIndex];
        float newestPct = TRIFAGlobals.battery_history[newestIndex];

        if (newestTs <= oldestTs)
        {
            return RATE_INVALID;
        }

        long durationMs = newestTs - oldestTs;
        double durationHours = durationMs / 3600000.0;
        // 0.016 h is 57.6 s. Spans shorter than that return RATE_INVALID.
        if (durationHours < 0.016)
        {
            return RATE_INVALID; // Minimum about one minute
        }

        // Example: a fall from 80% to 70% over two hours gives pctDrop 10 and a rate of 5 percent
        // per hour.
        float pctDrop = oldestPct - newestPct;

        if (pctDrop <= 0)
        {
            return RATE_CHARGING; // Battery is charging or stable
        }

        // Calculate rate: Percent lost per hour
        float rateLossPercentPerHour = (float) (pctDrop / durationHours);

        // A rate above 100% per hour is reported as RATE_INVALID (0), the same value returned for
        // too little data.
        if (rateLossPercentPerHour > 100f)
        {
            rateLossPercentPerHour = RATE_INVALID;
        }

        return rateLossPercentPerHour;
    }
    // -------------------------------------
}
