package com.qualetor.sdk.ui.webview;

/**
 * WebView拦截相关的常量定义
 *
 * */
public class BnConstant {

    /**
     * 关闭
     * */
    public static final String CLOSE_WEB = "pclose";
    /**
     * 跳转
     * */
    public static final String GO_WEB = "go";
    /**
     * 外部打开
     * */
    public static final String FLY_WEB = "fly";
    /**
     * UNKNOWN
     * */
    public static final String UNKNOWN = "unknown";
    /**
     * WeiXin
     * */
    public static final String WEIXIN = "weixin";
    /**
     * 复制
     * */
    public static final String COPY_WEB = "copy";
    /**
     * chgpwd
     * */
    public static final String CHGPWD_WEB = "chgpwd";

    /**
     * 输入框内容
     * */
    public static final String INPUT_TEXT = "itext";

    /**
     * invite_fb
     * */
    public static final String INVITE_FB = "invite_fb";
    /**
     * share_fb
     * */
    public static final String SHARE_FB = "share_fb";
    /**
     *
     * share_kakao
     * */
    public static final String SHARE_KAKAO = "share_kakao";
    /**
     *
     * http
     * */
    public static final String HTTP = "http";
    /**
     *
     * https
     * */
    public static final String HTTPS = "https";

    /**
     * 追加到UA中的拦截标识
     */
    public static final String INTERCEPT = "f23ed13e";


}
