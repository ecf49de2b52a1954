package com.qualetor.sdk;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.qualetor.sdk.buy.paymodel.GooglePlayModel;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What the purchase tests share: a logged-in game, the pay results, the store's purchases. */
public abstract class BuyTestBase extends GameTest {

    /** init, privacy OK, the default (guest) login, and the restore query that follows a login. */
    protected void loginGame() throws Exception {
        initGame();
        call("login");
        assertEquals(1, awaitEvent(1).getInt("ret"));
        player.waitFor(2);
    }

    /** Every result the SDK gives its pay callback from now on, the code-0 ones the game never sees too. */
    protected List<JSONObject> watchPayResults() {
        final List<JSONObject> results = new ArrayList<>();
        final QualetorLoginCallback game = GooglePlayModel.getInstance().getPayCallback();
        GooglePlayModel.getInstance().setPayCallback(new QualetorLoginCallback() {
            @Override
            public void onLoginFinished(int code, JSONObject data) {
            }

            @Override
            public void onChargeFinished(int code, JSONObject data) {
                results.add(data);
                game.onChargeFinished(code, data);
            }
        });
        return results;
    }

    /** The account's purchases of that type ("inapp" or "subs") as the store holds them. */
    protected List<Purchase> owned(String type) {
        final List<Purchase> out = new ArrayList<>();
        BillingClient.newBuilder(player.activity()).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(type).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                        out.addAll(list);
                    }
                });
        player.waitFor(0.2);
        return out;
    }

    protected int count(String text) {
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    protected int events(int event) {
        int n = 0;
        for (JSONObject m : messages()) {
            n += m.optInt("event", -1) == event ? 1 : 0;
        }
        return n;
    }
}
