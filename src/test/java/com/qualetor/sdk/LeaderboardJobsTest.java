package com.qualetor.sdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 22: a score, then ranked rows paged up and down from the player's own rank. */
public class LeaderboardJobsTest extends GameTest {

    @Test
    public void scoreThenRankedPagedQuery() throws Exception {
        initGame();
        call("login");
        awaitEvent(1);
        call("leaderboardScore", 1000);
        player.waitFor(1);
        call("leaderboardQueryInit", "global", 2, "{\"user_before\":0}");
        call("leaderboardQuery", "global", false);
        JSONObject me = awaitEvent(17).getJSONArray("data").getJSONObject(0);
        assertEquals(1000, me.getInt("score"));
        assertTrue(me.getBoolean("me"));

        playAs("2", 3000);
        playAs("3", 2000);
        call("leaderboardQueryInit", "global", 2, "{\"user_before\":0}");
        call("leaderboardQuery", "global", false);
        JSONArray page = awaitEvent(17).getJSONArray("data");
        assertEquals(2, page.getJSONObject(0).getInt("rank"));
        assertEquals(2000, page.getJSONObject(0).getInt("score"));
        assertEquals(1000, page.getJSONObject(1).getInt("score"));
        call("leaderboardQuery", "global", true);
        JSONArray above = awaitEvent(17).getJSONArray("data");
        assertEquals(1, above.length());
        assertEquals(3000, above.getJSONObject(0).getInt("score"));
        call("leaderboardQuery", "global", false);
        assertEquals(0, awaitEvent(17).getJSONArray("data").length());
    }

    /** Another player on this device (customLogin type) posts a score. */
    private void playAs(String type, int score) throws Exception {
        player.waitFor(1);
        call("logout");
        awaitEvent(9);
        call("customLogin", type);
        awaitEvent(1);
        call("leaderboardScore", score);
        player.waitFor(1);
    }
}
