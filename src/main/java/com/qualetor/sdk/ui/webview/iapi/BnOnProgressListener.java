/*
 * Gets the page start, finish and error events that BnWebViewClient passes on after its base class
 * has handled them.
 */
package com.qualetor.sdk.ui.webview.iapi;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Page load progress, forwarded by BnWebViewClient.
 */
public interface BnOnProgressListener {

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    /**
     * Called only from the request-based onReceivedError overload.
     */
    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);
}
