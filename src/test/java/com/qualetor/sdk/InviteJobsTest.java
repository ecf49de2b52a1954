package com.qualetor.sdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: a player shares an invite link; a second player, installed through that link (the
 * attribution handed to the AppsFlyer stand-in), is told where they came from and gets the reward.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InviteJobsTest extends GameTest {

    @Test
    public void a_playerSharesInviteLink() throws Exception {
        initGame();
        // before login the server refuses the invite, and the game is told once
        call("socialInvite", "system", "summer", "gift7");
        assertEquals(0, awaitEvent(14).getInt("ret"));
        call("login");
        awaitEvent(1);
        assertEquals(1, messages().stream().filter(m -> m.optInt("event") == 14).count());
        call("socialInvite", "system", "summer", "gift7");
        ShadowActivity.IntentForResult share = shadowOf(player.activity()).getNextStartedActivityForResult();
        String link = share.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        shadowOf(player.activity()).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertEquals(1, awaitEvent(14).getInt("ret"));
        call("socialInviteCount", "summer");
        JSONObject count = awaitEvent(15);
        assertEquals(1, count.getInt("ret"));
        assertEquals(0, count.getInt("count"));

        // the next install comes from this link
        System.setProperty("appsflyer.media_source", "invite");
        System.setProperty("appsflyer.campaign", URLDecoder.decode(param(link, "campaign"), "UTF-8"));
        System.setProperty("appsflyer.af_sub1", param(link, "c"));
        System.setProperty("appsflyer.af_sub2", "gift7");
    }

    /**
     * The install through the link is a new process: another graphics mode gives this test its own
     * Robolectric sandbox (class loader), so the SDK starts afresh, while the server stand-in, which
     * knows the inviter, runs on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void b_invitedPlayerLearnsSourceAndGetsReward() throws Exception {
        JSONObject from = sourceLearntAtLogin();
        assertEquals(1, from.getInt("from"));
        assertEquals("summer", from.getString("name"));
        assertEquals("gift7", from.getString("ext"));
        assertEquals(1, QualetorPlatform.getInstance().socialFromType());
        for (int i = 0; i < 40 && output().split("/sdk/user/bind", -1).length < 3; i++) { // the push token's and the invite's
            player.waitFor(0.25);
        }
        call("socialInviteReward");
        assertEquals(1, awaitEvent(16).getInt("ret"));
        call("socialInviteReward");
        assertEquals(0, awaitEvent(16).getInt("ret"));
    }

    /**
     * An install through a link whose campaign has no "+" and whose af_sub1 holds a stray "%": the
     * player is still told where they came from, the campaign being the name. Instrumenting one more
     * package gives this test a sandbox of its own, so the SDK starts afresh.
     */
    @Test
    @Config(instrumentedPackages = "com.qualetor.sdk.statistics")
    public void c_invitedThroughPlainCampaignLearnsSource() throws Exception {
        System.setProperty("appsflyer.media_source", "invite");
        System.setProperty("appsflyer.campaign", "summer");
        System.setProperty("appsflyer.af_sub1", "100%");
        System.clearProperty("appsflyer.af_sub2");
        JSONObject from = sourceLearntAtLogin();
        assertEquals(1, from.getInt("from"));
        assertEquals("summer", from.getString("name"));
    }

    private static String param(String link, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(link);
        m.find();
        return m.group(1);
    }

    /** What socialInviteFrom tells the game when it starts and logs in. */
    private JSONObject sourceLearntAtLogin() throws Exception {
        final JSONObject[] from = new JSONObject[1];
        QualetorPlatform.getInstance().socialInviteFrom((code, data) -> from[0] = data);
        initGame();
        call("login");
        awaitEvent(1);
        return from[0];
    }
}
