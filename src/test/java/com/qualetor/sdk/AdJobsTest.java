/*
 * Exercises rewarded, interstitial, MREC and page-banner ads by bridge calls, checked through the
 * events sent back, the dialogs shown and the visible MaxAdView children of the activity's root
 * view. The SDK is initialised once per class, so the methods share its state and each one uses
 * its own unit ids. The property applovin.load_delay_ms slows loads to test overlap and time-outs
 * and is cleared in a finally block. Network loss is made by nulling the shadow
 * ConnectivityManager's active network.
 */
package com.qualetor.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.qualetor.sdk.ad.model.admodel.FlowSdkMRECsAd;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-19: the ads, from U3dBridge through the AppLovin stand-in. Each test has its own ad units. */
public class AdJobsTest extends GameTest {

    /** The SDK stays initialised between the methods of this class (its statics persist). */
    private static boolean initialised;

    /**
     * JUnit builds a new instance for each test method, so only a static flag can keep initGame
     * from running again on SDK statics that persist.
     */
    private void init() throws Exception {
        if (!initialised) {
            initGame();
            initialised = true;
        }
    }

    @Test
    public void rewardedPreloadThenShowEarnsReward() throws Exception {
        init();
        call("rewardAdPreload", "rw1");
        assertEquals(1, awaitEvent(21).getInt("ret"));
        call("rewardAdShow", "rw1", "shop", "{\"ext\":\"gems\"}");
        JSONObject shown = awaitEvent(2);
        assertEquals(1, shown.getInt("ret"));
        assertEquals("gems", shown.getString("ext"));
        assertFalse(shown.getString("rst2").isEmpty());
        player.waitFor(1);
        assertTrue(output().contains("GET www.sdk-host.example/flowsdk/ad"));
    }

    @Test
    public void interstitialShowsWithAndWithoutLoadingDialog() throws Exception {
        init();
        call("fullVideoAdPreload", "in1");
        // With skipLoading true the show opens no ProgressDialog; the second show, with an empty
        // ext, opens one, so the count goes from 0 to 1.
        call("fullVideoAdShow", "in1", "level", "{\"skipLoading\":true}");
        assertEquals(1, awaitEvent(3).getInt("ret"));
        assertEquals(0, loadingDialogs());
        call("fullVideoAdShow", "in1", "level", "{}");
        assertEquals(1, awaitEvent(3).getInt("ret"));
        assertEquals(1, loadingDialogs());
    }

    @Test
    public void nativeAdPlacedThenRemoved() throws Exception {
        init();
        call("nativeAdPreload", "mr1", 300, 250);
        // After the page name come width, height, x and y, checked below as 300, 250, 40, 60
        // against the layout params' width, height, leftMargin and topMargin.
        call("nativeAdShow", "mr1", "home", 300, 250, 40, 60);
        List<MaxAdView> ads = shownAds();
        assertEquals(1, ads.size());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ads.get(0).getLayoutParams();
        assertEquals(Arrays.asList(300, 250, 40, 60), Arrays.asList(p.width, p.height, p.leftMargin, p.topMargin));
        call("nativeAdClose", "mr1", "home");
        assertTrue(shownAds().isEmpty());
    }

    @Test
    public void nativeAdStillLoadingKeepsItsPlaceAndItsClose() throws Exception {
        init();
        // A 1000 ms load delay keeps mr2 loading while mr3 is shown and closed on the same page;
        // after 1.5 s one ad is visible and it keeps mr2's margins 40 and 60, not mr3's 0 and 400.
        System.setProperty("applovin.load_delay_ms", "1000");
        try {
            FlowSdkMRECsAd.getInstance().preLoadMRECsAd(player.activity(), "home", "mr2", 300, 250, 40, 60);
            FlowSdkMRECsAd.getInstance().showMRECsAd(player.activity(), "home", "mr2", 300, 250, 40, 60, null);
            call("nativeAdShow", "mr3", "home", 300, 250, 0, 400);
            call("nativeAdClose", "mr3", "home");
            player.waitFor(1.5);
            List<MaxAdView> ads = shownAds();
            assertEquals(1, ads.size());
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ads.get(0).getLayoutParams();
            assertEquals(Arrays.asList(40, 60), Arrays.asList(p.leftMargin, p.topMargin));
        } finally {
            System.clearProperty("applovin.load_delay_ms");
        }
    }

