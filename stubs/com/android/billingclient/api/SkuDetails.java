// Stand-in for Google Play Billing's SkuDetails (billing service, older API): price of a catalogue item.
package com.android.billingclient.api;

import org.json.JSONObject;

public final class SkuDetails {
    private final String price;
    private final String currency;

    SkuDetails(JSONObject item) {
        price = item.optString("price");
        currency = item.optString("currency");
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }
}
