/*
 * Reads this app's version name and icon, as a resource id or a bitmap, and a package's launcher
 * activity through the PackageManager; the version and bitmap lookups turn any failure into "" or
 * null instead of throwing.
 */
package com.qualetor.sdk.commom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ApkInfo {

    /**
     * versionName of this app, "" when unknown.
     */
    public static String getApkVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Resource id of the application icon, 0 when the manifest sets none.
     */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    public static Bitmap getAppIconBitmap(Context context) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Drawables that are not bitmaps, such as vectors, are drawn onto a new bitmap; their
            // intrinsic size can be -1, so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Class name of the package's MAIN/LAUNCHER activity, "" when there is none.
     */
    public static String getLauncherActivityNameByPackageName(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            // With several matching activities only the first entry of the list is used.
            return list.get(0).activityInfo.name;
        }
        return "";
    }
}
