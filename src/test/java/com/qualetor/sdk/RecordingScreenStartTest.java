/*
 * Sets RECORDING_SCREEN on the app's package through Robolectric's package-manager shadow, runs
 * init, then checks the init answer and the order of the captured output.
 */
package com.qualetor.sdk;

import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: with meta-data RECORDING_SCREEN=1, init answers only after the white-device check. */
public class RecordingScreenStartTest extends GameTest {

    @Test
    public void initWaitsForWhiteDeviceCheckAndAnswersScreen() throws Exception {
        PackageManager pm = player.activity().getPackageManager();
        // The meta-data is changed before initGame because the test expects init to read it.
        shadowOf(pm).getInternalMutablePackageInfo(player.activity().getPackageName())
                .applicationInfo.metaData.putString("RECORDING_SCREEN", "1");
        JSONObject data = initGame();
        assertEquals(1, data.getInt("ret"));
        assertEquals(1, data.getInt("screen"));
        String out = output();
        int check = out.indexOf("POST www.sdk-host.example/sdk/api/checkWhiteDevice");
        // A missing check request or callback gives -1 from indexOf, and either case fails this
        // comparison.
        assertTrue(check >= 0 && check < out.indexOf("flowHwSDKCallback {\"event\":0"));
    }
}
