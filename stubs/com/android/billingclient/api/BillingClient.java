// Stand-in for Google Play Billing's BillingClient (billing service): answers unpaid. Products come from the
// classpath catalogue "/catalogue.json"; purchases exist only when a test has called setNextPurchasePaid(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases; Play Billing's build throws
         * IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    // The account's purchases, held like the store holds them: consumed ones are removed.
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    private static boolean nextPurchasePaid = false;

    /** Tests only: makes the next launched purchase flow paid (one flow), instead of cancelled. */
    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Reports setup OK on the next main-loop turn every time and never calls
     * onBillingServiceDisconnected; the real client binds to the Play Store service, and that can
     * fail.
     */
    public void startConnection(final BillingClientStateListener l) {
        main.post(new Runnable() {
            public void run() {
                l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Fixed answer: only subscriptions are supported, whatever the device; the real client asks
     * the Play service.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Details come from catalogue.json instead of the store, and the answer is OK even when no
     * product matches.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            JSONObject item = catalogueItem(p.productId, p.productType);
            if (item != null) {
                found.add(new ProductDetails(item));
            }
        }
        main.post(new Runnable() {
            public void run() {
                l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String id : params.skus) {
            JSONObject item = catalogueItem(id, params.type);
            if (item != null) {
                found.add(new SkuDetails(item));
            }
        }
        main.post(new Runnable() {
            public void run() {
                l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * No purchase screen opens: the result is ITEM_ALREADY_OWNED if a held purchase has the
     * product id, otherwise USER_CANCELED unless setNextPurchasePaid(true) came first; the flag
     * resets on every call.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.products.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        ProductDetails details = params.products.get(0).productDetails;
        final int code;
        final List<Purchase> bought;
        if (find(details.getProductId(), null) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
            bought = null;
        } else if (!paid) {
            code = BillingResponseCode.USER_CANCELED;
            bought = null;
        } else {
            Purchase purchase = new Purchase(details.getProductId(), details.getProductType(), context.getPackageName(),
                    "GPA." + UUID.randomUUID().toString().toUpperCase().substring(0, 23),
                    UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""),
                    params.accountId, params.profileId);
            owned.add(purchase);
            code = BillingResponseCode.OK;
            bought = Collections.singletonList(purchase);
        }
        main.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(code), bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        final List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.type.equals(params.productType)) {
                    list.add(p);
                }
            }
        }
        main.post(new Runnable() {
            public void run() {
                l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener l) {
        final String token = params.purchaseToken;
        Purchase p = find(null, token);
        final int code = p != null && owned.remove(p) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            public void run() {
                l.onConsumeResponse(new BillingResult(code), token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        Purchase p = find(null, params.purchaseToken);
        if (p != null) {
            p.acknowledged = true;
        }
        final int code = p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(new Runnable() {
            public void run() {
                l.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    private static Purchase find(String productId, String token) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getProducts().get(0).equals(productId) || p.getPurchaseToken().equals(token)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static JSONObject catalogueItem(String id, String type) {
        try (InputStream in = BillingClient.class.getResourceAsStream("/catalogue.json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            JSONArray items = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.getString("id").equals(id) && item.getString("type").equals(type)) {
                    return item;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
        return null;
    }
}
