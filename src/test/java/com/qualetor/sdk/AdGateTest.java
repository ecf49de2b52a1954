/*
 * Drives the game bridge through one sequence: a rewarded show before initialisation, then
 * initialisation with the RECORDING_SCREEN metadata set, then a rewarded and an interstitial show,
 * checking each answer and that no ad request reaches the output.
 */
package com.qualetor.sdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Ad shows before init are refused; in screen-recording mode they succeed without an ad. */
public class AdGateTest extends GameTest {

    @Test
    public void showBeforeInitIsRefusedAndRecordingShowsNoAd() throws Exception {
        call("rewardAdShow", "rw1", "shop", "{}");
        assertEquals(player.activity().getString(R.string.flow_os_please_initialize_first), awaitEvent(2).getString("msg"));
        shadowOf(player.activity().getPackageManager()).getInternalMutablePackageInfo(player.activity().getPackageName())
                .applicationInfo.metaData.putString("RECORDING_SCREEN", "1");
        initGame();
        call("rewardAdShow", "rw1", "shop", "{}");
        assertEquals(1, awaitEvent(2).getInt("ret"));
        call("fullVideoAdShow", "in1", "level", "{}");
        assertEquals(1, awaitEvent(3).getInt("ret"));
        // The pause gives any late ad request time to be logged before its absence is checked.
        player.waitFor(1);
        assertFalse(output().contains("/flowsdk/ad"));
    }
}
