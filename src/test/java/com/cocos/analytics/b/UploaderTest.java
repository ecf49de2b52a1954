/*
 * Runs on top of GameTest, so the analytics agent is already started and player and output() are
 * available. The first test expects events added while offline to raise f.count() to 1 and, once
 * the network returns, to be posted and the count to drop to 0. The second checks how response
 * bodies and the app meta-data decide success and retry, and the third pins the session expiry
 * boundary and id renewal.
 */
package com.cocos.analytics.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.c.c;
import com.cocos.analytics.c.e;
import com.qualetor.sdk.GameTest;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 33: the cocos analytics, started with the app, store their events and post them to the report log. */
public class UploaderTest extends GameTest {

    @Test
    public void eventsStoredOfflineArePostedThenRemoved() throws Exception {
        assertTrue(CAAgent.isInited());
        Context context = CAAgent.sharedInstance().getContext();
        // The stored session_id is expected to be 32 characters long.
        assertEquals(32, new e(context).get("session_id", "").length());
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The connected NetworkInfo is kept before the network is cleared, so the same object can
        // be restored later.
        NetworkInfo online = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);

        Uploader pipeline = new Uploader();
        pipeline.addEvent(new com.cocos.analytics.a.c(context, "level_up"));
        // Polled rather than asserted at once, because the count may change only after addEvent
        // returns.
        await(() -> f.count() == 1);
        // Only the network is restored here; the second addEvent is then expected to lead to both
        // events being posted.
        network.setActiveNetworkInfo(online);
        pipeline.addEvent(new com.cocos.analytics.a.c(context, "level_done"));
        await(() -> f.count() == 0);
        // The report log is expected to start its logs with the level_up event that was stored
        // while offline.
        assertTrue(output().contains("[StubServer] report log {\"appID\":\"cocosAppIdStub01\",\"logs\":[{\"event\":\"level_up\""));
        assertTrue(output().contains("\"event\":\"level_done\""));
    }

    @Test
    public void checksumAndStatusDecideWhatIsKept() throws Exception {
        // An empty logs array posted with the default meta-data is expected to succeed.
        assertTrue(c.postLog("{\"appID\":\"x\",\"logs\":[]}").isSuccess());
        // 101-104 can never pass, so the batch is dropped; another refusal keeps it for a retry
        c refused = new c("{\"status\":103}");
        assertFalse(refused.isSuccess() || refused.isRetryable());
        c other = new c("{\"status\":500}");
        assertFalse(other.isSuccess());
        assertTrue(other.isRetryable());
        // A body that is not JSON must make the constructor throw JSONException; reaching fail()
        // means it did not.
        try {
            new c("busy");
            fail();
        } catch (JSONException expected) {
        }

        Context context = CAAgent.sharedInstance().getContext();
        // Changing COCOS_APP_SECRET in the package meta-data is expected to make the next post
        // neither successful nor retryable.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("COCOS_APP_SECRET", "another");
        c badSum = c.postLog("{\"appID\":\"x\",\"logs\":[]}");
        assertFalse(badSum.isSuccess() || badSum.isRetryable());
    }

    @Test
    public void sessionExpiresAfterAnHourPaused() {
        Context context = player.activity().getApplicationContext();
        // Kept in whole seconds to match the pause_time value written below.
        long now = System.currentTimeMillis() / 1000;
        assertFalse(c.isSessionExpired(context));
        // A pause of 3590 seconds is 10 under the hour and must not expire the session.
        new e(context).put("pause_time", now - 3590);
        assertFalse(c.isSessionExpired(context));
        // A pause of 3602 seconds is 2 over the hour and must expire it.
        new e(context).put("pause_time", now - 3602);
        assertTrue(c.isSessionExpired(context));

        // Two calls in a row must give different ids, and only the latest one is stored under
        // session_id.
        String first = c.newSessionId(context);
        String second = c.newSessionId(context);
        assertNotEquals(first, second);
        assertEquals(second, new e(context).get("session_id", ""));
        // Up to 5 seconds of drift from now is allowed, to cover the time the test itself takes.
        assertTrue(Math.abs(new e(context).get("session_save_time", 0L) - now) < 5);
    }

    private void await(BooleanSupplier condition) {
        // Waits at most 40 times, 0.25 each, and stops early once the condition holds.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            player.waitFor(0.25);
        }
        // Checked once more after the loop, so a condition that never holds fails the test instead
        // of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