    @Test
    public void bannersShowOnTheirPageOnly() throws Exception {
        init();
        // Each call carries the banners of the current page; earlier pages' banners are set to
        // GONE, and an empty list hides them all.
        call("pageBannerAdShow", "[{\"pname\":\"home\",\"uniondId\":\"bn1\",\"width\":320,\"height\":50}]");
        List<MaxAdView> home = shownAds();
        assertEquals(1, home.size());
        call("pageBannerAdShow", "[{\"pname\":\"shop\",\"uniondId\":\"bn2\",\"width\":320,\"height\":50}]");
        List<MaxAdView> shop = shownAds();
        assertEquals(1, shop.size());
        assertEquals(View.GONE, home.get(0).getVisibility());
        call("pageBannerAdShow", "[]");
        assertTrue(shownAds().isEmpty());
    }

    @Test
    public void bannerKeyIsPageUnitAndIndex() throws Exception {
        init();
        // The same page and unit with index 0 and 1 give two views, so the index is part of the
        // key; the same unit on shop gets a new view, and home's list shown again brings back the
        // very same two objects.
        String home = "[{\"pname\":\"home\",\"uniondId\":\"bn3\",\"index\":0},{\"pname\":\"home\",\"uniondId\":\"bn3\",\"index\":1}]";
        call("pageBannerAdShow", home);
        List<MaxAdView> first = shownAds();
        assertEquals(2, first.size());
        call("pageBannerAdShow", "[{\"pname\":\"shop\",\"uniondId\":\"bn3\",\"index\":0}]");
        assertEquals(1, shownAds().size());
        assertFalse(first.contains(shownAds().get(0)));
        call("pageBannerAdShow", home);
        assertEquals(first, shownAds());
    }

    @Test
    public void bannerStillLoadingForAnEarlierPageStaysHidden() throws Exception {
        init();
        System.setProperty("applovin.load_delay_ms", "1000");
        try {
            // Home's bn4 is still loading when the page changes to shop; after both loads finish
            // only one banner may be visible, so home's late one stays hidden.
            call("pageBannerAdShow", "[{\"pname\":\"home\",\"uniondId\":\"bn4\",\"width\":320,\"height\":50}]");
            call("pageBannerAdShow", "[{\"pname\":\"shop\",\"uniondId\":\"bn5\",\"width\":320,\"height\":50}]");
            player.waitFor(1.5);
            assertEquals(1, shownAds().size());
        } finally {
            System.clearProperty("applovin.load_delay_ms");
        }
    }

    @Test
    public void failedBannerLoadIsRetriedOnceOnItsOwnPage() throws Exception {
        init();
        ConnectivityManager cm = (ConnectivityManager) player.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        call("pageBannerAdShow", "[{\"pname\":\"home\",\"uniondId\":\"bn6\",\"width\":320,\"height\":50}]");
        shadowOf(cm).setActiveNetworkInfo(null);
        // an auto-refresh of the banner on screen fails
        shownAds().get(0).loadAd();
        // The refresh fails offline; the network comes back and 5 s of main-looper time let the
        // retry run, leaving one visible banner.
        player.waitFor(0.3);
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.waitFor(0.3);
        assertEquals(1, shownAds().size());

        // bn7 fails on level, then the page changes to shop before the retry runs; afterwards the
        // visible list equals shop's, so level's retry showed nothing on shop.
        shadowOf(cm).setActiveNetworkInfo(null);
        call("pageBannerAdShow", "[{\"pname\":\"level\",\"uniondId\":\"bn7\",\"width\":320,\"height\":50}]");
        shadowOf(cm).setActiveNetworkInfo(network);
        call("pageBannerAdShow", "[{\"pname\":\"shop\",\"uniondId\":\"bn8\",\"width\":320,\"height\":50}]");
        List<MaxAdView> shop = shownAds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.waitFor(0.3);
        assertEquals(shop, shownAds());
    }

