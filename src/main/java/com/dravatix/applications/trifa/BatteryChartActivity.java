/*
 * Shows a horizontally scrolling battery chart, with a remaining-time estimate and an export
 * button laid over it, and saves the whole chart as a PNG. onCreate builds the views, then posts a
 * step that scrolls to the right end and places the overlays once layout has sizes. A main-looper
 * handler refreshes the chart, the estimate and the overlay positions every 60 seconds while the
 * activity is resumed. Export draws a fresh chart view at a fixed scale onto a bitmap on the
 * calling thread. A background thread then writes the PNG through DocumentExporter, and the
 * volatile exporting flag is shared between both threads.
 */
package com.dravatix.applications.trifa;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BatteryChartActivity extends AppCompatActivity
{
    /**
     * Export scale in dp per minute of chart span, used as is unless the resulting bitmap would
     * exceed MAX_EXPORT_WIDTH_PX.
     */
    private static final float EXPORT_DP_PER_MINUTE = 13.0f;
    /**
     * Upper bound on export bitmap width in pixels; wider charts are drawn at a reduced
     * dp-per-minute instead of being cut off.
     */
    private static final int MAX_EXPORT_WIDTH_PX = 70000;

    private BatteryChartView chartView;
    private LockableHorizontalScrollView scrollView;
    private TextView remainingTimeText;

    private DocumentExporter exporter;
    /**
     * The preference key and request code are handed to DocumentExporter; onActivityResult
     * forwards results so the exporter can match REQ_PICK_TREE.
     */
    private static final String PREF_TREE_URI_KEY = "battery_chart_export_tree_uri";
    private static final int REQ_PICK_TREE = 97;

    /* gate so rapid taps can't start two exports */
    private volatile boolean exporting = false;

    /**
     * Set by the touch and scroll listeners when the viewport is more than 20 px left of the right
     * end, and cleared in onResume.
     */
    private boolean userScrolledAway = false;
    /**
     * Chart timestamp at the viewport's left edge, captured whenever the listeners decide the user
     * has scrolled away.
     */
    private long targetTimestamp = 0;
    /**
     * Raised only for the duration of scrollXTo, so the scroll listener can return early for
     * scrolls this class makes itself.
     */
    private boolean programmaticScroll = false;
    private boolean userIsTouching = false;
    /**
     * Main-looper handler that drives the periodic refresh and also carries toasts from the export
     * thread back to the UI thread via postUi.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Guards against running before chartView exists; the reschedule below happens either
            // way.
            if (chartView != null)
            {
                 chartView.invalidate();
                 updateRemainingTime();
                 positionRemainingTimeText();
                 positionExportFab();
            }
            // Re-posts itself, so one post from onResume keeps the refresh going until onPause
            // removes the callbacks.
            refreshHandler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("Battery History (10h)");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        /* init exporter / folderpicker helper */
        exporter = new DocumentExporter(this, PREF_TREE_URI_KEY, REQ_PICK_TREE);

        /* root: scroll area with overlaid text and FAB */
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF121212);

        /* scrollable chart area */
        scrollView = new LockableHorizontalScrollView(this);
        scrollView.setBackgroundColor(0xFF121212);

        chartView = new BatteryChartView(this);
        scrollView.addView(chartView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Returning false leaves the event to the scroll view, so this listener only observes
        // touch state and never blocks scrolling.
        scrollView.setOnTouchListener((v, ev) -> {
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN)
                userIsTouching = true;
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
            {
                userIsTouching = false;
                // Posted rather than run inline, so getScrollX is read after the scroll view has
                // processed this up/cancel event.
                scrollView.post(() -> {
                    if (chartView == null) return;
                    int maxScroll = Math.max(0, chartView.getWidth() - scrollView.getWidth());
                    int current = scrollView.getScrollX();
                    // The 20 px slack counts near-end positions as at the end: with a 3000 px
                    // chart and a 1080 px viewport, maxScroll is 1920, so scrollX 1900 stays "at
                    // end" while 1899 marks the user as scrolled away.
                    if (current < maxScroll - 20)
                    {
                        userScrolledAway = true;
                        targetTimestamp = chartView.getTimestampAtX(current);
                    }
                    else
                    {
                        userScrolledAway = false;
                    }
                });
            }
            return false;
        });

        // Same at-end test as the touch path, but run on every scroll change, including flings
        // that continue after the finger lifts.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (programmaticScroll) return;
            if (chartView == null) return;
            int maxScroll = Math.max(0, chartView.getWidth() - scrollView.getWidth());
            int current = scrollView.getScrollX();
            if (current < maxScroll - 20)
            {
                userScrolledAway = true;
                targetTimestamp = chartView.getTimestampAtX(current);
            }
            else
            {
                userScrolledAway = false;
            }
        });

        root.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        /* remaining time text */
        remainingTimeText = new TextView(this);
        remainingTimeText.setTextColor(0xFFFFFFFF);
        // Size is given in pixels already converted from dp, so the text scales with screen
        // density.
        remainingTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, HelperGeneric.dp2px(14));
        remainingTimeText.setPadding((int)HelperGeneric.dp2px(16), 0, (int)HelperGeneric.dp2px(16), 0);
        remainingTimeText.setText("Estimating remaining time...");
        FrameLayout.LayoutParams timeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Initial placement only; positionRemainingTimeText later replaces the gravity and sets a
        // top margin once the chart has a height.
        timeLp.gravity = Gravity.BOTTOM | Gravity.START;
        root.addView(remainingTimeText, timeLp);

        /* export FAB overlaid on the right */
        FloatingActionButton fab = new FloatingActionButton(this);
        fab.setImageResource(R.drawable.ic_export);
        fab.setContentDescription("Export chart");
        fab.setBackgroundTintList(ColorStateList.valueOf(0xFF1976D2));
        fab.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fabLp.gravity = Gravity.END;
        fabLp.rightMargin = dp(16);
        fab.setLayoutParams(fabLp);
        // The id lets positionExportFab find this button later without keeping a field for it.
        fab.setId(R.id.fab_battery_export);
        fab.setOnClickListener((v) -> onExportClicked());
        // Long-press opens the folder change flow, and returning true consumes it so the click
        // (export) does not also fire.
        fab.setOnLongClickListener((v) -> {
            onChangeFolderClicked();
            return true;
        });
        root.addView(fab, fabLp);

        setContentView(root);

        // Deferred until after layout, because the positioning methods return early while heights
        // are zero and scroll_to_now needs real widths.
        scrollView.post(() -> {
            scroll_to_now();
            positionRemainingTimeText();
            positionExportFab();
        });

        // Fills in the estimate immediately instead of waiting for the first 60 s refresh.
        updateRemainingTime();
    }

    /* ---------- export ---------- */

    private void onExportClicked()
    {
        // Drops taps while an export is in progress; every failure path and the writer thread's
        // finally block reset the flag.
        if (exporting) return;
        exporting = true;

        // The first callback runs when an export directory is available; the second receives an
        // error message and ends the export.
        exporter.ensureDirectory(
            () -> {
                /* --- 1) paint chart at fixed scale on a bitmap --- */
                Bitmap bmp;
                try
                {
                    float density = getResources().getDisplayMetrics().density;
                    float dpPerMinute = EXPORT_DP_PER_MINUTE;
                    // The span comes from a static method, so the exported image covers the full
                    // history regardless of the on-screen scroll position.
                    float totalSpanMinutes = BatteryChartView.getTotalSpanMinutes();

                    /* start at fixed scale; shrink only if exceeds canvas limit */
                    int bmpWidth = (int)(totalSpanMinutes * dpPerMinute * density);
                    // Example at density 3: 2000 minutes × 13 × 3 = 78000 px exceeds 70000, so
                    // dpPerMinute becomes 13 × 70000 / 78000 ≈ 11.67 and the width is clamped to
                    // 70000.
                    if (bmpWidth > MAX_EXPORT_WIDTH_PX)
                    {
                        dpPerMinute = dpPerMinute * (MAX_EXPORT_WIDTH_PX / (float)bmpWidth);
                        bmpWidth = MAX_EXPORT_WIDTH_PX;
                    }
                    // Keeps createBitmap from receiving a zero width when the span is zero.
                    if (bmpWidth < 1) bmpWidth = 1;
                    int bmpHeight = chartView.getHeight();
                    // Falls back to 600 dp when the on-screen chart has not been laid out yet.
                    if (bmpHeight < 1) bmpHeight = (int)(600 * density);

                    /* create a temporary chart view with the calculated dpPerMinute */
                    BatteryChartView tempChartView = new BatteryChartView(this);
                    tempChartView.setDpPerMinute(dpPerMinute);
                    tempChartView.measure(
                        View.MeasureSpec.makeMeasureSpec(bmpWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(bmpHeight, View.MeasureSpec.EXACTLY));
                    tempChartView.layout(0, 0, bmpWidth, bmpHeight);

                    bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                    // New bitmaps are transparent, so the dark background is filled in to match
                    // the on-screen chart.
                    bmp.eraseColor(0xFF121212);
                    Canvas canvas = new Canvas(bmp);
                    tempChartView.draw(canvas);

                    /* draw remaining time text on export bitmap */
                    paintExportRemainingTime(canvas, bmpWidth, bmpHeight, density);
                }
                catch (OutOfMemoryError oom)
                {
                    // A 70000 × 1800 ARGB_8888 bitmap needs about 504 MB (4 bytes per pixel), so
                    // allocation failure is a realistic case and is reported instead of crashing.
                    exporting = false;
                    toast("Export failed: not enough memory");
                    return;
                }
                catch (Throwable t)
                {
                    exporting = false;
                    toast("Export failed: " + t.getMessage());
                    return;
                }

                /* --- 2) compute filename --- */
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String fileName = "battery_chart_" + stamp + ".png";

                /* --- 3) write the png off the UI thread --- */
                final Bitmap finalBmp = bmp;
                // Writing runs on a background thread; every toast from it is routed through
                // postUi because Toast must be shown from the main looper.
                new Thread(() -> {
                    try
                    {
                        Uri docUri = exporter.createFileUri(fileName, "image/png");
                        if (docUri == null)
                        {
                            postUi(() -> toast("Export failed: cannot create file"));
                            return;
                        }
                        // Mode "w" opens the document for writing, and try-with-resources closes
                        // the stream on every path.
                        try (OutputStream os = getContentResolver().openOutputStream(docUri, "w"))
                        {
                            if (os == null)
                            {
                                postUi(() -> toast("Export failed: cannot open output stream"));
                                return;
                            }
                            // PNG is lossless, so the quality argument of 100 has no effect here.
                            finalBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.flush();
                        }
                        postUi(() -> toast("Saved: " + fileName));
                    }
                    catch (Throwable t)
                    {
                        postUi(() -> toast("Export failed: " + t.getMessage()));
                    }
                    finally
                    {
                        // Runs after success, failure and the early returns alike, so the bitmap
                        // is always released and export is re-enabled.
                        finalBmp.recycle();
                        exporting = false;
                    }
                }, "battery-chart-export").start();
            },
            (String errMsg) -> {
                // Directory setup failed or was cancelled: no bitmap was made, so only the flag
                // needs resetting.
                exporting = false;
                toast(errMsg);
            });
    }

    /**
     * Copies the current on-screen estimate onto the export, right-aligned 16 dp from the right
     * edge, in the band between the threshold line and the X axis.
     */
    private void paintExportRemainingTime(Canvas canvas, int bmpWidth, int bmpHeight, float density)
    {
        String text = remainingTimeText.getText().toString();
        if (text == null || text.isEmpty()) return;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(HelperGeneric.dp2px(14));
        p.setTextAlign(Paint.Align.RIGHT);

        /* vertically center between the threshold line and the X axis */
        float thresholdY = BatteryChartView.getThresholdY(bmpHeight, density);
        float xAxisY = BatteryChartView.getXAxisY(bmpHeight, density);
        float avgY = (thresholdY + xAxisY) / 2;

        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative, so descent + ascent is negative; with ascent -40 and descent 10, h
        // is -30 and the baseline lands 15 px below the band centre, which centres the glyphs.
        float h = fm.descent + fm.ascent;
        float baselineY = avgY - h / 2;

        canvas.drawText(text, bmpWidth - HelperGeneric.dp2px(16), baselineY, p);
    }

    /* ---------- folder picker ---------- */

    private void onChangeFolderClicked()
    {
        // The success message and any error are both shown as toasts; no export is started from
        // here.
        exporter.changeDirectory(
            () -> toast("Export folder updated"),
            (String err) -> toast(err));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the exporter pick up the folder chosen in the picker it launched.
        exporter.handleActivityResult(requestCode, resultCode, data);
    }

    /* ---------- estimate ---------- */

    private void updateRemainingTime()
    {
        // A non-positive percentage or the -99 value is treated as no reading yet.
        if (TRIFAGlobals.global_battery_percent <= 0 || TRIFAGlobals.global_battery_percent == -99)
        {
            remainingTimeText.setText("Waiting for battery data...");
            return;
        }

        // The checks below treat -1 as charging or idle, 0 as not enough data, and a positive
        // value as percent lost per time unit.
        float drainRate = BatteryChartView.calculateBatteryDrainRate();

        if (drainRate == -1)
        {
            remainingTimeText.setText("Phone is charging or idle");
            return;
        }

        if (drainRate == 0)
        {
            remainingTimeText.setText("Calculating battery drain rate...");
            return;
        }

        // At 15% or below, the subtraction below would give zero or a negative time, so this
        // message is shown instead.
        if (TRIFAGlobals.global_battery_percent <= 15)
        {
            remainingTimeText.setText("Battery is already below 15%");
            return;
        }

        if (drainRate > 0)
        {
            // Examples: 65% at 5 per hour gives 10.0, shown as "10 hours 0 minutes"; 80% at 2.5
            // gives 26.0, so 1 day 2 hours with minutes dropped; 17% at 4 gives 0.5, shown as "30
            // minutes".
            float hoursUntilThreshold = (TRIFAGlobals.global_battery_percent - 15) / drainRate;
            int hours = (int)hoursUntilThreshold;
            int minutes = (int)((hoursUntilThreshold - hours) * 60);
            int days = hours / 24;
            int remainingHours = hours % 24;

            String timeString;
            if (days > 0)
            {
                // %% puts a literal percent sign into the formatted text.
                timeString = String.format(Locale.US, "Est. time until <15%%: %d days %d hours", days, remainingHours);
            }
            else if (remainingHours > 0)
            {
                timeString = String.format(Locale.US, "Est. time until <15%%: %d hours %d minutes", remainingHours, minutes);
            }
            else
            {
                timeString = String.format(Locale.US, "Est. time until <15%%: %d minutes", minutes);
            }

            remainingTimeText.setText(timeString);
        }
        else
        {
            // Reached only for negative rates other than -1.
            remainingTimeText.setText("Calculating battery drain rate...");
        }
    }

    /* ---------- positioning ---------- */

    private void positionRemainingTimeText()
    {
        // Switches the text from bottom gravity to a top margin that centres it between the
        // threshold line and the X axis, clamped so it never goes above the top.
        if (chartView == null || remainingTimeText == null) return;
        int h = chartView.getHeight();
        if (h == 0) return;

        float density = getResources().getDisplayMetrics().density;
        float thresholdY = BatteryChartView.getThresholdY(h, density);
        float xAxisY = BatteryChartView.getXAxisY(h, density);

        /* vertically center between the threshold line and the X axis */
        float avgY = (thresholdY + xAxisY) / 2;
        // Before the text is measured, its height is 0, so the first placement centres its top
        // edge until a later refresh corrects it.
        float textTop = avgY - remainingTimeText.getHeight() / 2f;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) remainingTimeText.getLayoutParams();
        lp.gravity = Gravity.START;
        lp.topMargin = Math.max(0, (int)textTop);
        lp.bottomMargin = 0;
        remainingTimeText.setLayoutParams(lp);
    }

    private void positionExportFab()
    {
        if (chartView == null) return;
        int h = chartView.getHeight();
        if (h == 0) return;

        float density = getResources().getDisplayMetrics().density;
        float thresholdY = BatteryChartView.getThresholdY(h, density);
        float xAxisY = BatteryChartView.getXAxisY(h, density);

        /* center the FAB on the same band as the remaining-time text */
        float avgY = (thresholdY + xAxisY) / 2;

        View fab = findViewById(R.id.fab_battery_export);
        if (fab == null) return;
        int fabHeight = fab.getHeight();
        // Skips placement until the button has been measured; the next refresh retries.
        if (fabHeight == 0) return;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
        lp.gravity = Gravity.END;
        lp.topMargin = Math.max(0, (int)(avgY - fabHeight / 2f));
        lp.bottomMargin = 0;
        fab.setLayoutParams(lp);
    }

    /* ---------- scroll helpers ---------- */

    private void scrollXTo(int x)
    {
        // The flag only brackets this call, so only scroll notifications delivered during scrollTo
        // are ignored.
        programmaticScroll = true;
        scrollView.scrollTo(x, 0);
        programmaticScroll = false;
    }

    private void scroll_to_now()
    {
        // Scrolls to the right end, clamped to 0 when the chart is narrower than the viewport.
        scrollXTo(Math.max(0, chartView.getWidth() - scrollView.getWidth()));
    }

    /* ---------- utils ---------- */

    private int dp(int v)
    {
        // Adding 0.5 before truncation rounds to the nearest pixel: 5 dp at density 2.625 is
        // 13.125, which becomes 13.
        return (int)(v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void postUi(Runnable r)
    {
        refreshHandler.post(r);
    }

    private void toast(String s)
    {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resuming starts following the right end again, and the first refresh is scheduled 60 s
        // later.
        userScrolledAway = false;
        refreshHandler.postDelayed(refreshRunnable, 60000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the self-rescheduling refresh so it does not run while the activity is not
        // visible.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation simply closes this screen.
        finish();
        return true;
    }

    /* locks scrolling for multi-touch; single-finger scroll works normally */
    public static class LockableHorizontalScrollView extends HorizontalScrollView
    {
        public LockableHorizontalScrollView(Context context)
        {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            // With more than one pointer the view does not intercept, so a second finger cannot
            // start a scroll.
            if (ev.getPointerCount() > 1) return false;
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Multi-touch events are consumed without scrolling; single-pointer events go to the
            // normal HorizontalScrollView handling.
            if (ev.getPointerCount() > 1) return true; /* consume but don't scroll */
            return super.onTouchEvent(ev);
        }
    }
}
