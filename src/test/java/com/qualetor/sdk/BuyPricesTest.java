/*
 * Checks the answers for prices and currency and the charges the SDK refuses, in one ordered run.
 * A charge before login must make no order request, and the price query drops unknown ids.
 * Refusals are seen through watchPayResults, which also records the code-0 results the game never
 * gets. The last part clears the pay callback and sets stub.down to make the order request fail,
 * then checks that the loading dialog still closes.
 */
package com.qualetor.sdk;

import com.qualetor.sdk.bridge.unity.U3dBridge;
import com.qualetor.sdk.buy.BuyManager;
import com.qualetor.sdk.buy.paymodel.GooglePlayModel;
import com.qualetor.sdk.commom.MyCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14 and 15, and the charges the SDK refuses: before init, an unknown product, one while another runs, one with no pay callback. */
public class BuyPricesTest extends BuyTestBase {

    @Test
    public void pricesCurrencyAndRefusedCharges() throws Exception {
        // Sent before initGame, so after login the count of /sdk/api/request is still 0.
        call("charge", "{\"productId\":\"gem_1\"}");
        loginGame();
        assertEquals(0, count("/sdk/api/request"));

        call("chargeProducts", "[\"gem_1\",\"vip\",\"unknown\"]");
        JSONArray prices = awaitEvent(19).getJSONArray("data");
        // Three ids are asked and two are known; the order of the entries is not assumed, so each
        // is matched by productId.
        assertEquals(2, prices.length());
        for (int i = 0; i < 2; i++) {
            JSONObject p = prices.getJSONObject(i);
            boolean gem = p.getString("productId").equals("gem_1");
            assertEquals(gem ? "$0.99" : "$9.99", p.getString("money"));
            assertEquals(gem ? "0.99" : "9.99", p.getString("num"));
            assertEquals("USD", p.getString("currency"));
        }

        call("chargeCurrency");
        JSONObject currency = awaitEvent(4);
        assertEquals("USD", currency.getString("currency"));
        assertEquals("$", currency.getString("code"));

        List<JSONObject> results = watchPayResults();
        call("charge", "{\"productId\":\"unknown\"}");
        assertEquals("Payment err, retry again later", ShadowToast.getTextOfLatestToast());
        assertEquals("Purchase failed", results.get(0).getString("msg"));

        // Back-to-back bridge calls: the second is refused at once while the first runs, and the
        // first ends cancelled after 2 s, giving one order request and no delivery.
        U3dBridge.getInstance().charge("{\"productId\":\"gem_1\"}");
        U3dBridge.getInstance().charge("{\"productId\":\"gem_2\"}");
        assertEquals("A payment is already in progress", results.get(1).getString("msg"));
        player.waitFor(2);
        assertEquals("Purchase cancelled", results.get(2).getString("msg"));
        assertEquals(1, count("/sdk/api/request"));
        assertEquals(0, events(6));

        // with no pay callback, a refused charge and a failed order request still close the loading dialog
        GooglePlayModel.getInstance().setPayCallback(null);
        call("charge", "{\"productId\":\"unknown\"}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        System.setProperty("stub.down", "true");
        MyCommon.showLoadingDialog(player.activity(), "");
        BuyManager.getInstance().buy(player.activity(), new JSONObject("{\"productId\":\"gem_1\"}"));
        player.waitFor(2);
        System.clearProperty("stub.down");
        assertTrue(count("/sdk/api/request") > 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
