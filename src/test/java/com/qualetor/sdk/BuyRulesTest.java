/*
 * Buys one product of each type through a helper that marks the next purchase paid and checks the
 * delivered productType, then reads the profile id attached to each purchase in the store. Two
 * orders are finished, then a logout and login show which purchases are delivered again.
 */
package com.qualetor.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The order number handed to the store carries the product type (the server's number for a
 * consumable; ",time" one-time and "SUBS" subscription, numbered at verification), the type picks
 * consume or acknowledge, finished orders are notified by their number and purchases still
 * unfinished are verified and delivered again after the next login.
 */
public class BuyRulesTest extends BuyTestBase {

    @Test
    public void orderNumberCarriesTypeAndOnlyUnfinishedComeBackAfterLogin() throws Exception {
        loginGame();
        JSONObject gem = buy("gem_1", "1");
        JSONObject once = buy("no_ads", "2");
        JSONObject vip = buy("vip", "3");
        assertEquals("1", vip.getString("isEffect"));
        // expires is in seconds, so it is compared with currentTimeMillis divided by 1000.
        assertTrue(Long.parseLong(vip.getString("expires")) > System.currentTimeMillis() / 1000);

        assertEquals(gem.getString("orderSn"), profileOf(purchase("inapp", "gem_1")));
        // Only the consumable carries the server's order number; the other two carry a comma or
        // SUBS followed by digits, and their orderSn values start with us-.
        assertTrue(profileOf(purchase("inapp", "no_ads")).matches(",\\d+"));
        assertTrue(profileOf(purchase("subs", "vip")).matches("SUBS\\d+"));
        assertTrue(once.getString("orderSn").startsWith("us-") && vip.getString("orderSn").startsWith("us-"));

        call("chargeFinish", once.getString("orderSn"));
        call("chargeFinish", vip.getString("orderSn"));
        player.waitFor(1);
        // The one-time product was acknowledged, not consumed, so it stays in the inapp list with
        // acknowledged true.
        assertTrue(purchase("inapp", "no_ads").getOriginalJson().contains("\"acknowledged\":true"));
        assertEquals(2, count("POST us-www.sdk-host.example/sdk/api/modNotify"));

        call("logout");
        assertEquals(1, awaitEvent(9).getInt("ret"));
        // Messages from before the login are skipped; after 4 s only the unfinished gem_1 order
        // may be among the new event-6 deliveries.
        int before = messages().size();
        call("login");
        awaitEvent(1);
        player.waitFor(4);
        Set<String> delivered = new HashSet<>();
        List<JSONObject> all = messages();
        for (JSONObject m : all.subList(before, all.size())) {
            if (m.getInt("event") == 6) {
                delivered.add(m.getJSONObject("data").getString("orderSn"));
            }
        }
        assertEquals(Collections.singleton(gem.getString("orderSn")), delivered);
    }

    private JSONObject buy(String productId, String type) throws Exception {
        BillingClient.setNextPurchasePaid(true);
        call("charge", "{\"productId\":\"" + productId + "\"}");
        JSONObject paid = awaitEvent(6);
        assertEquals(productId, paid.getString("productId"));
        assertEquals(type, paid.getString("productType"));
        return paid;
    }

    private Purchase purchase(String type, String productId) {
        for (Purchase p : owned(type)) {
            if (p.getProducts().get(0).equals(productId)) {
                return p;
            }
        }
        // Failing here names the missing product instead of returning null.
        throw new AssertionError(productId + " not owned");
    }

    private static String profileOf(Purchase purchase) {
        return purchase.getAccountIdentifiers().getObfuscatedProfileId();
    }
}
