/*
 * Points the SDK at a local HttpServer that answers the order request and the verification with a
 * time that can be skewed, then runs three charges in turn. The skews are static and volatile
 * because the server thread reads them, and each phase sets them before its call. The SDK's scheme
 * and domain are swapped in and restored in finally.
 */
package com.qualetor.sdk;

import com.android.billingclient.api.BillingClient;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;
import com.qualetor.sdk.db.buy.GoogleDbUtil;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The order and verification replies must echo the request's time, else they are refused; an order
 * left unverified that way is verified again and delivered by a restore. A local server answers both
 * with the time it is told to skew.
 */
public class BuyTimeEchoTest extends BuyTestBase {
    /**
     * Seconds added to the echoed time; 0 echoes it exactly, while 1 or -1 gets the reply refused.
     */
    private static volatile long orderSkew, verifySkew;

    @Test
    public void repliesMustEchoTheTimeAndUnverifiedOrdersAreRestored() throws Exception {
        loginGame();
        final String key = MyCommon.getAppKey(player.activity());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Takes the time field from the url-encoded form body with a regex.
                long time = Long.parseLong(URLDecoder.decode(form.replaceAll(".*(^|&)time=([^&]*).*", "$2"), "UTF-8"));
                boolean order = ex.getRequestURI().getPath().endsWith("/request");
                // Paths ending in /request get the order reply and all others the verification
                // reply, each RC4-encoded with the app key and prefixed 00.
                String data = order ? "L1,1," + (time + orderSkew) : "1,2," + (time + verifySkew);
                byte[] body = ("{\"ret\":1,\"msg\":\"ok\",\"content\":{\"has_notify_url\":false,\"order_sn\":\"L1\",\"ext\":\"\",\"data\":\"00"
                        + RC4.encodeRC4("0_^" + data + "_^0", key) + "\"}}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        String http = SdkUrlApi.HTTP, domain = SdkUrlApi.SDK_DOMAIN;
        SdkUrlApi.HTTP = "http://";
        // Port 0 let the system pick a free port, read back here.
        SdkUrlApi.SDK_DOMAIN = "127.0.0.1:" + server.getAddress().getPort();
        try {
            List<JSONObject> results = watchPayResults();
            BillingClient.setNextPurchasePaid(true);
            orderSkew = 1;
            call("charge", "{\"productId\":\"gem_1\"}");
            player.waitFor(1);
            assertEquals("request time is err", results.get(0).getString("msg"));

            orderSkew = 0;
            verifySkew = -1;
            call("charge", "{\"productId\":\"gem_1\"}");
            player.waitFor(2);
            // With verification refused, the callback gets an empty data object, row L1 keeps
            // number 1 and nothing is delivered until the restore with skew 0.
            assertEquals(0, results.get(1).length());
            assertEquals("1", String.valueOf(GoogleDbUtil.getInstance().checkInfo("order_info", "order_id", "L1").get(0).get("number")));
            assertEquals(0, events(6));

            verifySkew = 0;
            call("chargeRecovery");
            assertEquals("L1", awaitEvent(6).getString("orderSn"));
        } finally {
            SdkUrlApi.HTTP = http;
            SdkUrlApi.SDK_DOMAIN = domain;
            server.stop(0);
        }
    }
}
