/*
 * Converts dp to pixels with the resources' density, and reads the default display's size in
 * pixels for an activity.
 */
package com.qualetor.sdk.commom;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds positive values: 10dp at density 2.625 gives (int) 26.75 = 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getWindowWidth(Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getWindowHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
