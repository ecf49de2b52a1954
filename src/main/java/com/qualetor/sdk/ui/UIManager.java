/*
 * Resolves resources by name against the running app's own package through
 * Resources.getIdentifier, where a lookup that finds nothing gives 0. getText falls back to the
 * name itself, and dip2px converts with the screen density.
 */
package com.qualetor.sdk.ui;

import android.content.Context;

import com.qualetor.sdk.QualetorApplication;

/**
 * Looks resources up by name in the host package.
 */
public class UIManager {

    /**
     * The string resource called name, or name itself when there is none.
     */
    public static String getText(String name) {
        try {
            Context context = QualetorApplication.getApp();
            int id = getIdentifier(context, name, "string");
            // getIdentifier returns 0 for a missing name, so this check decides between the
            // resource and the fallback.
            if (id != 0) {
                return context.getString(id);
            }
        } catch (Throwable ignored) {
        }
        // Reached both when the resource is missing and when the lookup throws.
        return name;
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getID(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getColor(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, so 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int getIdentifier(Context context, String name, String type) {
        // The lookup uses the context's package, so the resources must be in the host app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
