package com.qualetor.sdk;

import com.qualetor.sdk.login.model.FlowFirebaseAuth;
import com.qualetor.sdk.login.model.GoogleLoginModel;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 5 and 8: customLogin by type, and linking or switching accounts (one game a class). */
public class LinkJobsTest extends GameTest {

    @Test
    public void customLoginsLinksAndSwitches() throws Exception {
        initGame();
        // type 7 with no stored token fails, and the game is not taken as logged in
        call("customLogin", "7");
        assertEquals(0, awaitEvent(1).getInt("ret"));
        assertEquals("", call("getUserInfo"));
        // job 5, type 4: a guest
        call("customLogin", "4");
        String guest = awaitEvent(1).getString("uid");
        // job 8: the Play Games account is free, so it is linked to the guest
        call("link", "gp", false);
        assertEquals("{\"ret\":1,\"msg\":\"link success\"}", awaitEvent(8).toString());
        assertEquals("gp", call("getLinkedList"));
        assertEquals("fb,gp", QualetorPlatform.getInstance().getLinkList());

        // type 3: Facebook signs a new user in, tagged fb, with its name under displayName
        call("customLogin", "3");
        JSONObject fb = awaitEvent(1);
        String fbUser = fb.getString("uid");
        assertNotEquals(guest, fbUser);
        assertTrue(fb.getString("displayName").startsWith("FB User "));
        player.waitFor(0.3);
        assertEquals("FLOW!APP@#fb|US|us," + fb.getString("displayName"), FlowFirebaseAuth.getInstance().getFirebaseUser().getDisplayName());

        // the collision: the Play Games account belongs to the guest
        final JSONObject[] refused = new JSONObject[1];
        QualetorPlatform.getInstance().link(player.activity(), "gp", false, (code, data) -> refused[0] = data);
        player.waitFor(1);
        assertEquals(0, refused[0].getInt("ret"));
        assertEquals("\u8981\u7ed1\u5b9a\u7684\u8d26\u53f7\u5df2\u7ed1\u5b9a\u8fc7\u5176\u4ed6\u8d26\u53f7", refused[0].getString("msg"));
        // a Play Games sign-in that links to the current user reports the collision as well
        final int[] linked = {-1};
        GoogleLoginModel.getInstance().login(player.activity(), false, new QualetorLoginCallback() {
            @Override
            public void onLoginFinished(int code, JSONObject data) {
                linked[0] = code;
            }

            @Override
            public void onChargeFinished(int code, JSONObject data) {
            }
        });
        player.waitFor(1);
        assertEquals(0, linked[0]);
        // with switching, code 2 answers the other account, which is now signed in
        call("link", "gp", true);
        JSONObject toGuest = awaitEvent(8);
        assertEquals(2, toGuest.getInt("ret"));
        assertEquals(guest, toGuest.getString("uid"));
        assertEquals("gp", call("getLinkedList"));
        // the same for Facebook, back to its user
        call("link", "fb", false);
        assertEquals(0, awaitEvent(8).getInt("ret"));
        call("link", "fb", true);
        JSONObject toFb = awaitEvent(8);
        assertEquals(2, toFb.getInt("ret"));
        assertEquals(fbUser, toFb.getString("uid"));
        assertEquals(fb.getString("displayName"), toFb.getString("displayName"));
        assertEquals("fb", call("getLinkedList"));

        // type 7: the stored token signs the same user in again through /sdk/user/token
        call("customLogin", "7");
        assertEquals(fbUser, awaitEvent(1).getString("uid"));
        assertTrue(output().contains("POST us-www.sdk-host.example/sdk/user/token"));
        // type 2: Play Games signs in the guest that holds it
        call("customLogin", "2");
        assertEquals(guest, awaitEvent(1).getString("uid"));
        // any other type shows the login dialog
        call("customLogin", "9");
        assertTrue(player.find("flow_custom_guest_login").isShown());
    }
}
