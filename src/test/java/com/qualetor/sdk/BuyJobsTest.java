/*
 * Runs one paid purchase end to end: charge, delivery event, restore, finish, then restore again.
 * The output shows the order request before the verification post; the finish gives one modNotify
 * post, removes the store purchase and moves the order record; the last restore delivers nothing
 * new.
 */
package com.qualetor.sdk;

import com.android.billingclient.api.BillingClient;
import com.qualetor.sdk.db.buy.GoogleDbUtil;
import com.qualetor.sdk.db.buy.GoogleOrderFinishUtil;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 11-13: a paid purchase is ordered, verified and delivered, restored while unfinished, then finished. */
public class BuyJobsTest extends BuyTestBase {

    @Test
    public void paidChargeIsDeliveredRestoredThenFinished() throws Exception {
        loginGame();
        BillingClient.setNextPurchasePaid(true);
        call("charge", "{\"productId\":\"gem_1\",\"consume_ext\":\"E1\"}");
        JSONObject paid = awaitEvent(6);
        assertEquals(1, paid.getInt("ret"));
        assertEquals("gem_1", paid.getString("productId"));
        assertEquals("E1", paid.getString("ext"));
        assertEquals("1", paid.getString("productType"));
        String sn = paid.getString("orderSn");
        // order >= 0 rules out a missing request, and being below the response's index proves the
        // order comes first.
        int order = output().indexOf("POST www.sdk-host.example/sdk/api/request");
        assertTrue(order >= 0 && order < output().indexOf("POST us-www.sdk-host.example/sdk/api/response/100"));

        call("chargeRecovery");
        assertEquals(sn, awaitEvent(6).getString("orderSn"));

        call("chargeFinish", sn);
        player.waitFor(2);
        assertEquals(1, count("POST us-www.sdk-host.example/sdk/api/modNotify"));
        assertTrue(owned("inapp").isEmpty());
        assertTrue(GoogleDbUtil.getInstance().checkInfo("order_info", "order_id", sn).isEmpty());
        assertEquals(1, GoogleOrderFinishUtil.getInstance().selectIsFinishOrder(sn, "1").size());

        // A restore after finishing must add no event 6, so this count must stay the same.
        int delivered = events(6);
        call("chargeRecovery");
        player.waitFor(2);
        assertEquals(delivered, events(6));
    }
}
