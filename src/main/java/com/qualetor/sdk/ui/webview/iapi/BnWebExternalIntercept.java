package com.qualetor.sdk.ui.webview.iapi;

/**
 * A URL whose scheme is neither http(s) nor the command marker.
 */
public interface BnWebExternalIntercept {

    /**
     * @param type   BnConstant.WEIXIN or BnConstant.UNKNOWN
     * @param webUrl the full URL
     */
    void externalInterceptResult(String type, String webUrl);
}
