package com.qualetor.sdk.ui.webview.iapi;

/**
 * A command URL of the page: marker://command/arg1/arg2...
 */
public interface BnWebIntercept {

    /**
     * @param webType [0] the marker, [1] the command, [2..] the URL-encoded arguments
     */
    void interceptResult(String[] webType);
}
