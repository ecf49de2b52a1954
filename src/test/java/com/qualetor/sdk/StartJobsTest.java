/*
 * Checks the start event sent after returning from background, then the init path from the bridge:
 * an empty name is refused, the privacy prompt appears, an early login gets an error answer, and
 * consent brings the event-0 init answer.
 */
package com.qualetor.sdk;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the game's activity forwards its lifecycle to the SDK, and init from U3dBridge. */
public class StartJobsTest extends GameTest {

    @Test
    public void backFromBackgroundSendsStartEventThree() throws Exception {
        // Background then foreground must log AppsFlyer first_open with f=3 and send the start
        // request.
        player.command("background");
        player.command("foreground");
        awaitLine("AppsFlyer event first_open {f=3}");
        awaitLine("GET www.sdk-host.example/flowsdk/start");
    }

    @Test
    public void initRefusesNoNameThenShowsPrivacyAndAnswersEventZero() throws Exception {
        // An empty first argument must not bring up the privacy prompt.
        call("init", "", "1.0.0", "{}");
        assertFalse(shown("tv_private_ok"));

        call("init", "GameManager", "1.0.0", "{}");
        awaitLine("AppsFlyer event first_open {f=1}");
        assertTrue(shown("tv_private_ok"));
        call("login");
        // A login before consent is answered as event 1 with ret 0 and the initialize-first
        // message.
        JSONObject early = awaitEvent(1);
        assertEquals(0, early.getInt("ret"));
        assertEquals("Please initialize the SDK first", early.getString("msg"));

        player.tap("tv_private_ok");
        JSONObject data = awaitEvent(0);
        assertEquals(1, data.getInt("ret"));
        assertEquals("1.0.0", data.getString("appv"));
        assertFalse(data.getString("did").isEmpty());
        assertFalse(data.getString("pkgv").isEmpty());
        assertFalse(data.getString("sdkv").isEmpty());
        assertFalse(data.getString("login_types").isEmpty());
        // Without RECORDING_SCREEN meta-data the init answer has no screen field.
        assertFalse(data.has("screen"));
        // The answer must go to the object named in init, here GameManager.
        assertTrue(output().contains("UnitySendMessage GameManager flowHwSDKCallback {\"event\":0"));
    }

    private boolean shown(String idName) throws Exception {
        try {
            player.find(idName);
            return true;
        } catch (IllegalStateException none) {
            return false;
        }
    }
}
