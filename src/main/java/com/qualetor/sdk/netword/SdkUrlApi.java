/*
 * Holds endpoint constants. The SDK's event and whitelist calls get full URLs built from HTTP and
 * SDK_DOMAIN, while user, leaderboard and payment calls get bare paths that a caller must join to
 * a host.
 */
package com.qualetor.sdk.netword;

public final class SdkUrlApi {
    /**
     * HTTP and SDK_DOMAIN can be changed, but the URL constants are computed once, when URL is
     * first initialized. Later changes reach only code that reads these fields directly, and
     * SDK_PRIVACY is a fixed literal that does not follow them.
     */
    public static String HTTP = "https://";

    public static String SDK_DOMAIN = "www.sdk-host.example";

    public static String GAME_DOMAIN = "";

    //用户隐私政策
    public static String SDK_PRIVACY = "https://www.sdk-host.example/index/privacy/";

    /**
     * The server and payment paths below begin with a slash and carry no scheme or host.
     */
    public final static class URL {
        /**
         * sdk 接口
         */
        //开始
        public final static String START_EVENT = HTTP + SDK_DOMAIN + "/flowsdk/start";
        //广告
        public final static String AD_EVENT = HTTP + SDK_DOMAIN + "/flowsdk/ad";
        //app事件
        public final static String IMP_EVENT = HTTP + SDK_DOMAIN + "/flowsdk/event";
        //账号事件
        public final static String DEF_EVENT = HTTP + SDK_DOMAIN + "/flowapp/event";
        //校验白名单
        public final static String WHITE_DEVICES = HTTP + SDK_DOMAIN + "/sdk/api/checkWhiteDevice";


        /**
         * 服务端接口
         */
        //令牌登录
        public static final String TOKEN_LOGIN  = "/sdk/user/token";
        //获取用户信息
        public static final String USER_INFO = "/sdk/user/info";
        //用户排行榜查询
        public static final String LEADERBOARD_QUERY = "/proxygo/sdk/leaderboard/query";
        //用户排行榜更新
        public static final String UPDATE_USERINFO  = "/proxygo/sdk/leaderboard/user";
        //获取邀请码信息
        public static final String GET_INVITES_INFO = "/sdk/user/inviteInfo";
        //获取好友邀请码
        public static final String GET_INVITES = "/sdk/user/getInvites";
        //验证邀请码
        public static final String VALID_INVITE = "/sdk/user/validInvite";
        //绑定推送
        public static final String BIND_PUSH = "/sdk/user/bind";
        //获取时间
        public static final String GET_TIME = "/proxygo/sdk/api/getTime";
        //存储
        public static final String GET_STORAGE_URL = "/proxygo/sdk/user/storage";

        /**
         * 支付接口
         */
        //请求,生成一个订单
        public static final String REQUEST_G_ORDER  = "/sdk/api/request";
        //支付通知
        public static final String RESPONSE_G_ORDER = "/sdk/api/response/100";
        //请求商品类型
        public static final String PRODUCT_TYPE = "/sdk/api/product";
        //订单完成通知
        public static final String FINIS_ORDER = "/sdk/api/modNotify";


    }
}
