/*
 * Drives the SDK's dialogs, web pages, permission requests and exit prompt the way a player would,
 * checking what appears on screen and what reaches the callbacks. Each test finds views by id
 * name, taps them, and advances time with player.waitFor so posted UI work runs before the next
 * check. Robolectric shadows supply the started activities, the loaded URLs and the permission
 * requests. Callback answers are kept as "code data" strings in results, and each test compares
 * that whole list. The helpers host, page, find and shown supply a caller's activity, the newest
 * web page and a found-or-not test on id names.
 */
package com.qualetor.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.manager.PermissionManager;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.fragment.BaseDialog;
import com.qualetor.sdk.ui.fragment.CustomLogin;
import com.qualetor.sdk.ui.fragment.LoginExceptionSupportFragment;
import com.qualetor.sdk.ui.fragment.QuitFragment;
import com.qualetor.sdk.ui.fragment.RetErrorFragment;
import com.qualetor.sdk.ui.fragment.StartProtocolFragment;
import com.qualetor.sdk.ui.webview.BaseWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-29 and 32: the SDK's screens, each shown, seen and answered as a player does. */
public class ScreenJobsTest extends GameTest {

    /**
     * The callback lambdas fill this list; JUnit 4 makes a new test instance per test method, so
     * each test starts with it empty.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void updateThenPagesThenNoticeAtLogin() throws Exception {
        // Both properties are set before initGame so init sees the update config and the notice
        // text that later assertions expect.
        System.setProperty("remote_config.update", "0.0.0,99.0.0,https://play.example/game");
        System.setProperty("stub.notice", "<b>Maintenance</b> at 10:00");
        initGame();
        assertEquals("Update", ((TextView) player.find("btn_flow_update")).getText().toString());
        player.tap("btn_flow_update");
        // Tapping update must start an activity whose data is exactly the URL given in the config
        // property.
        assertEquals("https://play.example/game", shadowOf(player.activity()).getNextStartedActivity().getDataString());

        call("showPrivate");
        assertEquals("https://www.sdk-host.example/index/privacy/index", shadowOf(page()).getLastLoadedUrl());
        ((ViewGroup) page().getParent()).getChildAt(0).performClick();
        player.waitFor(0.3);
        // Clicking the first child of the page's parent is expected to close the privacy page;
        // page() then finds no web view in the newest window and returns null.
        assertNull(page());
        call("showUser");
        assertEquals("https://www.sdk-host.example/index/privacy/user", shadowOf(page()).getLastLoadedUrl());
        // The second child of the page's parent holds the title text.
        assertEquals("Terms and Conditions", ((TextView) ((ViewGroup) page().getParent()).getChildAt(1)).getText().toString());

        // Login is answered as event 1 first, and the half-second wait lets the notice dialog
        // appear afterwards.
        call("login");
        awaitEvent(1);
        player.waitFor(0.5);
        // The <b> markup in stub.notice is expected to be rendered, so the view holds only the
        // plain text.
        assertEquals("Maintenance at 10:00", ((TextView) player.find("tv_flow_notice_content")).getText().toString());
        player.tap("tv_flow_notice_ok");
        // After OK the notice view can no longer be found, so shown gives false.
        assertFalse(shown("tv_flow_notice_ok"));
    }

    @Test
    public void exitAsksAndYesAnswers() throws Exception {
        // The first prompt is cancelled and must answer nothing; only OK on the second prompt adds
        // code 1 with the exit message.
        QualetorPlatform.getInstance().exit(player.activity(), (code, data) -> results.add(code + " " + data));
        player.waitFor(0.3);
        player.tap("tv_private_cancel");
        assertFalse(shown("tv_private_ok"));
        assertTrue(results.isEmpty());
        QualetorPlatform.getInstance().exit(player.activity(), (code, data) -> results.add(code + " " + data));
        player.waitFor(0.3);
        player.tap("tv_private_ok");
        assertEquals(Arrays.asList("1 {\"ret\":1,\"msg\":\"exit success\"}"), results);
    }

    @Test
    public void cutoutHeightIsTheTopSafeInset() throws Exception {
        // With no cutout the answer is 0; Insets.of takes left, top, right and bottom, so the
        // cutout below has a top inset of 96, and the same call must then answer 96.
        assertEquals(0, call("getCutoutHeight", 40));
        shadowOf(player.activity().getWindowManager().getDefaultDisplay())
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 96, 0, 0), null, null, null, null));
        assertEquals(96, call("getCutoutHeight", 40));
    }

    @Test
    public void deniedPermissionRetriesThenSettingsThenBack() throws Exception {
        Activity act = player.activity();
        // Target 29 keeps the app below 30, so a request is made; the test further down shows that
        // at 30 nothing is asked.
        act.getApplicationInfo().targetSdkVersion = 29;
        String[] wanted = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        QualetorPlatform.getInstance().onRequestRunPermission(act, new ArrayList<>(Arrays.asList(wanted)),
                (code, data) -> results.add(code + " " + data));
        player.waitFor(1);
        // Both permissions go out in one system request, in the order given.
        assertEquals(Arrays.asList(wanted), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
        // Request code 1, with 0 (PERMISSION_GRANTED) for phone state and -1 (PERMISSION_DENIED)
        // for storage.
        act.onRequestPermissionsResult(1, wanted, new int[]{0, -1});
        // The grant is also recorded in the shadow application, so later checks see phone state as
        // held.
        shadowOf(act.getApplication()).grantPermissions(wanted[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the retry dialog must ask again, and only for the still-denied
        // storage permission.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        player.waitFor(0.3);
        assertEquals(Arrays.asList(wanted[1]), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
        act.onRequestPermissionsResult(1, new String[]{wanted[1]}, new int[]{-1});
        // After a second denial, the negative button must open the app's details settings screen
        // instead of another request; results stays empty because nothing has been granted yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        player.waitFor(0.3);
        Intent settings = shadowOf(act).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertTrue(results.isEmpty());
        // Kept so the test can show that a new request object appears after the app returns.
        Object asked = shadowOf(act).getLastRequestedPermission();
        // Background followed by foreground plays the return from the settings screen.
        player.command("background");
        player.command("foreground");
        player.waitFor(1);
        // back without granting it: it is asked for again, and only its grant answers success
        assertTrue(results.isEmpty());
        assertNotSame(asked, shadowOf(act).getLastRequestedPermission());
        assertEquals(Arrays.asList(wanted[1]), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
        // Granting storage now must answer exactly once, with code 1 and the success message.
        act.onRequestPermissionsResult(1, new String[]{wanted[1]}, new int[]{0});
        assertEquals(Arrays.asList("1 {\"msg\":\"权限申请成功\"}"), results);
    }

    @Test
    public void requestTakesAnyKindOfList() throws Exception {
        Activity act = player.activity();
        // An Arrays.asList list is passed here instead of an ArrayList; the request must go out at
        // once, with no wait, and its grant must answer success.
        PermissionManager.getInstance().onReqPermission(act, Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                (code, data) -> results.add(code + " " + data));
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions));
        act.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertEquals(Arrays.asList("1 {\"msg\":\"权限申请成功\"}"), results);
    }

    @Test
    public void permissionResultsAreKeptAndOnlyTheSettingLetsADenialPass() throws Exception {
        Activity act = player.activity();
        String[] wanted = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // target (the manifest's) and device both at 30 or above: nothing is asked
        act.getApplicationInfo().targetSdkVersion = 30;
        // Each of the three requests in this test is expected to answer once with code 1, as the
        // final checks show, including this one where nothing is asked.
        QualetorPlatform.getInstance().onRequestRunPermission(act, new ArrayList<>(Arrays.asList(wanted)),
                (code, data) -> results.add(code + " " + data));
        player.waitFor(1);
        assertNull(shadowOf(act).getLastRequestedPermission());

        act.getApplicationInfo().targetSdkVersion = 29;
        // With YH_FORCE_PERMISSION false, a denial brings no retry dialog and still ends in an
        // answer.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName())
                .applicationInfo.metaData.putString("YH_FORCE_PERMISSION", "false");
        QualetorPlatform.getInstance().onRequestRunPermission(act, new ArrayList<>(Arrays.asList(wanted)),
                (code, data) -> results.add(code + " " + data));
        player.waitFor(1);
        // Phone state is denied (-1) and storage is granted (0); each outcome must be saved under
        // its own key in the permission_info preferences.
        act.onRequestPermissionsResult(1, wanted, new int[]{-1, 0});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // tab_b is 4 for the denied device permission and 1 for the granted storage one.
        assertEquals("{\"tab_a\":\"device\",\"tab_b\":\"4\"}", SpUtil.getInstance().getSpData(act, "permission_info", "devicePermissionJson"));
        assertEquals("{\"tab_a\":\"storage\",\"tab_b\":\"1\"}", SpUtil.getInstance().getSpData(act, "permission_info", "storagePermissionJson"));

        // once answered, a later request is granted without asking again
        Object asked = shadowOf(act).getLastRequestedPermission();
        QualetorPlatform.getInstance().onRequestRunPermission(act, new ArrayList<>(Arrays.asList(wanted)),
                (code, data) -> results.add(code + " " + data));
        player.waitFor(1);
        // The same last request object proves that no new system request was made.
        assertSame(asked, shadowOf(act).getLastRequestedPermission());
        assertEquals(3, results.size());
        assertTrue(results.stream().allMatch(r -> r.startsWith("1 ")));
    }

    @Test
    public void dialogsOfferedToCallersAnswerTheirButtons() throws Exception {
        Activity act = player.activity();
        StartProtocolFragment consent = new StartProtocolFragment();
        consent.setCallBack((QualetorSdkCallback) (code, data) -> results.add(code + " " + data));
        consent.showAllowingStateLoss(act.getFragmentManager(), "consent");
        player.waitFor(0.3);
        Spanned text = (Spanned) ((TextView) player.find("bn_tv_contact")).getText();
        // The contact text carries clickable spans; clicking the first one must open the privacy
        // page in a web view.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(player.find("bn_tv_contact"));
        player.waitFor(0.3);
        assertEquals("https://www.sdk-host.example/index/privacy/index", shadowOf(page()).getLastLoadedUrl());
        ((ViewGroup) page().getParent()).getChildAt(0).performClick();
        player.waitFor(0.3);
        player.tap("bn_btn_right");
        // Accepting must store IS_SHOW under the fragment's NAME preferences and answer code 0
        // with its close message.
        assertTrue(SpUtil.getInstance().getBoolean(act, StartProtocolFragment.NAME, StartProtocolFragment.IS_SHOW));
        assertEquals(Arrays.asList("0 {\"msg\":\"关闭\"}"), results);

        // Declining on a caller's activity must finish that activity.
        Activity declined = host(new StartProtocolFragment());
        player.tap("bn_btn_left");
        player.waitFor(0.5);
        assertTrue(declined.isFinishing());

        Activity support = host(new LoginExceptionSupportFragment());
        String message = ((TextView) player.find("tv_login_exception_support_content")).getText().toString();
        // Exit on the support dialog must copy its shown message to the clipboard and finish its
        // host.
        player.tap("tv_login_exception_support_exit");
        ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(support.isFinishing());

        RetErrorFragment error = new RetErrorFragment();
        Bundle info = new Bundle();
        info.putString("title", "Network error");
        info.putString("content", "Please try again later.");
        info.putString("btnContent", "Close");
        // With isCloseApp true, the single button must close the dialog and also finish the
        // hosting activity.
        info.putBoolean("isCloseApp", true);
        error.setBundleInfo(info);
        Activity failed = host(error);
        assertEquals("Network error", ((TextView) player.find("tv_update_title")).getText().toString());
        assertEquals("Please try again later.", ((TextView) player.find("tv_update_content")).getText().toString());
        player.tap("btn_flow_update");
        assertFalse(shown("btn_flow_update"));
        assertTrue(failed.isFinishing());
    }

    @Test
    public void dialogsTakeThePlaceAndSizeTheCallerGives() throws Exception {
        CustomLogin login = new CustomLogin();
        Bundle at = new Bundle();
        at.putInt("x", 100);
        at.putInt("y", 200);
        // x and y must become the left and top margins of the login layout within its
        // RelativeLayout.
        login.setBundleInfo(at);
        host(login);
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) player.find("flow_custom_login_layout").getLayoutParams();
        assertEquals(Arrays.asList(100, 200), Arrays.asList(place.leftMargin, place.topMargin));

        QuitFragment quit = new QuitFragment();
        // The size and gravity are set before showing, and they must end up in the dialog window's
        // attributes.
        quit.setDialogSize(600, 400);
        quit.setGravity(Gravity.TOP);
        host(quit);
        WindowManager.LayoutParams size = quit.getDialog().getWindow().getAttributes();
        assertEquals(Arrays.asList(600, 400, Gravity.TOP), Arrays.asList(size.width, size.height, size.gravity));
    }

    @Test
    public void webViewRunsItsClientsAndCommands() throws Exception {
        List<String> seen = new ArrayList<>();
        BaseWebView web = new BaseWebView(player.activity(), BaseWebView.BULLETIN);
        web.setOnProgressListener(new BaseWebView.OnProgressListener() {
            public void onProgressChanged(WebView view, int newProgress) {
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                seen.add("started " + url);
            }

            public void onPageFinished(WebView view, String url) {
                seen.add("finished " + url);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                seen.add("error");
            }
        });
        web.setOnBnInterceptListener(new BaseWebView.OnBnInterceptListener() {
            public void interceptClose(int type) {
                seen.add("close " + type);
            }

            public void interceptGo(String url, String extra) {
                seen.add("go " + url + " " + extra);
            }
        });
        web.setOnHttpInterceptListener(url -> seen.add("http " + url));
        WebView view = web.getWebView();
        // Makes Robolectric run the client's page-started and page-finished callbacks on loadUrl,
        // which gives the first two entries in seen.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        view.loadUrl("https://www.sdk-host.example/news");
        player.waitFor(0.2);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The pclose link reaches interceptClose with type 1.
        assertTrue(client.shouldOverrideUrlLoading(view, "f23ed13e://pclose/1"));
        assertTrue(client.shouldOverrideUrlLoading(view, "f23ed13e://go/https%3A%2F%2Fx.example%2Fa/7"));
        // A page link on the SDK host goes to the HTTP intercept listener.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.sdk-host.example/news/2"));
        // The .apk link enters none of the listeners; an activity is started with that URL as its
        // data instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.sdk-host.example/game.apk"));
        assertEquals(Arrays.asList("started https://www.sdk-host.example/news", "finished https://www.sdk-host.example/news",
                "close 1", "go https://x.example/a 7", "http https://www.sdk-host.example/news/2"), seen);
        assertEquals("https://www.sdk-host.example/game.apk", shadowOf(player.activity()).getNextStartedActivity().getDataString());
        // The custom scheme name must be appended to the user agent after a space.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" f23ed13e"));
    }

    /** Shows the dialog over an activity of its own (a caller's screen) and returns that activity. */
    private Activity host(BaseDialog dialog) {
        // setup() takes the activity through create, start and resume, so it can host a dialog
        // fragment.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        dialog.showAllowingStateLoss(act.getFragmentManager(), "dialog");
        // The wait lets the posted fragment transaction run before the dialog's views are looked
        // up.
        player.waitFor(0.3);
        return act;
    }

    private WebView page() throws Exception {
        // Only the last root in the window list is searched, so a web view in an earlier window is
        // not returned.
        List<View> roots = com.qualetor.example.Start.Player.windows();
        return find(roots.get(roots.size() - 1), WebView.class);
    }

    /**
     * Searches depth-first, checking the view before its children and the children in index order;
     * gives the first match, or null if none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * player.find is expected to throw IllegalStateException when no view has that id name, and
     * that case counts as not shown.
     */
    private boolean shown(String idName) throws Exception {
        try {
            player.find(idName);
            return true;
        } catch (IllegalStateException none) {
            return false;
        }
    }
}
