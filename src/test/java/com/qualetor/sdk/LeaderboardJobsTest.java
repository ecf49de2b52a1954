package com.qualetor.sdk;

import com.qualetor.sdk.bridge.unity.U3dBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 22 and 9: a score, then ranked rows paged up and down from the player's own rank, with the players' names. */
public class LeaderboardJobsTest extends GameTest {

    @Test
    public void scoreThenRankedPagedQuery() throws Exception {
        initGame();
        call("login");
        awaitEvent(1);
        awaitLine("/proxygo/sdk/leaderboard/user"); // login's own post of the saved score goes first
        player.waitFor(1);
        call("leaderboardScore", 1000);
        player.waitFor(1);
        call("leaderboardQueryInit", "global", 2, "{\"user_before\":0}");
        call("leaderboardQuery", "global", false);
        JSONObject me = awaitEvent(17).getJSONArray("data").getJSONObject(0);
        assertEquals(1000, me.getInt("score"));
        assertTrue(me.getBoolean("me"));

        String google = playAs("2", 3000);
        String facebook = playAs("3", 2000);
        call("leaderboardQueryInit", "global", 2, "{\"user_before\":0}");
        call("leaderboardQuery", "global", false);
        JSONArray page = awaitEvent(17).getJSONArray("data");
        assertEquals(2, page.getJSONObject(0).getInt("rank"));
        assertEquals(2000, page.getJSONObject(0).getInt("score"));
        assertEquals(facebook, page.getJSONObject(0).getString("name"));
        assertEquals(1000, page.getJSONObject(1).getInt("score"));
        call("leaderboardQuery", "global", true);
        JSONArray above = awaitEvent(17).getJSONArray("data");
        assertEquals(1, above.length());
        assertEquals(3000, above.getJSONObject(0).getInt("score"));
        assertEquals(google, above.getJSONObject(0).getString("name"));
        call("leaderboardQuery", "global", false);
        assertEquals(0, awaitEvent(17).getJSONArray("data").length());

        // options that are not JSON: the query answers a failure rather than nothing
        call("leaderboardQueryInit", "global", 2, "");
        call("leaderboardQuery", "global", false);
        assertEquals(0, awaitEvent(17).getInt("ret"));
    }

    /** Another player on this device (customLogin type) posts a score; the server knows the name: it is returned. */
    private String playAs(String type, int score) throws Exception {
        player.waitFor(1);
        call("logout");
        awaitEvent(9);
        call("customLogin", type);
        String name = awaitEvent(1).getString("displayName");
        call("leaderboardScore", score);
        player.waitFor(1);
        assertTrue(name.startsWith(type.equals("2") ? "Player " : "FB User "));
        assertEquals(name, new JSONObject(U3dBridge.getInstance().getUserInfo()).getString("displayName"));
        return name;
    }
}
