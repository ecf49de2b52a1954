// Stand-in for Google Play Billing's Purchase (billing service): a purchase made in a flow a test set paid.
// The signature is a SHA-256 digest of the JSON (the stand-in holds no store key).
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String type;
    private final String productId;
    private final String packageName;
    private final String orderId;
    private final String token;
    private final String accountId;
    private final String profileId;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String productId, String type, String packageName, String orderId, String token,
             String accountId, String profileId) {
        this.productId = productId;
        this.type = type;
        this.packageName = packageName;
        this.orderId = orderId;
        this.token = token;
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        // Every purchase reports PURCHASED here, while a real Purchase reads its state from the
        // store and can be PENDING.
        return PurchaseState.PURCHASED;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", PurchaseState.PURCHASED)
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId)
                    .put("acknowledged", acknowledged)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSignature() {
        try {
            // This is only a digest of the JSON, whereas Play signs it with the app's key, so a
            // real signature check against that key fails on this value.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getOriginalJson().getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
