/*
 * Receives Firebase Cloud Messaging callbacks. Refreshed tokens go to the FlowFirebaseMessageUtil
 * singleton, which may upload them. Incoming notification payloads with a non-empty title and body
 * are re-posted as local notifications through that singleton, and the remaining callbacks only
 * log.
 */
package com.qualetor.sdk.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qualetor.sdk.commom.LogUtil;

/**
 * 处理FCM 的 Service
 */
public class Flow_FirebaseMessageService extends FirebaseMessagingService  {

    private static final String TAG = "[Flow_FirebaseMessageService]";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        LogUtil.d(TAG + "更新了 Token : " + token);
        // Stores the token, and uploads it only if SDK init has finished and the user is logged
        // in.
        FlowFirebaseMessageUtil.getInstance().setToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        try {
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                LogUtil.d(TAG + " 接收到 推送信息 Title : " + notification.getTitle() + " , Body : " + notification.getBody()+" , ChannelID : "+notification.getChannelId());
                // Both the title and the body must be non-empty; data-only messages and
                // notifications missing either field are logged but produce no local notification.
                if (!TextUtils.isEmpty(notification.getTitle()) && !TextUtils.isEmpty(notification.getBody())) {
                    FlowFirebaseMessageUtil.getInstance().sendNotification(getApplicationContext(), notification.getTitle(), notification.getBody());
                }
            }
        }catch (Throwable e){
            LogUtil.e(TAG+" onMessageReceived", e);
        }

        // Kept separate from the block above, so errors in this logging-only section neither undo
        // the notification posted above nor get reported.
        try {
            LogUtil.d(TAG + "From: " + message.getFrom());
            if (message.getData().size() > 0) {
                LogUtil.d(TAG + "Message data payload: " + message.getData());
            }

            if (message.getNotification() != null) {
                LogUtil.d(TAG + "Message Notification Body: " + message.getNotification().getBody());
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        //在FCM服务器删除挂起的消息
        LogUtil.d(TAG+" 在FCM服务器 删除了 挂起的 消息");
    }

    @Override
    public void onMessageSent(@NonNull String msgId) {
        super.onMessageSent(msgId);
        LogUtil.d(TAG+"上游消息已成功发送到GCM连接服务器时调用 msgId :"+msgId);
    }

    @Override
    public void onSendError(@NonNull String msgId, @NonNull Exception exception) {
        super.onSendError(msgId, exception);
        LogUtil.d(TAG+"发送上游消息时发生错误时调用 msgId :"+msgId+",exception:"+exception.getMessage());
    }
}
