/*
 * Routes every URL the WebView is about to open by its scheme, handing command URLs, http(s) URLs
 * and any other scheme to three separately set listeners. Each listener is optional, and what
 * shouldOverrideUrlLoading returns decides whether the WebView loads the URL itself. Page start,
 * finish and error events are passed on to a fourth listener after the base class has handled
 * them.
 */
package com.qualetor.sdk.ui.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualetor.sdk.ui.webview.iapi.BnOnProgressListener;
import com.qualetor.sdk.ui.webview.iapi.BnWebExternalIntercept;
import com.qualetor.sdk.ui.webview.iapi.BnWebHttpIntercept;
import com.qualetor.sdk.ui.webview.iapi.BnWebIntercept;

/**
 * Sorts the URLs a page opens: command URLs (scheme BnConstant.INTERCEPT), http(s), and the rest.
 * Page progress goes to the progress listener.
 */
public class BnWebViewClient extends WebViewClient {

    private BnWebIntercept bnWebIntercept;
    private BnWebExternalIntercept bnWebExternalIntercept;
    private BnWebHttpIntercept bnWebHttpIntercept;
    private BnOnProgressListener bnOnProgressListener;

    // BaseWebView passes its Activity; the URL sorting needs nothing of it
    public BnWebViewClient(Activity activity) {
    }

    public void setBnWebIntercept(BnWebIntercept bnWebIntercept) {
        this.bnWebIntercept = bnWebIntercept;
    }

    public void setBnWebExternalIntercept(BnWebExternalIntercept bnWebExternalIntercept) {
        this.bnWebExternalIntercept = bnWebExternalIntercept;
    }

    public void setBnWebHttpIntercept(BnWebHttpIntercept bnWebHttpIntercept) {
        this.bnWebHttpIntercept = bnWebHttpIntercept;
    }

    public void setBnOnProgressListener(BnOnProgressListener bnOnProgressListener) {
        this.bnOnProgressListener = bnOnProgressListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The newer overload delegates here so both overloads route URLs the same way.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            // Returning false lets the WebView handle the null case itself.
            return false;
        }
        // A URL with no scheme gives null, which matches none of the checks below and lands in the
        // final branch.
        String scheme = Uri.parse(url).getScheme();
        if (BnConstant.INTERCEPT.equalsIgnoreCase(scheme)) {
            // marker://command/arg1/arg2 gives [marker, command, arg1, arg2]
            String[] webType = url.substring(scheme.length()).replaceFirst("^:/*", "").split("/");
            String[] parts = new String[webType.length + 1];
            parts[0] = scheme;
            System.arraycopy(webType, 0, parts, 1, webType.length);
            if (bnWebIntercept != null) {
                bnWebIntercept.interceptResult(parts);
            }
            // Command URLs are never loaded, whether or not a listener is set.
            return true;
        }
        if (BnConstant.HTTP.equalsIgnoreCase(scheme) || BnConstant.HTTPS.equalsIgnoreCase(scheme)) {
            // Without a listener, or when it returns false, the WebView loads the page itself.
            return bnWebHttpIntercept != null && bnWebHttpIntercept.httpInterceptResult(url);
        }
        if (bnWebExternalIntercept != null) {
            // Schemes other than WEIXIN are all reported under the single UNKNOWN type.
            String type = BnConstant.WEIXIN.equalsIgnoreCase(scheme) ? BnConstant.WEIXIN : BnConstant.UNKNOWN;
            bnWebExternalIntercept.externalInterceptResult(type, url);
        }
        // Every other scheme is blocked even when no listener is set, so such links do nothing.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The base class runs first, then the listener is told.
        super.onPageStarted(view, url, favicon);
        if (bnOnProgressListener != null) {
            bnOnProgressListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (bnOnProgressListener != null) {
            bnOnProgressListener.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only this request-based error overload is forwarded to the listener.
        super.onReceivedError(view, request, error);
        if (bnOnProgressListener != null) {
            bnOnProgressListener.onReceivedError(view, request, error);
        }
    }
}
