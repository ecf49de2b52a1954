package com.qualetor.sdk;

import com.google.firebase.auth.UserProfileChangeRequest;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.login.model.FlowFirebaseAuth;
import com.qualetor.sdk.netword.OkHttpClientInstance;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4 with the other login settings of APP_PARAM_1: gp, and a list (the login dialog); and the
 * login and sign-up events queued offline, resent with their values (GAPS §5 items 5 and 6).
 */
public class LoginSettingsJobsTest extends GameTest {

    @Test
    public void googleSettingThenDialogButtons() throws Exception {
        initGame();
        loginSetting("gp");
        // made offline (open connections dropped too): the login goes on, its events wait in the queue
        System.setProperty("https.proxyHost", "127.0.0.22");
        System.setProperty("https.proxyPort", "9");
        Field client = OkHttpClientInstance.class.getDeclaredField("mOkHttpClient");
        client.setAccessible(true);
        ((OkHttpClient) client.get(null)).connectionPool().evictAll();
        call("login");
        JSONObject gp = awaitEvent(1);
        assertEquals(1, gp.getInt("ret"));
        assertTrue(gp.getString("displayName").startsWith("Player "));
        player.waitFor(0.3);
        assertEquals("FLOW!APP@#gp," + gp.getString("displayName"), FlowFirebaseAuth.getInstance().getFirebaseUser().getDisplayName());
        assertEquals("gp", call("getLinkedList"));
        assertFalse(output().contains("[StubServer] event login "));
        // back online, the login and sign-up events go out with the values they were queued with
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        String thirdId = FlowLoginManager.getInstance().getThirdUid();
        JSONObject login = eventData(awaitLine("[StubServer] event login "));
        assertEquals("gp", login.getString("login_type"));
        assertEquals(thirdId, login.getString("third_id"));
        assertEquals(gp.getString("displayName"), login.getString("nickname"));
        assertEquals(gp.getString("regtime"), login.getString("regtime"));
        JSONObject reg = eventData(awaitLine("[StubServer] event reg "));
        assertEquals("gp", reg.getString("reg_type"));
        assertEquals(thirdId, reg.getString("third_id"));
        call("logout");
        awaitEvent(9);

        loginSetting("gp,fb,guest");
        call("login");
        player.tap("flow_custom_fb_login");
        JSONObject fb = awaitEvent(1);
        assertEquals(1, fb.getInt("ret"));
        assertEquals("fb", call("getLinkedList"));
        // a name the SDK could not tag (its profile update failed) does not stop the logout
        player.waitFor(1);
        FlowFirebaseAuth.getInstance().getFirebaseUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(fb.getString("displayName")).build());
        call("logout");
        awaitEvent(9);
        call("login");
        player.tap("flow_custom_guest_login");
        JSONObject guest = awaitEvent(1);
        assertEquals(1, guest.getInt("ret"));
        assertNotEquals(fb.getString("uid"), guest.getString("uid"));
        assertEquals("", call("getLinkedList"));
        call("logout");
        awaitEvent(9);
        call("login");
        player.tap("flow_custom_gp_login");
        assertEquals(gp.getString("uid"), awaitEvent(1).getString("uid"));
    }

    private static JSONObject eventData(String line) throws Exception {
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    /** The login field of APP_PARAM_1 (pay^login^region^fbFriends) for the next login. */
    private void loginSetting(String login) {
        shadowOf(player.activity().getPackageManager()).getInternalMutablePackageInfo(player.activity().getPackageName())
                .applicationInfo.metaData.putString("APP_PARAM_1", "gp^" + login + "^us^0");
    }
}
