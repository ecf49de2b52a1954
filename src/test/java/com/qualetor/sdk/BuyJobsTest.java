package com.qualetor.sdk;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;

public class BuyJobsTest extends GameTest {

    @Test
    public void probe() throws Exception {
        initGame();
        call("login");
        System.out.println("LOGIN " + awaitEvent(1));
        call("chargeProducts", "[\"gem_1\",\"vip\",\"no_ads\",\"nope\"]");
        System.out.println("PRODUCTS " + awaitEvent(19));
        call("chargeCurrency");
        player.waitFor(2);
        BillingClient.setNextPurchasePaid(true);
        call("charge", "{\"productId\":\"gem_1\",\"consume_ext\":\"E1\"}");
        JSONObject paid = awaitEvent(6);
        System.out.println("PAID " + paid);
        call("chargeFinish", paid.getString("orderSn"));
        player.waitFor(3);
    }
}
