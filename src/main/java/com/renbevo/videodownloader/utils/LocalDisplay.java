package com.renbevo.videodownloader.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Converts dp to pixels with the display density; init takes the density of the given context,
 * before that the system density is used.
 */
public class LocalDisplay {

    private static float density = Resources.getSystem().getDisplayMetrics().density;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(float dp) {
        return (int) (dp * density + 0.5f);
    }
}
