/*
 * Bridges WebView JavaScript to native code: sendCpData, marked @JavascriptInterface, forwards its
 * JSON string to the registered BuyApiInterface, and calls made before a listener is set are
 * dropped.
 */
package com.qualetor.sdk.statistics.interf;

import android.webkit.JavascriptInterface;

public class QualetorBuyInterface {
    public static final String INTERFACE_NAME = "android";
    private BuyApiInterface quitInterface;

    // 购买数据给cp发放道具
    @JavascriptInterface
    public void sendCpData(String jsonStr) {
        if (quitInterface != null) {
            quitInterface.sendCpData(jsonStr);
        }
    }

    public void setQuitInterface(BuyApiInterface quitInterface) {
        this.quitInterface = quitInterface;
    }

    public interface BuyApiInterface {

        // 购买数据给cp发放道具
        void sendCpData(String jsonStr);
    }
}