    @Test
    public void bannerMovesToTheNextActivity() throws Exception {
        init();
        HashMap<String, Object> banner = new HashMap<>();
        banner.put("pname", "home");
        banner.put("uniondId", "bn9");
        banner.put("width", 320);
        banner.put("height", 50);
        banner.put("x", 0);
        banner.put("y", 0);
        banner.put("index", 0);
        call("pageBannerAdShow", "[{\"pname\":\"home\",\"uniondId\":\"bn9\",\"width\":320,\"height\":50}]");
        MaxAdView ad = shownAds().get(0);
        // The first activity is sent to the background with its decor view made invisible, then
        // the banner is shown directly on the new activity.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        player.command("background");
        // what the system does to a stopped activity's window
        player.activity().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        QualetorPlatform.getInstance().pageBannerShow(next, new ArrayList<>(Arrays.asList(banner)));
        // assertSame proves the same MaxAdView was moved to the new activity's root view, not
        // rebuilt.
        assertSame(next.getWindow().getDecorView().getRootView(), ad.getParent());
    }

    @Test
    public void failedLoadAnswersAndNextLoadStartsAfresh() throws Exception {
        init();
        ConnectivityManager cm = (ConnectivityManager) player.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline the preload answers ret 2 and the show ret 0 with the flow_os_load_ad_fail_msg4
        // text; with the network back the same unit shows with ret 1, so the failed load blocks
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        call("rewardAdPreload", "rw2");
        assertEquals(2, awaitEvent(21).getInt("ret"));
        call("rewardAdShow", "rw2", "shop", "{}");
        JSONObject failed = awaitEvent(2);
        assertEquals(0, failed.getInt("ret"));
        assertEquals(player.activity().getString(R.string.flow_os_load_ad_fail_msg4), failed.getString("msg"));
        shadowOf(cm).setActiveNetworkInfo(network);
        call("rewardAdShow", "rw2", "shop", "{}");
        assertEquals(1, awaitEvent(2).getInt("ret"));
    }

    @Test
    public void loadUnansweredFor60sTimesOut() throws Exception {
        init();
        // A 70000 ms delay outlasts the 60 s limit: after 60 s of looper time the game gets ret 0
        // with "time out" and the loading dialog is closed.
        System.setProperty("applovin.load_delay_ms", "70000");
        try {
            call("rewardAdShow", "rw3", "shop", "{\"ext\":\"e\"}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            JSONObject late = awaitEvent(2);
            assertEquals(0, late.getInt("ret"));
            assertEquals("time out", late.getString("msg"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // the load answers after the time out: the ad is not shown, and the game gets no second answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            player.waitFor(0.5);
            assertEquals(1, messages().stream().filter(m -> m.optInt("event") == 2).count());
        } finally {
            System.clearProperty("applovin.load_delay_ms");
        }
    }

    /**
     * Only direct children of the root view that are VISIBLE count; GONE or INVISIBLE views are
     * left out, which is how hidden banners are told from shown ones.
     */
    private List<MaxAdView> shownAds() {
        ViewGroup root = (ViewGroup) player.activity().getWindow().getDecorView().getRootView();
        List<MaxAdView> ads = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof MaxAdView && v.getVisibility() == View.VISIBLE) {
                ads.add((MaxAdView) v);
            }
        }
        return ads;
    }

    /**
     * Counts every ProgressDialog recorded as shown during the test, dismissed ones included, so
     * the count never goes down.
     */
    private int loadingDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += d instanceof ProgressDialog ? 1 : 0;
        }
        return n;
    }
}
