/*
 * Static redraw requests for MainActivity's map: invalidate runs on the UI thread, and
 * postInvalidate can be called from any thread.
 */
package com.dravatix.applications.trifa;

public class MapPaintWrapper
{
    static final String TAG = "MapPaintWrapper";

    public static void invalidate()
    {
        MainActivity.map.invalidate();
    }

    public static void postInvalidate()
    {
        MainActivity.map.postInvalidate();
    }
}
