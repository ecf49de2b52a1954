/*
 * Drives the SDK through the game's bridge calls and checks the event the game receives for each
 * one: A/B config is event 13, server time 18, review 12, login 1. Each awaitEvent takes the next
 * unconsumed message with that event number, so every check sees only replies that came after the
 * earlier ones. The push step delivers a messaging intent straight to the resolved service and
 * reads back the notification it posts. The second test sets system properties before init and
 * clears them in a finally block, so later tests never inherit them.
 */
package com.qualetor.sdk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualetor.sdk.bridge.unity.U3dBridge;
import com.qualetor.sdk.commom.SpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20, 23, 24 and 30: A/B config, server time (and its device echo), review, push. */
public class GameServicesJobsTest extends GameTest {

    @Test
    public void remoteConfigTimeReviewAndPush() throws Exception {
        assertEquals("fb,gp,guest", initGame().getString("login_types"));
        call("abtestConfig");
        JSONObject content = awaitEvent(13).getJSONObject("content");
        assertEquals("easy", content.getString("difficulty"));
        assertEquals(100, content.getInt("daily_bonus"));

        call("getTime");
        JSONObject time = awaitEvent(18);
        assertEquals(1, time.getInt("ret"));
        // The time comes back as a string of Unix seconds and must be within 60 seconds of the
        // device clock.
        assertTrue(Math.abs(Long.parseLong(time.getString("time")) - System.currentTimeMillis() / 1000) < 60);
        // a reply that echoes another device's id is refused
        String did = SpUtil.getInstance().getSpData(player.activity(), "device_info", "device_id");
        U3dBridge.getInstance().getTime();
        // The sleep lets the request go out. Its reply is handled while awaitEvent runs the app,
        // and by then the stored device id no longer matches the one the reply echoes.
        Thread.sleep(1000);
        SpUtil.getInstance().saveSp(player.activity(), "device_info", "device_id", "another-device");
        assertEquals("get Service Time err", awaitEvent(18).getString("msg"));
        // Puts the original id back so the later steps use the real device again.
        SpUtil.getInstance().saveSp(player.activity(), "device_info", "device_id", did);

        call("requestReview");
        assertEquals(1, awaitEvent(12).getInt("ret"));

        call("login");
        awaitEvent(1);
        // The push is delivered only after the bind request has gone out.
        awaitLine("POST us-www.sdk-host.example/sdk/user/bind");
        Context app = player.activity().getApplicationContext();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "game-server").putExtra("gcm.notification.title", "Daily bonus")
                .putExtra("gcm.notification.body", "Your chest is ready");
        // The messaging service is found by resolving the intent, so its class is loaded by name.
        ResolveInfo service = app.getPackageManager().resolveService(message, 0);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), message)
                .create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Daily bonus", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    /**
     * No remote A/B content and defaults that are not JSON: the A/B config answers an empty content.
     * Another graphics mode gives this test its own sandbox, so the SDK starts afresh.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void abtestConfigWithDefaultsNotJson() throws Exception {
        System.setProperty("remote_config.ab_content", "");
        System.setProperty("remote_config.js_content", "difficulty=normal");
        try {
            initGame();
        } finally {
            System.clearProperty("remote_config.ab_content");
            System.clearProperty("remote_config.js_content");
        }
        call("abtestConfig");
        JSONObject config = awaitEvent(13);
        assertEquals(1, config.getInt("ret"));
        // Non-JSON defaults with no remote content give an empty object, with length 0, rather
        // than a failure.
        assertEquals(0, config.getJSONObject("content").length());
    }
}
