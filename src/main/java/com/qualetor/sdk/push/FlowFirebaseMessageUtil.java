/*
 * Fetches the Firebase Cloud Messaging registration token, keeps it in a process-wide singleton,
 * binds it on the server and shows received pushes as system notifications. initSdk requests the
 * token asynchronously and sets isInit only when that request succeeds. Later tokens arrive
 * through setToken, which uploads only once init has succeeded and the SDK reports a successful
 * login. uploadMessageToken waits for an API region and then calls requestBindPush, whose response
 * is only logged. sendNotification builds a launcher-activity PendingIntent and hands it to a
 * NotificationUtils that is created once and reused.
 */
package com.qualetor.sdk.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.qualetor.sdk.commom.ApkInfo;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.IntenetUtil;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class FlowFirebaseMessageUtil {

    private static final String TAG = "[FlowFirebaseMessageUtil]";

    /**
     * Created eagerly, so getInstance never returns null and every caller shares the same token,
     * init flag and NotificationUtils.
     */
    private static FlowFirebaseMessageUtil instance = new FlowFirebaseMessageUtil();

    public static FlowFirebaseMessageUtil getInstance() {
        return instance;
    }

    private String token = "";

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        // A token refreshed before init has succeeded, or while not logged in, is only stored here
        // and not uploaded.
        if(isInit && FlowHwSdkManager.getInstance().isLoginSuccess()) {
            uploadMessageToken();
        }
    }

    private boolean isInit = false;

    /**
     * 初始化 FCM
     */
    public void initSdk(Activity context) {
        // Any exception while requesting the token is logged, and isInit stays false.
        try {
            LogUtil.d(TAG + " init start");

            // The listener is bound to the activity, so the callback is dropped if that activity
            // stops before the task completes.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(context, new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                LogUtil.e(TAG + "get Firebase fcmToken", task.getException());
                                return;
                            }
                            // The initial token is stored directly rather than through setToken,
                            // so no upload starts from here.
                            isInit = true;
                            // Get new FCM registration token
                            token = task.getResult();
                            LogUtil.d(TAG + " Token : " + token);
                        }
                    });
        } catch (Throwable e) {
            LogUtil.e(TAG + "init", e);
        }
    }

    /**
     * 上传 FCM Token, 接口区域未就绪时 3 秒后重试
     */
    public void uploadMessageToken() {
        LogUtil.d(TAG + "uploadMessageToken start");
        // While the API region is empty, the method reschedules itself on the main looper every
        // 3000 ms with no retry cap, so it may be called from any thread.
        if (TextUtils.isEmpty(IntenetUtil.getApiRegion())) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadMessageToken();
                }
            }, 3000);
            return;
        }
        requestBindPush();
    }

    /**
     * 绑定FCM Token
     */
    private void requestBindPush() {
        try {
            SdkApi.getInstance().bindUser("1", new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int code, Call call, Response response, Object obj) {
                    try {
                        if (obj == null) {
                            LogUtil.e(TAG + "bindPushTokenErr", new Throwable("data is null"));
                            return;
                        }
                        String data = String.valueOf(obj);
                        // A missing or non-numeric ret gives 0 from optInt, which counts as
                        // failure like any value other than 1.
                        JSONObject jsonObject = new JSONObject(data);
                        int status = jsonObject.optInt("ret");
                        String msg = jsonObject.optString("msg");

                        if (status != 1) {
                            LogUtil.e(TAG + "bindUser onSuccess Err", new Throwable(msg));
                            return;
                        }
                        LogUtil.d(TAG + "bindPush success");
                    } catch (Throwable e) {
                        LogUtil.e("bindPushTokenErr", e);
                    }
                }

                @Override
                public void onFailure(int code, Call call, String msg) {
                    LogUtil.e(TAG + "bindUserErr", new Throwable(msg));
                }
            });
        } catch (Throwable e) {
        }
    }


    /**
     * 发送通知
     */
    public void sendNotification(Context context,String title,String body ) {
        LogUtil.d(TAG + "start sendNotification");
        try {
            // Yields 0–999 and serves as both the PendingIntent request code and the notification
            // id, so two pushes drawing the same number replace each other's notification.
            int notificationId = (int) (Math.random() * 1000);

            String activityName =ApkInfo.getLauncherActivityNameByPackageName(context, context.getApplicationContext().getPackageName());
            Intent intent = new Intent();
            intent.setClassName(context, activityName);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
            // FLAG_UPDATE_CURRENT updates an existing intent with the same request code instead of
            // creating another.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Built from the first context passed in and kept afterwards; later calls do not use
            // their own context here.
            if(notificationUtils == null) {
                notificationUtils = new NotificationUtils(context);
            }
            notificationUtils.sendNotification(notificationId,title, body, pendingIntent);
        }catch (Throwable e){
            LogUtil.e(TAG + "sendNotification ",e);
        }
    }

    private NotificationUtils notificationUtils = null;

}
