/*
 * Wraps one WebView set up for in-app pages and acts as the interceptor for its BnWebViewClient,
 * turning intercepted navigations into intents, clipboard writes or calls on host-supplied
 * listeners. The constructor builds the WebView and wires both clients to it, and this object is
 * registered for the client's command, external, http and page-progress hooks. Commands arrive as
 * a string array: index 1 picks the action, and later entries are URL-encoded arguments that are
 * decoded before use. Listeners are optional fields set through setters. Hosts call setFragment
 * and forward onActivityResult so that file uploads from pages can complete.
 */
package com.qualetor.sdk.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.ui.UIManager;
import com.qualetor.sdk.ui.webview.iapi.BnOnProgressListener;
import com.qualetor.sdk.ui.webview.iapi.BnWebExternalIntercept;
import com.qualetor.sdk.ui.webview.iapi.BnWebHttpIntercept;
import com.qualetor.sdk.ui.webview.iapi.BnWebIntercept;
import com.safedk.android.utils.Logger;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 基础Webview功能——大管家
 *
 */
@SuppressLint("NewApi")
public class BaseWebView implements BnOnProgressListener, BnWebExternalIntercept, BnWebHttpIntercept, BnWebIntercept {

    /**
     * 公告
     */
    public static final String BULLETIN = "bulletin_board";
    /**
     * 全屏
     */
    public static final String FULL_SCREEN = "full_screen";
    /**
     * 购买
     */
    public static final String BUY = "buy";
    /**
     * 礼包
     */
    public static final String GIFT = "gift";
    /**
     * 游戏精灵
     */
    public static final String GAME_SPIRIT = "game_spirit";
    /**
     * 论坛
     */
    public static final String FORUM = "forum";
    /**
     * 个人中心
     */
    public static final String PERSONAL_CENTER = "personal_center";
    /**
     * 电话客服
     */
    public static final String TEL_SERVICE = "tel_service";
    /**
     * 游戏活动
     */
    public static final String GAME_ACTIVITY = "game_activity";
    /**
     * H5游戏
     */
    public static final String H5_GAME = "h5_game";
    /**
     * 允许协议
     */
    public static final String PROTOCOL = "protocol";
    /**
     * 官宣
     */
    public static final String EXERCISE = "exercise";
    /**
     *更新内容
     */
    public static final String UPDATE = "update";

    /**
     * 处理类型
     */
    private String tag;
    /**
     * 当前Activity引用
     */
    private Activity activity;
    /**
     * 当前Webview引用
     */
    private WebView mWebView;

    /**
     * 当前Webview配置
     */
    private WebSettings mWebSettings;

    /**
     * chromeClient的引用
     */
    private BnWebChromeClient bnWebChromeClient;
    
    /**
     * viewclient的引用
     */
    private BnWebViewClient bnWebViewClient;
    
    /**
     * 拦截的回调监听
     */
    private OnBnInterceptListener onBnInterceptListener;
    /**
     * 游戏精灵的回调
     */
    private OnBnGameSpiritListener onBnGameSpiritListener;
    /**
     * 分享的回调监听
     */
    private OnBnShareActListener onBnShareActListener;
    /**
     * 外部拦截的回调监听
     */
    private OnExternalInterceptListener onExternalInterceptListener;
    /**
     * http拦截的回调监听
     */
    private OnHttpInterceptListener onHttpInterceptListener;
    
    /**
     * webView 加载进度监听
     */
    private OnProgressListener onProgressListener;

    /**
     * 构造函数，初始化参数
     *
     * @param activity Activity引用
     * @param tag      类型定义
     */
    public BaseWebView(Activity activity, String tag) {
        // The tag chosen here later decides whether ordinary http links go to the http listener or
        // are reloaded in place; see httpInterceptResult.
        this.activity = activity;
        this.tag = tag;
        init();
    }

