package com.qualetor.sdk;

import com.qualetor.sdk.bridge.unity.U3dBridge;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.login.model.FlowFirebaseAuth;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.ui.UIManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 4, 6, 7 and 9 with the shipped login setting (guest). One method: the SDK's singletons
 * keep the first activity, so a class runs one game.
 */
public class LoginJobsTest extends GameTest {

    @Test
    public void guestLoginUserInfoTokenLoginLogoutAndReturn() throws Exception {
        initGame();
        // job 4: a second login while the first runs is refused
        U3dBridge.getInstance().login();
        U3dBridge.getInstance().login();
        JSONObject refused = awaitEvent(1);
        assertEquals(0, refused.getInt("ret"));
        assertEquals(UIManager.getText("flow_os_do_not_login_again"), refused.getString("msg"));
        JSONObject guest = awaitEvent(1);
        assertEquals(1, guest.getInt("ret"));
        String uid = guest.getString("uid");
        assertTrue(uid.startsWith("f:"));
        assertTrue(guest.getString("sid").startsWith("x:"));
        assertEquals("", guest.getString("displayName"));
        assertTrue(guest.has("photoUrl") && guest.has("regtime"));
        // the display-name tag: a guest without a name is tagged with its login type, then with the
        // country and region the server answers
        assertEquals("FLOW!APP@#guest|US|us,", displayName());
        assertEquals("US", awaitUserInfo("country", "US").getString("country"));

        // job 9: the new name keeps the tag, reaches the server, and comes back at the next login
        call("updateUserInfo", "{\"displayName\":\"Ann\",\"photoUrl\":\"https://img.example/ann.png\"}");
        assertEquals("FLOW!APP@#guest|US|us,Ann", displayName());
        // job 6: the current user's token login
        call("customLoginToken");
        JSONObject token = awaitEvent(1);
        assertEquals(uid, token.getString("uid"));
        assertEquals("Ann", token.getString("displayName"));
        assertEquals("https://img.example/ann.png", awaitUserInfo("displayName", "Ann").getString("photoUrl"));

        // job 7: logout, then the guest comes back through /sdk/user/token
        call("logout");
        assertEquals("{\"ret\":1,\"msg\":\"success\"}", awaitEvent(9).toString());
        assertNull(FlowFirebaseAuth.getInstance().getFirebaseUser());
        // with the server down the guest's login fails, the game is told, and is not logged in
        System.setProperty("stub.down", "true");
        call("login");
        assertEquals(0, awaitEvent(1).getInt("ret"));
        assertEquals("", call("getUserInfo"));
        System.clearProperty("stub.down");
        call("login");
        JSONObject back = awaitEvent(1);
        assertTrue(output().contains("POST us-www.sdk-host.example/sdk/user/token"));
        assertEquals(uid, back.getString("uid"));
        assertEquals("Ann", back.getString("displayName"));

        // the /sdk/user/info echo check: a good echo lets the game go on; an ID token (an unsigned
        // JWT, as the stand-in makes them) of another user fails it, and the game is closed
        ShadowProcess.setPid(4242);
        player.waitFor(6);
        assertFalse(player.activity().isFinishing());
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String otherUser = b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "."
                + b64.encodeToString("{\"user_id\":\"someone-else\",\"sub\":\"someone-else\"}".getBytes()) + ".";
        FlowLoginManager.getInstance().getUserInfo(player.activity(), TimeUtil.unixTime(), "4", "", otherUser, uid,
                new QualetorLoginCallback() {
                    @Override
                    public void onLoginFinished(int code, JSONObject data) {
                    }

                    @Override
                    public void onChargeFinished(int code, JSONObject data) {
                    }
                });
        player.waitFor(6);
        assertTrue(player.activity().isFinishing());
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    private String displayName() {
        player.waitFor(0.3);
        return FlowFirebaseAuth.getInstance().getFirebaseUser().getDisplayName();
    }

    /** getUserInfo once it holds that value (it is filled when /sdk/user/info answers). */
    private JSONObject awaitUserInfo(String key, String value) throws Exception {
        JSONObject info = new JSONObject(U3dBridge.getInstance().getUserInfo());
        for (int i = 0; i < 40 && !value.equals(info.optString(key)); i++) {
            player.waitFor(0.25);
            info = new JSONObject(U3dBridge.getInstance().getUserInfo());
        }
        return info;
    }
}
