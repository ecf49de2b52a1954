/*
 * Holds the constant keys and result codes shared across the SDK, grouped into nested classes by
 * feature: JSON and preference key names, store and product type strings, and small integer status
 * codes. Many groups reuse the same numbers, with 0 for failure and 1 for success, so a code from
 * one group compares equal to the same code from another. TimeUtil, for example, reports
 * AdShowType.FAIL and AdLoadType.FAIL through one callback.
 */
package com.qualetor.sdk.commom;

public class SDKParams {

    public static class SdkApi {
        /**
         * Codes in this group are 0 fail, 1 success and 2 cancel, the same layout as ExitGame.
         */
        public static final String ACTIIVATION = "activation";
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        public static final int CANCEL = 2;
    }


    public static class Store {
        /**
         * Package name of the Google Play Store app.
         */
        public static final String GOOGLE_PLAY = "com.android.vending";
    }

    public static class Init {
        /**
         * String keys for initialization options, next to 0/1 result codes that follow the common
         * fail/success layout.
         */
        public static final String APP_V = "appv";
        public static final int SUCCESS = 1;
        public static final int FAIL = 0;

        public static final String HIDE_PRIVACY = "hide_sdk_privacy";

        //是否使能获取区域
        public static final String USE_REGION = "use_region";

        // 是否获取 fb 好友列表
        public static final String USE_FB_FRIENDS = "use_fb_friends";
    }

    public static class DbParams {
        /**
         * Key names for list-style records that carry a name, an id and an offset.
         */
        public static final String LIST_K = "list";
        public static final String NAME_K = "name";
        public static final String ID_K = "id";
        public static final String OFFSET_K = "offset";
    }

    public static class Service {
        /**
         * Envelope keys of a service reply: TimeUtil.getServiceTime reads ret, msg and content by
         * literal and writes RET and MSG into the result it hands back, where ret 1 means success.
         */
        public static final String RET = "ret";
        public static final String MSG = "msg";
        public static final String CONTENT = "content";
    }

    public static class AdLoadType {

        /**
         * Load outcomes; AdShowType repeats these four values and adds CLICK as 4.
         */
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        public static final int TIME_OUT = 2;
        public static final int SKIP = 3;


    }

    public static class AdVerify {
        /**
         * Verification outcomes; LOGIN_FAIL takes the value 2, which other groups use for cancel,
         * time-out or retry.
         */
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        public static final int LOGIN_FAIL = 2;
    }

    public static class AdShowType {

        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        public static final int TIME_OUT = 2;
        public static final int SKIP = 3;
        public static final int CLICK = 4;

    }

    public static class PushType {
        /**
         * Push source kinds start at 0 as a real kind, not as a failure code.
         */
        public static final int LOCAL = 0;
        public static final int SERVER = 1;
        public static final int SCHEME = 2;
    }

    public static class ExitGame{
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        public static final int CANCEL = 2;
    }


    public static class LoginType {
        /**
         * LINK uses 2, where SdkApi and ExitGame use 2 for cancel.
         */
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
        public static final int LINK = 2;
    }

    public static class Event {
        public static final String LOGIN_EVENT = "login";
        public static final String PERMISSION_EVENT = "permission";
        public static final String PRIVACY_EVENT = "privacy";
    }

    public static class AliveConfig {
        /**
         * Upper-case key names for configuration values: version, open time, update flag, check
         * duration, and native and banner display counts.
         */
        public static final String VERSION = "VERSION";
        public static final String OPEN_APP_TIME = "OPEN_APP_TIME";
        public static final String IS_UPDATE = "IS_UPDATE";
        public static final String CHECK_DUR = "CHECK_DUR";
        public static final String SHOW_NATIVE_COUNT = "SHOW_NATIVE_COUNT";
        public static final String SHOW_BANNER_COUNT = "SHOW_BANNER_COUNT";
    }

    public static class LoginMethod {
        /**
         * Login method identifiers are numeric strings, not ints, and run from 2 to 7 with no 1.
         */
        public static final String FB_LOGIN = "3";
        public static final String GOOGLE_LOGIN = "2";
        public static final String ANONYMOUSLY_LOGIN = "4";
        public static final String WHITE_LIST_LOGIN = "5";
        public static final String FIREBASE_LOGIN = "6";
        public static final String TOKEN_LOGIN = "7";
    }

    public static class LinkMethod {
        /**
         * Short provider tags; InviteMethod.INVITE_FB reuses the same "fb" string.
         */
        public static final String FACEBOOK_LINK = "fb";
        public static final String GOOGLE_LINK = "gp";
    }

    public static class InviteMethod {
        public static final String INVITE_FB = "fb";
        public static final String INVITE_SYSTEM = "system";
    }


    public static class AdType {
        /**
         * Ad type codes are numeric strings; the keys after them name request and layout fields
         * such as position, size and identifiers.
         */
        public static final String SPLASH_AD = "1";
        public static final String CHAPING_AD = "2";
        public static final String FULL_AD = "3";
        public static final String BANNER_AD = "4";
        public static final String MRECs_AD = "5";
        public static final String REWARD_AD = "6";
        public static final String DRAW_AD = "7";

        public static final String NATIVE_AD = "5";
        public static final String EXT = "ext";


        public static final String INDEX = "index";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String UNIOND_ID = "uniondId";
        public static final String P_NAME = "pname";
        public static final String SKIP_LOADING = "skipLoading";
    }


    public static class UploadAdEvent {
        /**
         * Ad reporting event names, covering request, material, error, playback, click and view.
         */
        public static final String REQUEST = "request";
        public static final String STUFF = "stuff";
        public static final String ERR = "err";
        public static final String PLAY = "play";
        public static final String CLICK = "click";
        public static final String VIEW = "view";
    }


    public static class Buy {
        /**
         * Product type strings, followed by purchase outcomes in which 2 marks a retry.
         */
        public static final String PRODUCT_TYPE_SUBS = "subs";
        public static final String PRODUCT_TYPE_INAPP = "inapp";

        public static final int BUY_FAIL = 0;
        public static final int BUY_SUCCESS = 1;
        public static final int BUY_RE_TRY = 2;
    }

    public static class Product {
        public static final String MONEY = "money";
        public static final String PRODUCT_CODE = "code";
        public static final String CURRENCY = "currency";
        public static final String PRODUCT_ID = "productId";
        public static final String PRODUCT_NAME = "productName";
        /**
         * Maps to the key consume_ext, not the plain ext used by AdType.EXT.
         */
        public static final String EXT = "consume_ext";
        public static final String NUM = "num";
        public static final String NOTIFY_URL = "notifyUrl";
    }

    public static class LeaderboardQueryType {
        /**
         * Leaderboard query scopes, given as strings.
         */
        public static final String COUNTRY = "country";
        public static final String FRIEND = "friend";
        public static final String GLOBAL = "global";
    }

    public static class BindType{
        //绑定好友关系
        public static final int BIND_FRIEND = 1;
        //绑定 pushId 关系
        public static final int BIND_PUSH_ID = 2;
        // 绑定微信关系
        public static final int BIND_WECHAT = 3;
    }

}
