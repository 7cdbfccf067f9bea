package com.dravatix.applications.trifa;

import android.content.res.Resources;

public class HelperGeneric
{
    /**
     * dp to pixels at the display's density.
     */
    public static float dp2px(float dp)
    {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
