package com.qualetor.sdk.ui.webview.iapi;

/**
 * An http or https URL about to load.
 */
public interface BnWebHttpIntercept {

    /**
     * @param webUrl the full URL
     * @return true when the URL was handled
     */
    boolean httpInterceptResult(String webUrl);
}
