package com.qualetor.sdk;

import android.os.Looper;

import com.qualetor.sdk.db.dbmodel.ReportDbUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 31: custom events (queued in SQLite while they cannot be sent), the heartbeat and its package check. */
public class EventsJobsTest extends GameTest {

    @Test
    public void customEventsQueueWhileOfflineAndHeartbeat() throws Exception {
        initGame();
        call("pushEvent", "level_up", "{\"level\":3}", true);
        assertTrue(awaitLine("[StubServer] event level_up").contains("\"level\":\"3\""));
        assertTrue(awaitLine("AppsFlyer event level_up").contains("level=3"));
        assertTrue(awaitLine("FirebaseAnalytics event level_up").contains("level=3"));

        // the server is out: the event waits in queue_app, and goes out and leaves it once the server is back
        // (meanwhile it is asked again only after a pause: in that second, the send and the queued
        // copy's, each with its retries)
        System.setProperty("stub.down", "true");
        int asked = output().split("/flowapp/event", -1).length;
        call("pushEvent", "offline_win", "{\"stars\":2}", false);
        player.waitFor(1);
        assertTrue(output().split("/flowapp/event", -1).length - asked <= 12);
        assertEquals(1, ReportDbUtils.getInstance().queryByKV("queue_app", "type", "offline_win").size());
        assertFalse(output().contains("[StubServer] event offline_win"));
        System.clearProperty("stub.down");
        assertTrue(awaitLine("[StubServer] event offline_win").contains("\"stars\":\"2\""));
        player.waitFor(0.5);
        assertEquals(0, ReportDbUtils.getInstance().queryByKV("queue_app", "type", "offline_win").size());

        // replies that break off are failures too: the event waits in the queue the same way
        System.setProperty("stub.cut", "true");
        call("pushEvent", "cut_win", "{\"stars\":1}", false);
        player.waitFor(1);
        assertEquals(1, ReportDbUtils.getInstance().queryByKV("queue_app", "type", "cut_win").size());
        System.clearProperty("stub.cut");
        awaitLine("[StubServer] event cut_win");

        // two minutes on: a heartbeat, and the package check (a value made for another build) ends the process
        shadowOf(player.activity().getPackageManager()).getInternalMutablePackageInfo(player.activity().getPackageName())
                .applicationInfo.metaData.putString("APP_PARAM_TEST", "made-for-another-build");
        ShadowProcess.setPid(4242);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(awaitLine("[StubServer] event heartbeat").contains("\"h_time\":\"1\""));
        assertTrue(awaitLine("[StubServer] event error").contains("uploadErrParam2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    /**
     * Events an earlier run left queued all go out after the next start, not just the first of each
     * queue. Another graphics mode gives this test its own sandbox, so the SDK starts afresh.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void eventsQueuedByAnEarlierRunGoOutAtStart() throws Exception {
        ReportDbUtils db = ReportDbUtils.getInstance();
        db.getReportDbUtils(player.activity());
        for (String n : new String[]{"1", "2"}) {
            db.add("queue_app", "{\"stars\":\"" + n + "\"}", "earlier_win");
            db.add("queue_sdk", "{\"reg_type\":\"gp\",\"third_id\":\"earlier" + n + "\"}", "1");
        }
        initGame();
        for (String n : new String[]{"1", "2"}) {
            assertTrue(awaitLine("\"stars\":\"" + n + "\"").startsWith("[StubServer] event earlier_win"));
            assertTrue(awaitLine("\"third_id\":\"earlier" + n + "\"").startsWith("[StubServer] event reg"));
        }
    }
}