    /**
     * 初始化所有元素
     */
    private void init() {
        // Any exception from creating or configuring the WebView is swallowed. A failure therefore
        // leaves the fields assigned after that point null instead of stopping construction.
        try {
            initView();
            initSetting();
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * 创建WebView
     */
    private void initView() {
        // The WebView is built on the application context, not the activity. The activity
        // reference is still kept for intents, system services and the two clients.
        mWebView = new WebView(activity.getApplicationContext());
    }
    /**
     * 构造加载页面时使用的请求头.
     * @param referer Referer值，可为空
     * @return HashMap<String, String> 请求头参数
     */
    public HashMap<String,String> getHeaders(String referer) {
        // Accept-Language always comes from the device language. Referer is added only for a
        // non-empty value, so getHeaders("") or getHeaders(null) returns a one-entry map.
        HashMap<String,String> headers = new HashMap<String, String>();
        headers.put("Accept-Language", DeviceInfo.getLanguage(activity));
        if(!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        return headers;
    }

    /**
     * 设置webView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSetting() {
        mWebSettings = mWebView.getSettings();
        // 使能JavaScript
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        // 固定文字缩放比例
        mWebSettings.setTextZoom(100);

        // 设置ua
        mWebSettings.setUserAgentString(mWebSettings.getUserAgentString()
                + " " + BnConstant.INTERCEPT);
        // 激使网页数据保存到本地
        mWebSettings.setDomStorageEnabled(true);
        // Pages may open windows from script and may start media without a tap. Cookies are
        // accepted through the shared CookieManager instance.
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Remote debugging of page contents is turned on only on API 19 and above, and only when
        // the application info carries the debuggable flag.
        if (Build.VERSION.SDK_INT >= 19) {
            ApplicationInfo info = activity.getApplicationInfo();
            int webDebug = info.flags & ApplicationInfo.FLAG_DEBUGGABLE;
            if (webDebug != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // Registering this object for all four hooks routes every intercepted navigation, and
        // every page start, finish and error event, from the view client back into the methods
        // below.
        bnWebViewClient = new BnWebViewClient(activity);
        bnWebViewClient.setBnWebIntercept(this);
        bnWebViewClient.setBnWebExternalIntercept(this);
        bnWebViewClient.setBnWebHttpIntercept(this);
        bnWebViewClient.setBnOnProgressListener(this);
        mWebView.setWebViewClient(bnWebViewClient);
        // The chrome client starts with no progress listener and no fragment;
        // setOnProgressListener and setFragment fill those in later.
        bnWebChromeClient = new BnWebChromeClient(activity);
        mWebView.setWebChromeClient(bnWebChromeClient);

    }

    @Override
    public void externalInterceptResult(String type, String webUrl) {
        // Types other than these two are ignored. Both handled cases send the raw URL out as an
        // ACTION_VIEW intent.
        switch (type) {
            case BnConstant.WEIXIN:
                interceptFromWx(webUrl);
                break;
            case BnConstant.UNKNOWN:
                interceptFromApp(webUrl);
                break;
        }

    }

    @Override
    public boolean httpInterceptResult(String webUrl) {
        String[] webType = webUrl.split("\\.");
        WebFileType webFileType = WebFileType.getInstance();
        // When WebFileType recognizes that suffix, the URL is handed to another app with
        // ACTION_VIEW instead of being loaded here.
        boolean isWebFile = webFileType.isWebFileType(webType[webType.length - 1]);
        if (isWebFile) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                startActivity(activity, intent);
            } catch (Throwable localThrowable) {
            }
            // Every branch returns true, so the view client is told the URL was handled here even
            // when launching the intent failed and the error was swallowed.
            return true;
        } else {
            // Update and bulletin pages pass ordinary links to the http listener instead of
            // following them. Every other tag reloads the link in this same WebView with only the
            // Accept-Language header.
            switch (tag) {
                case UPDATE :
                case BULLETIN:
                    interceptFromHttp(webUrl);
                    return true;
                default:
                    mWebView.loadUrl(webUrl,getHeaders(""));
                    return true;
            }

        }

    }

    @Override
    public void interceptResult(String[] webType) {
        // Index 1 holds the command name, which is matched against the BnConstant values;
        // unrecognized names are ignored.
        switch (webType[1]) {
            case BnConstant.CLOSE_WEB:
                interceptFromClose(webType);
                break;
            case BnConstant.CHGPWD_WEB:
                interceptFromChgpwd(webType);
                break;
            case BnConstant.GO_WEB:
                interceptFromGo(webType);
                break;
            case BnConstant.FLY_WEB:
                interceptFromFly(webType);
                break;
            case BnConstant.COPY_WEB:
                interceptFromCopy(webType);
                break;
            case BnConstant.INPUT_TEXT:
                interceptSetInputText(webType);
                break;
            case BnConstant.INVITE_FB:
                interceptInviteFb(webType);
                break;
            case BnConstant.SHARE_FB:
                interceptShareFb(webType);
                break;
            case BnConstant.SHARE_KAKAO:
                interceptShareKakao(webType);
                break;
            default:
                break;
        }
    }

    protected void interceptFromChgpwd(String[] webType) {

    }

    protected void interceptShareFb(String[] webType) {
        // With no share listener set, the command is dropped before any JSON is built.
        if (onBnShareActListener == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            // The optional third element is URL-decoded into imgUrl; without it, imgUrl is an
            // empty string. The listener receives the JSON text, not the bare URL. A decoding
            // failure is swallowed and no callback is made.
            if (webType.length >= 3) {
                result.put("imgUrl", URLDecoder.decode(webType[2], "UTF-8"));
            } else {
                result.put("imgUrl", "");
            }
            onBnShareActListener.interceptShareFb(result.toString());
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Has the same shape as the Facebook share, but the decoded third element goes under the msg
     * key.
     */
    protected void interceptInviteFb(String[] webType) {
        if (onBnShareActListener == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            if (webType.length >= 3) {
                result.put("msg", URLDecoder.decode(webType[2], "UTF-8"));
            } else {
                result.put("msg", "");
            }
            onBnShareActListener.interceptInviteFb(result.toString());
        } catch (Throwable localThrowable) {
        }
    }

    protected void interceptShareKakao(String[] webType) {
        if (onBnShareActListener == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            // With exactly three elements only imgUrl is set; with four or more, storeUrl is added
            // from the fourth. For example, a three-element array whose third entry is a%2Fb gives
            // {"imgUrl":"a/b"}.
            if (webType.length >= 3) {
                result.put("imgUrl", URLDecoder.decode(webType[2], "UTF-8"));
                if (webType.length >= 4) {
                    result.put("storeUrl", URLDecoder.decode(webType[3], "UTF-8"));
                }
            } else {
                // Only when the argument is missing altogether are both keys sent, each as an
                // empty string.
                result.put("storeUrl", "");
                result.put("imgUrl", "");
            }
            onBnShareActListener.interceptShareKakao(result.toString());
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * 收到关闭页面的处理
     *
     * @param webType 拦截参数
     */
    protected void interceptFromClose(String[] webType) {
        if (onBnInterceptListener == null) {
            return;
        }
        // A missing argument maps to close type 0, and "1" and "2" map to types 1 and 2. Any other
        // value calls nothing.
        if (webType.length <= 2) {
            onBnInterceptListener.interceptClose(0);
        } else {
            if (webType[2].equals("1")) {
                onBnInterceptListener.interceptClose(1);
            } else if (webType[2].equals("2")) {
                onBnInterceptListener.interceptClose(2);
            }
        }
    }

    /**
     * 收到拦截跳转页面的处理
     *
     * @param webType 拦截参数
     */
    protected void interceptFromGo(String[] webType) {
        if (onBnInterceptListener == null) {
            return;
        }

        try {
            // Three elements give an empty second argument, and four pass the decoded fourth
            // element; longer arrays call nothing. Decoding errors are swallowed.
            String url = URLDecoder.decode(webType[2], "utf-8");
            if (webType.length == 3) {
                onBnInterceptListener.interceptGo(url, "");
            } else if (webType.length == 4) {
                String gameIpstring = URLDecoder.decode(webType[3], "utf-8");
                onBnInterceptListener.interceptGo(url, gameIpstring);
            }
        } catch (Throwable localThrowable) {
        }

    }

    /**
     * 收到外部拦截跳转页面的处理
     *
     * @param webType 拦截参数
     */
    protected void interceptFromFly(String[] webType) {
        try {
            // The decoded argument is offered to any app that handles ACTION_VIEW for it. With no
            // argument nothing happens, and a missing handler is swallowed by the catch.
            if (webType.length > 2) {
                String url = URLDecoder.decode(webType[2], "utf-8");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(activity, intent);
            }
        } catch (Throwable localThrowable) {
        }

    }

    /**
     * 收到复制的处理
     *
     * @param webType 拦截参数
     */
    protected void interceptFromCopy(String[] webType) {

        if (webType.length > 2) {
            try {
                String url = URLDecoder.decode(webType[2], "utf-8");
                // The decoded text goes onto the system clipboard as a plain-text clip labelled
                // "text".
                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", url));
            } catch (Throwable localThrowable) {
            }
        }

    }
    /**
     * 收到获取输入框内容的处理
     *
     * @param webType 拦截参数
     */
    protected void interceptSetInputText(String[] webType) {
        // A decoded argument is passed to the listener, and the method returns at once.
        if (webType.length > 2) {
            try {
                String inputText = URLDecoder.decode(webType[2], "utf-8");
                onBnGameSpiritListener.setWebInputText(inputText);
                return;
            } catch (Throwable localThrowable) {
            }
        }
        // Without an argument, or when decoding throws, the listener gets an empty string instead.
        if (null != onBnGameSpiritListener) {
            onBnGameSpiritListener.setWebInputText("");
        }

    }
    /**
     * 收到拦截跳转微信的处理
     *
     * @param webUrl 拦截的webUrl
     */
    protected void interceptFromWx(String webUrl) {
        try {
            // interceptFromWx and interceptFromApp behave identically: each hands the undecoded
            // URL to ACTION_VIEW and swallows any failure.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            startActivity(activity, intent);
        } catch (Throwable localThrowable) {
        }

    }
    /**
     * 收到拦截跳转APP的处理
     *
     * @param webUrl 拦截的webUrl
     */
    protected void interceptFromApp(String webUrl) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            startActivity(activity, intent);
        } catch (Throwable localThrowable) {
        }

    }
    /**
     * 收到拦截跳转HTTP的处理
     *
     * @param webUrl 拦截的webUrl
     */
    protected void interceptFromHttp(String webUrl) {
        // Without an http listener the link is dropped. httpInterceptResult has already returned
        // true, so the WebView does not load it either.
        if(null != onHttpInterceptListener) {
            onHttpInterceptListener.interceptHttp(webUrl);
        }
    }

    /**
     * 设置分享的回调监听
     *
     * @param onBnShareActListener 监听
     */
    public void setOnBnShareActListener(OnBnShareActListener onBnShareActListener) {
        this.onBnShareActListener = onBnShareActListener;
    }
    /**
     * 设置拦截的回调监听
     *
     * @param onBnInterceptListener 监听
     */
    public void setOnBnInterceptListener(OnBnInterceptListener onBnInterceptListener) {
        this.onBnInterceptListener = onBnInterceptListener;
    }

    /**
     * 设置获取输入框内容的回调监听
     *
     * @param onBnGameSpiritListener 监听
     */
    public void setOnBnGameSpiritListener(OnBnGameSpiritListener onBnGameSpiritListener) {
        this.onBnGameSpiritListener = onBnGameSpiritListener;
    }
    /**
     * 设置外部拦截的回调监听
     *
     * @param onExternalInterceptListener 监听
     */
    public void setOnExternalInterceptListener(OnExternalInterceptListener onExternalInterceptListener) {
        this.onExternalInterceptListener = onExternalInterceptListener;
    }
    /**
     * 设置http拦截的回调监听
     *
     * @param onHttpInterceptListener 监听
     */
    public void setOnHttpInterceptListener(OnHttpInterceptListener onHttpInterceptListener) {
        this.onHttpInterceptListener = onHttpInterceptListener;
    }

    /**
     * 回调进度
     * @param view WebView
     * @param url String
     * @param favicon Bitmap
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Page start, finish and error events reach this class from the view client and are
        // forwarded only when a progress listener is set.
        if(null != onProgressListener) {
            onProgressListener.onPageStarted(view, url, favicon);
        }
    }

    /**
     * 回调进度
     * @param view WebView
     * @param url String
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if(null != onProgressListener) {
            onProgressListener.onPageFinished(view, url);
        }
    }

    /**
     * 回调进度
     * @param view WebView
     * @param request WebResourceRequest
     * @param error WebResourceError
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if(null != onProgressListener) {
            onProgressListener.onReceivedError(view, request, error);
        }
    }

    /**
     * 设置回调进度
     * @param onProgressListener OnProgressListener
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        // The same listener is also handed to the chrome client, which reports percentage progress
        // to it directly rather than through this class.
        bnWebChromeClient.setOnProgressListener(onProgressListener);
    }

    /**
     * 获取Fragment，填充CHromeclient属性
     * @param fragment Fragment
     */
    public void setFragment(Fragment fragment) {
        // The chrome client launches its file picker from this fragment; without one, upload
        // requests open no picker.
        bnWebChromeClient.setFragment(fragment);
    }

    /**
     * 处理Activity的返回信息
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    public  void onActivityResult(int requestCode, int resultCode,
                                         Intent data) {
        // Hosts forward their fragment or activity results here so that a pending page upload
        // receives its file, or null on cancel.
        bnWebChromeClient.onActivityResult(requestCode,resultCode,data);
    }
    /**
     * 用以处理让外部获取WebView
     * @return WebView
     */
    public WebView getWebView() {
        return mWebView;
    }

    /**
     * 设置WebView的大小
     *
     * @param widthDp  width of dp
     * @param heightDp height of dp
     */
    public void setWebViewInfo(int widthDp , int heightDp) {
        // Only positive sizes are converted from dp to pixels. Zero and negative values, such as
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2), pass through unchanged.
        if(widthDp > 0) {
            widthDp = UIManager.dip2px(activity, widthDp);
        }
        if(heightDp > 0) {
            heightDp = UIManager.dip2px(activity, heightDp);
        }
        // The new params replace any earlier layout params on the WebView.
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(widthDp, heightDp);
        mWebView.setLayoutParams(btnLayoutParams);
    }

    /**
     * 记录日志后启动Activity，Intent为空时不做处理
     * @param activity Activity
     * @param intent Intent
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A fixed log line is written before the null check, so it appears even when no intent is
        // started. A failed Activity lookup propagates to the caller, and every caller in this
        // class wraps the call in try.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * 拦截的回调接口
     */
    public interface OnBnInterceptListener {
        /**
         * 收到关闭页面的处理
         *
         * @param type 关闭类型：0、1或2
         */
        void interceptClose(int type);

        /**
         * 收到拦截跳转的处理
         *
         * @param url  解码后的第一个参数
         * @param gameIpstring 解码后的第二个参数，没有时为空字符串
         */
        void interceptGo(String url, String gameIpstring);
    }
    /**
     * 拦截分享的回调接口
     */
    public interface OnBnShareActListener {
        /**
         * 拦截分享回调
         *
         */
        void interceptShareFb(String imgUrl);
        /**
         * 拦截好友邀请
         *
         */
        void interceptInviteFb(String message);
        /**
         * 拦截分享kakao
         *
         */
        void interceptShareKakao(String shareStr);
    }
    /**
     * 拦截外部的回调接口
     */
    public interface OnExternalInterceptListener {

    }
    /**
     * 拦截http的回调接口
     */
    public interface OnHttpInterceptListener {
        void interceptHttp(String webUrl);
    }
    /**
     * 收到获取输入框内容的回调接口
     */
    public interface OnBnGameSpiritListener {
        /**
         * 收到获取输入框内容的处理
         *
         * @param inputText 输入框内容
         */
        void setWebInputText(String inputText);
    }
    /**
     * 进度条的回调接口
     */
    public interface OnProgressListener {
        /**
         * 获取百分比.
         * @param view WebView
         * @param newProgress int
         */
        void onProgressChanged(WebView view, int newProgress);

        /**
         * 开始加载
         * @param view WebView
         * @param url String
         * @param favicon Bitmap
         */
        void onPageStarted(WebView view, String url, Bitmap favicon);

        /**
         * 加载完毕
         * @param view WebView
         * @param url String
         */
        void onPageFinished(WebView view, String url);

        /**
         * 外部拦截加载错误信息
         * @param view WebView
         * @param request WebResourceRequest
         * @param error WebResourceError
         */
        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
    }
}
