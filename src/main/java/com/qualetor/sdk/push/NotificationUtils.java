/*
 * Builds and posts local notifications with NotificationCompat on top of the wrapped context. On
 * Android 8.0 and above, the constructor creates the high-importance flow_game channel, and both
 * builders attach to it there. Every notification uses the app icon and a caller-supplied
 * PendingIntent. The post methods differ in the notification id they use: a fixed 1, a
 * caller-chosen id, or a fixed 0 for progress. Posting again with the same id replaces the earlier
 * notification.
 */
package com.qualetor.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.qualetor.sdk.commom.ApkInfo;

/**
 * 通知类
 * Android8.0后通知的使用方法
 */
public class NotificationUtils extends ContextWrapper {

    public static final String CHANNEL_ID = "flow_game";
    private static final String CHANNEL_NAME = "Flow_Notification";
    private static final String CHANNEL_DESCRIPTION = "this is default channel!";
    /**
     * Fetched lazily by getManager and cached. On API 26 and above, the first fetch happens when
     * the constructor creates the channel.
     */
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);

        // Channels exist only from Android 8.0 (API 26); on older versions the builders set the
        // priority directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Creating a channel again with an existing id does not change its importance, so
        // IMPORTANCE_HIGH takes effect only when the channel is first created on a device.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        // VISIBILITY_SECRET hides these notifications on the secure lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        mChannel.canShowBadge();
        mChannel.enableVibration(true);
        mChannel.getAudioAttributes();
        getManager().createNotificationChannel(mChannel);
    }

    private NotificationCompat.Builder getNotification(String title, String body, PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());

            // Before API 26, heads-up display depends on this builder priority; from API 26 on,
            // the channel importance decides it.
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(body);
        mBuilder.setSmallIcon(ApkInfo.getAppIcon(getApplicationContext()));
        mBuilder.setLargeIcon(ApkInfo.getAppIconBitmap(getApplicationContext()));
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        // Tapping the notification launches pendingIntent and dismisses the notification.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder;
    }

    public void sendNotification(String title, String content, PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder = getNotification(title, content, pendingIntent);
        // Every call uses id 1, so each notification posted through this overload replaces the
        // previous one.
        getManager().notify(1, mBuilder.build());
    }

    public void sendNotification(int id,String title, String content, PendingIntent pendingIntent) {
        NotificationCompat.Builder mBuilder = getNotification(title, content, pendingIntent);
        getManager().notify(id, mBuilder.build());
    }

    public void sendNotificationProgress(String title, String content, int progress, PendingIntent intent) {
        NotificationCompat.Builder mBuilder = getNotificationProgress(title, content, progress, intent);
        // The fixed id 0 makes repeated progress updates redraw one notification instead of
        // stacking new ones.
        getManager().notify(0, mBuilder.build());
    }

    private NotificationCompat.Builder getNotificationProgress(String title, String body, int progress, PendingIntent pendingIntent) {

        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext());

            // Before API 26, progress notifications use default priority, unlike the high priority
            // of regular ones.
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(body);
        mBuilder.setSmallIcon(ApkInfo.getAppIcon(getApplicationContext()));
        mBuilder.setLargeIcon(ApkInfo.getAppIconBitmap(getApplicationContext()));

        // 0–99 draws a bar out of 100. Any other value clears the bar and replaces the text
        // with "下载完成".
        if (progress >= 0 && progress < 100) {
            mBuilder.setProgress(100, progress, false);
        } else {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText("下载完成");
        }


        mBuilder.setAutoCancel(true);
        // Each update stamps the current time, so the shown time follows the latest progress
        // change.
        mBuilder.setWhen(System.currentTimeMillis());

        mBuilder.setContentIntent(pendingIntent);

        return mBuilder;

    }

}
