/*
 * Wraps the Play Billing client in one shared object that connects, sells in-app and subscription
 * products, verifies each purchase with the SDK server and then consumes or acknowledges it. buy
 * writes a type-shaped order id into the flow's profile id. onPurchasesUpdated reads that id back,
 * saves the purchase locally and passes it to onSendNotifyUrl, whose reply decides whether to
 * consume the purchase, report it, or hold its token in orderMap until setChargeFinish. The
 * queryPurchases methods and startSendNotifyList replay unfinished purchases. init must set isInit
 * and setPayCallback must run before buy.
 */
package com.qualetor.sdk.buy.paymodel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.reporthandler.FlowSdkReportHandler;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.db.buy.GoogleDbUtil;
import com.qualetor.sdk.db.buy.GoogleOrderFinishUtil;
import com.qualetor.sdk.entity.FlowProductInfo;
import com.qualetor.sdk.entity.GoogleOrderFinishEntity;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.statistics.interf.QualetorBuyDBCallback;
import com.qualetor.sdk.statistics.interf.QualetorFinishOrderCallback;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;
import com.qualetor.sdk.ui.UIManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the PurchasesUpdatedListener of the client built in init, so every purchase-flow
 * result started by buy arrives in onPurchasesUpdated on this same singleton. At that point its
 * per-purchase fields still hold the values of the most recent buy call.
 */
public class GooglePlayModel implements PurchasesUpdatedListener {
    private static String TAG = "[GooglePlayModel]";
    /**
     * Created eagerly when the class loads. getInstance hands out this one object, so every caller
     * shares the billing client, the flags and the per-purchase fields below.
     */
    private static GooglePlayModel instance = new GooglePlayModel();
    /**
     * Stays null until init builds it. buy, the queries, consume and getProductInfo reach it only
     * after checking isInit, which becomes true only after a successful setup of this client.
     */
    private BillingClient mBillingClient;
    /**
     * Context given to init. It is read for shared-preference lookups and cast to Activity in
     * onSendNotifyUrl, setChargeFinish and both getProductInfo methods, so those paths need init
     * to have received an Activity.
     */
    private Context mContext;
    /**
     * Set true only by the OK branch of onBillingSetupFinished, and false on failing setup codes
     * and on disconnect. buy, both queryPurchases, consume, notConsume, both getProductInfo and
     * getCurrencyCode return early while it is false.
     */
    private boolean isInit;
    /**
     * Suffix describing the last setup failure; buy and getProductInfo append it to their
     * not-initialised log lines.
     */
    private String initMsg = "";
    private String orderID = "";
    /**
     * notifyUrl through product_type keep the arguments of the latest buy call. onPurchasesUpdated
     * saves them with whatever purchase it receives next, so a second buy before the first result
     * replaces them.
     */
    private String notifyUrl = "";
    private String money = "";
    private String currency = "";
    private String pid = "";
    private String ext = "";
    /**
     * Also overwritten by onSendNotifyUrl with the product type the server returns.
     * setChargeFinish uses it as the consume type when it finds no database row.
     */
    private String product_type = "";
    /**
     * Re-entry guard for in-app recovery. The two-argument queryPurchases sets it, and each of
     * that method's exit paths clears it, including the end of startSendNotifyList.
     */
    private boolean isRunRetryQuery = false;
    /**
     * Number of items reported with ret 2 during one startSendNotifyList batch. queryPurchases
     * zeroes it before a batch and startSendNotifyList zeroes it after the summary.
     */
    int timeOutCount = 0;
    /**
     * Size of the recovery queue at the most recent startSendNotifyList step, reset to 0 when the
     * batch ends. queryPurchases declares a local list with the same name that hides this field.
     */
    int orderList = 0;
    /**
     * Counts consecutive replies with ret other than 1 in onSendNotifyUrl. The field is shared by
     * every verification in flight, so parallel requests add to the same count.
     */
    private int retryCount = 0;
    /**
     * Retry counter shared by consume and notConsume. A success resets it to 0, and failures stop
     * retrying once it passes 20.
     */
    int consumeCount = 0;

    public static GooglePlayModel getInstance() {
        return instance;
    }
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that first
     * loads this class. init's reconnect attempts run on that thread.
     */
    private static final Handler handler = new Handler();
    /**
     * Maps the server order number (order_sn) to the purchase token for purchases the game still
     * has to deliver. onSendNotifyUrl fills it when the server answers error code 2;
     * setChargeFinish reads it and drops the finished order id after finishOrder succeeds.
     */
    private static HashMap<String, String> orderMap = new HashMap<>();
    /**
     * Static game callback installed by setPayCallback. buy and its async failure paths call it
     * without a null check, so it has to be set before buy; onPurchasesUpdated checks it first.
     */
    private static QualetorLoginCallback loginCallback = null;
    /**
     * Builds the client with this object as the purchase listener, then connects asynchronously.
     * isInit stays false until onBillingSetupFinished reports OK, so calls made right after init
     * get their not-initialised result.
     */
    public void init(final Context context) {
        try {
            if (context == null) {
                LogUtil.d(TAG + "context is null ,init fail");
                return;
            }
            LogUtil.d(TAG + "init start");
            this.mContext = context;
            // enablePendingPurchases lets the client report purchases still in PENDING state. The
            // recovery queries skip those and handle only later states.
            mBillingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // The same listener instance is handed back to reConnectionGService, because this
            // inside the anonymous class is the listener. Retries keep landing here until setup
            // succeeds or a code arrives that is not retried.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    // On OK the two feature checks are only logged; their results do not change
                    // isInit.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        LogUtil.d(TAG + "Pay Init Success");
                        LogUtil.d(TAG + "检测当前手机是否能使用 ( 查询应用内商品 ) : " + isInAppItems());
                        LogUtil.d(TAG + "检测当前手机是否能使用 ( 购买/ 查询订阅 )" + isSubscriptions());
                        isInit = true;
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        isInit = false;
                        initMsg = " , 支付链接服务失败 不支持 结算功能";
                        LogUtil.e(TAG + "谷歌支付链接失败", new Throwable("支付链接服务失败 code:" + responseCode));
                        reConnectionGService(3 * 1000, this);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                        isInit = false;
                        initMsg = " , 支付链接超时 不支持 结算功能";
                        LogUtil.e(TAG + "谷歌支付链接失败", new Throwable("支付链接超时 code:" + responseCode));
                        reConnectionGService(3 * 1000, this);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        isInit = false;
                        initMsg = " , 支付链接中断 不支持 结算功能";
                        LogUtil.e(TAG + "谷歌支付链接失败", new Throwable("当前支付链接中断 code:2"));
                        reConnectionGService(3 * 1000, this);
                    } else {
                        isInit = false;
                        initMsg = " , Code : " + responseCode;
                        LogUtil.e(TAG + "谷歌支付链接失败", new Throwable("code :" + responseCode));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    LogUtil.d(TAG + "Pay Init Fail");
                    isInit = false;
                    initMsg = "init fail,onBillingServiceDisconnected callback";
                    reConnectionGService(5 * 1000, this);
                }
            });
        } catch (Throwable err) {
            LogUtil.e(TAG + "GooglePlayInit", "catch crash err", err);
        }
    }
    /**
     * Posts a delayed startConnection on the static handler. The existing client is reused rather
     * than rebuilt, and the given listener receives the new setup result.
     */
    private void reConnectionGService(int time, final BillingClientStateListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBillingClient.startConnection(listener);
            }
        }, time);
    }

    /**
     * Starts a purchase. pid is the product id sent to the query, while productId is what each
     * returned detail is compared against. notifyUrl, money, currency and ext are only stored for
     * onPurchasesUpdated. product_type picks both the order-id shape and, for "3", the
     * subscription catalogue.
     */
    public void buy(final Activity activity, String order, final String productId, final String notifyUrl, final String money, final String currency, final String pid, final String product_type, final String ext) {
        // Failing before init reports through the static pay callback, which is dereferenced
        // directly here.
        if (!isInit) {
            LogUtil.e(TAG + "init fail", new Exception(TAG + "getProductInfo init fail,msg:" + initMsg));
            loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
            return;
        }
        // The order id shape encodes the product type for later routing. With order A100 and a
        // unix time of 12345, type "2" gives "A100,12345", type "1" keeps "A100", and any other
        // type gives "A100SUBS12345". Later code branches on whether the id read back starts with
        // "," or "SUBS".
        if (product_type.equals("2")) {
            orderID = order + "," + TimeUtil.unixTime();
        } else if (product_type.equals("1")) {
            orderID = order ;
        } else {
            orderID = order + "SUBS" + TimeUtil.unixTime();
        }
        // These fields are read by onPurchasesUpdated when the flow returns. The billing callback
        // carries no SDK order data apart from the profile and account ids.
        this.notifyUrl = notifyUrl;
        this.money = money;
        this.pid = pid;
        this.currency = currency;
        this.ext = ext;
        this.product_type = product_type;
        LogUtil.d(TAG + "google play buy start");
        try {
            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Type "3" queries pid as a subscription and every other type queries it as an in-app
            // product. The later settle step must match that choice, consuming or acknowledging
            // accordingly.
            if (product_type.equals("3")) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(pid)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build());
            } else {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(pid)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // The details arrive asynchronously, which is why the launch step below is posted to
            // the activity's UI thread.
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                                // An OK result with an empty list means Play returned no product
                                // for pid, and the game is told the purchase failed.
                                if (productDetailsList.size() <= 0) {
                                    LogUtil.e(TAG + "谷歌play拉起异常", new Exception("商品列表长度为0"));
                                    loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                                    return;
                                }
                                // Each returned detail is compared with productId. A match
                                // launches the flow and a non-match reports failure to the pay
                                // callback, so pid and productId need to name the same product for
                                // the flow to start.
                                for (ProductDetails productDetails : productDetailsList) {
                                    if (productDetails.getProductId().equals(productId)) {
                                        //查询商品详情成功回调
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                                    // Subscriptions need an offer token, and the first
                                                    // offer of the matched details is used. A missing
                                                    // offer list throws, which the catch below turns
                                                    // into a failure callback.
                                                    if (product_type.equals("3")) {
                                                        //订阅类型
                                                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                                        productDetailsParamsList.add(
                                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                        .setOfferToken(offerToken)
                                                                        .setProductDetails(productDetails)
                                                                        .build());
                                                    } else {
                                                        productDetailsParamsList.add(
                                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                        .setProductDetails(productDetails)
                                                                        .build());
                                                    }
                                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                            .setProductDetailsParamsList(productDetailsParamsList)
                                                            .setIsOfferPersonalized(true)
                                                            .setObfuscatedAccountId(SpUtil.getInstance().getSpData(mContext, "login_uid", "login_uid"))
                                                            .setObfuscatedProfileId(orderID)
                                                            .build();
                                                    // Only the launch result is checked here. A non-OK
                                                    // code ends the attempt, while an OK launch gets its
                                                    // final outcome through onPurchasesUpdated.
                                                    int responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                                                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                                                        LogUtil.e(TAG + "谷歌支付拉起失败", new Throwable("code :" + responseCode + ", productId:" + productId));
                                                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                                                    }

                                                } catch (Throwable err) {
                                                    LogUtil.e(TAG + "谷歌play拉起异常", err);
                                                    loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                                                }
                                            }
                                        });

                                    } else {
                                        LogUtil.e(TAG + "谷歌支付拉起异常", new Exception("没有对应商品,productId:" + productId));
                                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                                    }
                                }
                            } else {
                                LogUtil.e(TAG + "谷歌支付拉起失败", new Throwable("code :" + responseCode));
                                loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                            }
                        }
                    });
        } catch (Throwable err) {
            // Failures while building the query also become a failure callback instead of
            // propagating to the caller.
            LogUtil.e(TAG + "谷歌play拉起异常", err);
            loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
        }
    }
    /**
     * Lets other code set or clear the recovery guard. Setting it true makes the two-argument
     * queryPurchases refuse to start a batch.
     */
    public void setRunRetryQuery(boolean runRetryQuery) {
        isRunRetryQuery = runRetryQuery;
    }
    public boolean isRunRetryQuery() {
        return this.isRunRetryQuery;
    }
    /**
     * Subscription recovery. An empty productType delegates to the in-app version, and any
     * non-empty value queries SUBS purchases. It does not set isRunRetryQuery when starting. Each
     * result goes to the static pay callback, while callback hears only about query failures.
     */
    public void queryPurchases(final QualetorLoginCallback callback, final boolean is_charge_recovery, String productType) {
        try {
            if (!isInit) {
                LogUtil.d(TAG + "查询未消耗商品失败, Pay No Init");
                callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_no_init")));
                return;
            }
            if(TextUtils.isEmpty(productType)){
                queryPurchases(callback,is_charge_recovery);
                return;
            }
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        //查询消耗记录成功回调
                        String sdkUid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
                        LogUtil.d(TAG + "queryPurchases SUBS Start");
                        // Every non-pending subscription purchase is sent for verification again,
                        // with no local record or acknowledgement check. The server reply decides
                        // whether onSendNotifyUrl acknowledges it.
                        for (Purchase purchase : list) {
                            //遍历 没有消耗 进行补消耗
                            String productId = purchase.getProducts().get(0);
                            String googleOrderId = purchase.getOrderId();
                            String originalJson = purchase.getOriginalJson();
                            String packageName = purchase.getPackageName();
                            long purchaseTime = purchase.getPurchaseTime();
                            String googleToken = purchase.getPurchaseToken();
                            String signature = purchase.getSignature();
                            int googleOrderPurchaseState = purchase.getPurchaseState();
                            // PENDING purchases are skipped because they are not paid yet.
                            // PURCHASED and UNSPECIFIED_STATE are only logged and fall through to
                            // verification.
                            if (googleOrderPurchaseState == Purchase.PurchaseState.PENDING) {
                                LogUtil.d(TAG + "purchase is PENDING order:" + googleOrderId);
                                continue;
                            } else if (googleOrderPurchaseState == Purchase.PurchaseState.PURCHASED) {
                                LogUtil.d(TAG + "purchase is PURCHASED");
                            }
                            if (googleOrderPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                LogUtil.d(TAG + "purchase is UNSPECIFIED_STATE");
                            }
                            String orderId = "";
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            if (accountIdentifiers != null) {
                                orderId = accountIdentifiers.getObfuscatedProfileId();
                                String accountId = accountIdentifiers.getObfuscatedAccountId();
                            }
                            LogUtil.d(TAG + "当前商品存在未消耗订阅商品, 准备进行消耗重试, skuID:" + productId + ", orderId:" + orderId);
                            // Subscription verification here uses the current app region, built as
                            // HTTP, region, SDK domain and the response path.
                            String url = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                            onSendNotifyUrl(orderId, googleOrderId, packageName, productId, googleToken, 0, url, getPayCallback());
                        }
                    } else {
                        // On a query error the caller gets a failure and the recovery guard is
                        // cleared.
                        LogUtil.e(TAG + "谷歌恢复购买失败", new Throwable("code :" + responseCode));
                        callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_restore_success")));
                        isRunRetryQuery = false;
                    }
                }
            });
        } catch (Throwable err) {
            LogUtil.printErrMsg(TAG + "-qureyPurchases", err);
        }
    }
    /**
     * Returns the price cached by the three-argument getProductInfo for productId. If nothing is
     * cached, the returned object is new and unfilled.
     */
    public FlowProductInfo getProductObj(String productId) {
        FlowProductInfo productInfo = new FlowProductInfo();
        String productStr = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "productInfo", productId);
        if (TextUtils.isEmpty(productStr)) {
            return productInfo;
        }
        // The cached value has the form amount^currency, so "4.99^USD" gives num "4.99" and
        // currency "USD". The limit of 2 keeps everything after the first ^ in the currency part.
        String[] sp = productStr.split("\\^", 2);
        //基础信息
        productInfo.setpId(productId);
        productInfo.setNum(sp[0]);
        productInfo.setCurrency(sp[1]);
        return productInfo;
    }

    /**
     * 查询未消耗的应用内商品并进行补单
     */
    public void queryPurchases(final QualetorLoginCallback callback, final boolean is_charge_recovery) {
        // In-app recovery runs one batch at a time. Orders starting with "," go straight to
        // verification. Purchases with no local database row are recorded for a later run, and
        // known ones are queued for startSendNotifyList. An order is given up once its stored
        // retry number reaches 5.
        try {
            if (!isInit) {
                LogUtil.d(TAG + "查询未消耗商品失败, Pay No Init");
                callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_no_init")));
                return;
            }
            // A second call while a batch is running gets an in-progress failure instead of
            // starting another batch, so every exit path below must clear the guard.
            if (isRunRetryQuery) {
                callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_restore_progress")));
                return;
            }
            isRunRetryQuery = true;
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        //查询消耗记录成功回调
                        String sdkUid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
                        LogUtil.d(TAG + "queryPurchases Start");
                        // Local queue of database rows to re-verify; it hides the int field of the
                        // same name.
                        List<Map<String, Object>> orderList = new ArrayList<>();
                        for (Purchase purchase : list) {
                            String productId = purchase.getProducts().get(0);
                            String googleOrderId = purchase.getOrderId();
                            String originalJson = purchase.getOriginalJson();
                            String packageName = purchase.getPackageName();
                            long purchaseTime = purchase.getPurchaseTime();
                            String googleToken = purchase.getPurchaseToken();
                            String signature = purchase.getSignature();
                            int googleOrderPurchaseState = purchase.getPurchaseState();
                            if (googleOrderPurchaseState == Purchase.PurchaseState.PENDING) {
                                LogUtil.d(TAG + "purchase is PENDING order:" + googleOrderId);
                                continue;
                            } else if (googleOrderPurchaseState == Purchase.PurchaseState.PURCHASED) {
                                LogUtil.d(TAG + "purchase is PURCHASED");
                            }
                            if (googleOrderPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                LogUtil.d(TAG + "purchase is UNSPECIFIED_STATE");
                            }
                            //取下单时传入的订单号
                            String orderId = "";
                            // The profile id is the orderID buy generated; its prefix tells the
                            // branches below what kind of order the purchase belongs to.
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            if (accountIdentifiers != null) {
                                //采用接入方orderId
                                orderId = accountIdentifiers.getObfuscatedProfileId();
                                String accountId = accountIdentifiers.getObfuscatedAccountId();
                            }
                            // Orders starting with "," skip the database queue. They are verified
                            // at once against the current region, with the static pay callback as
                            // receiver.
                            if (orderId != null && orderId.startsWith(",")) {
                                //处理 一次性商品的订单号 有掉单情况会自动通过该地方补单
                                LogUtil.d(TAG + "当前商品存在未消耗一次性商品, 准备进行消耗重试, skuID:" + productId + ", orderId:" + orderId);
                                String url = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                                // A manual restore re-verifies every such purchase. An automatic
                                // check skips purchases whose acknowledgement flag is already
                                // stored.
                                if (is_charge_recovery) {
                                    //如果是主动恢复购买 则全部掉单进行补单
                                    onSendNotifyUrl(orderId, googleOrderId, packageName, productId, googleToken, 0, url, getPayCallback());
                                } else {
                                    //如果是自动查询 已有发货记录的订单不重复补单
                                    String orderStr = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), googleOrderId + "," + sdkUid, googleOrderId + "," + sdkUid);
                                    if (!orderStr.equals("1")) {
                                        LogUtil.d(TAG + "该产品为非消耗型并没用户发货记录 准备进行支付校验 orderId:" + orderId);
                                        onSendNotifyUrl(orderId, googleOrderId, packageName, productId, googleToken, 0, url, getPayCallback());
                                    }
                                }
                            } else {
                                // Other orders are matched to local database rows by Google order
                                // id.
                                LogUtil.d(TAG + "当前商品存在未消耗普通商品, 准备进行消耗重试, skuID:" + productId + ", orderId:" + orderId);
                                List<Map<String, Object>> orderInfoBuyGGDB = GoogleDbUtil.getInstance().checkInfo("order_info", "googleOrder", googleOrderId);
                                // With no row, the purchase is saved with a product type picked by
                                // prefix: "," gives 2, "SUBS" gives 3, anything else gives 1.
                                // Money is left empty and the currency is USD. The purchase is not
                                // queued now; the next recovery run finds the row and queues it.
                                if (orderInfoBuyGGDB.size() <= 0) {
                                    LogUtil.e(TAG + "谷歌支付查询未消耗-掉单", new Throwable("谷歌查询未发货异常 谷歌 返回的订单号是空"));
                                    if (orderId.startsWith(",")) {
                                        //一次性商品的订单号
                                        FlowSdkReportHandler.getInstance().saveGGDB(1, sdkUid, orderId,
                                                "", 1, productId,
                                                googleOrderId, googleToken, packageName, "", "USD", productId, "2", "", TimeUtil.unixTime());
                                    } else if (orderId.startsWith("SUBS")) {
                                        //订阅的订单号
                                        FlowSdkReportHandler.getInstance().saveGGDB(1, sdkUid, orderId,
                                                "", 1, productId,
                                                googleOrderId, googleToken, packageName, "", "USD", productId, "3", "", TimeUtil.unixTime());
                                    } else {
                                        //普通商品
                                        FlowSdkReportHandler.getInstance().saveGGDB(1, sdkUid, orderId,
                                                "", 1, productId,
                                                googleOrderId, googleToken, packageName, "", "USD", productId, "1", "", TimeUtil.unixTime());
                                    }
                                } else if (orderInfoBuyGGDB.size() > 0) {
                                    // For a known row, the stored product type and SDK order id
                                    // drive the consume call. number holds how many verification
                                    // attempts have failed, as onSendNotifyUrl updates it.
                                    String productType = orderInfoBuyGGDB.get(0).get("product_type").toString();
                                    String orderSn = orderInfoBuyGGDB.get(0).get("order_id").toString();
                                    int number = Integer.parseInt(orderInfoBuyGGDB.get(0).get("number").toString());
                                    LogUtil.d(TAG + "当前重试次数:" + number);
                                    // Once five failures are recorded, the row is deleted and the
                                    // purchase is consumed without verification. For example, a
                                    // row stored with number 4 that fails once more is written as
                                    // 5, and the next run takes this branch.
                                    if (number >= 5) {
                                        //重试次数达到5次 删除记录并直接消耗
                                        FlowSdkReportHandler.getInstance().deleteOrderDataByGGDB(orderId);
                                        LogUtil.e(TAG + "当前订单已超出重试次数", new Throwable("当前订单已超出重试次数 order:" + orderId));
                                        consume(googleToken, productType, orderSn, googleOrderId);
                                    } else {
                                        orderList.add(orderInfoBuyGGDB.get(0));
                                    }
                                }
                            }
                        }
                        // No queued rows means nothing to restore: the guard is released and a
                        // manual restore also shows a toast. Comma-prefixed purchases sent above
                        // are not counted here, so they can still produce pay-callback results
                        // after this message.
                        if (orderList.size() <= 0) {
                            callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_no_transactions_to_restore")));
                            isRunRetryQuery = false;
                            if (is_charge_recovery) {
                                Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_buy_no_transactions_to_restore"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // The batch starts with a fresh timeout count and an empty result
                            // array that startSendNotifyList fills.
                            timeOutCount = 0;
                            startSendNotifyList(orderList, new JSONArray(), callback);
                        }
                    } else {
                        LogUtil.e(TAG + "谷歌恢复购买失败", new Throwable("code :" + responseCode));
                        callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_restore_success")));
                        isRunRetryQuery = false;
                    }
                }
            });
        } catch (Throwable err) {
            // Exceptions from the query setup report a failure and release the guard, so later
            // restores are not blocked.
            callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_restore_success")));
            isRunRetryQuery = false;
        }
    }
    /**
     * Verifies the queued rows one after another, with one request in flight at a time. Each round
     * sends the head row; its wrapper callback removes that row, records the outcome and recurses.
     * When the list is empty, the collected results go to callback and the guard is released.
     */
    public void startSendNotifyList(final List<Map<String, Object>> orderList, final JSONArray jsonArray, final QualetorLoginCallback callback) {
        try {
            this.orderList = orderList.size();
            if (orderList != null && orderList.size() > 0) {
                // Each row must carry number, googleToken, packageName, order_id, product_id,
                // googleOrder and product_type. A missing key throws and ends the batch through
                // the catch below.
                int number = Integer.parseInt(orderList.get(0).get("number").toString());
                orderList.get(0).get("skuId");
                final String googleToken = orderList.get(0).get("googleToken").toString();
                final String packageName = orderList.get(0).get("packageName").toString();
                final String orderId = orderList.get(0).get("order_id").toString();
                orderList.get(0).get("notify_url");
                final String productId = orderList.get(0).get("product_id").toString();
                final String googleOrder = orderList.get(0).get("googleOrder").toString();
                orderList.get(0).get("ext");
                String productType = orderList.get(0).get("product_type").toString();
                String url = "";
                // One-time and subscription rows (types 2 and 3) use the current app region. Other
                // rows get their region from their SDK order id, as onPurchasesUpdated does for
                // normal orders.
                if(productType.equals("2") || productType.equals("3")){
                    url = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                }else{
                    String region = MyCommon.getRegionByOrderId(orderId);
                    url = MyCommon.addRegionToUrl(region,SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100");
                }
                // The wrapper keeps the game's callback out of each single verification. ret 1
                // results are collected into jsonArray, ret 2 counts as a timeout, and any other
                // ret is dropped before the next row is processed.
                QualetorLoginCallback loginCallback = new QualetorLoginCallback() {
                    @Override
                    public void onChargeFinished(int ret, JSONObject info) {
                        // Removing the head before recursing is what moves the batch to its next
                        // row.
                        orderList.remove(0);
                        if (ret == 1) {
                            jsonArray.put(info);
                        } else if (ret == 2) {
                            //当前为超时回调
                            timeOutCount++;
                        }
                        startSendNotifyList(orderList, jsonArray, callback);
                    }

                    @Override
                    public void onLoginFinished(int ret, JSONObject info) {
                    }
                };
                // The stored retry number is passed on, so a failed attempt is saved as number +
                // 1.
                onSendNotifyUrl(orderId, googleOrder, packageName, productId, googleToken, number, url, loginCallback);
            } else {
                // End of batch: the guard is released before any callback, so the game can start
                // another restore from inside it.
                isRunRetryQuery = false;
                LogUtil.d(TAG + "startSendNotifyList 当前已经轮训完所需重试的订单");
                JSONObject object = new JSONObject();
                // With no successful rows, a single summary is reported. It is ret 1 with the
                // restore message, or ret 0 if timeOutCount is above zero. For example, two
                // timeouts give a message containing 2 and unfinished 2.
                if (jsonArray.length() <= 0) {
                    object.put("ret", 1);
                    object.put("msg", UIManager.getText("flow_restore_success"));
                    int ret = 1;
                    if (timeOutCount > 0) {
                        //存在超时订单
                        object.put("ret", 0);
                        object.put("msg", UIManager.getText("flow_os_google_buy_order_restored_completed_but_other_order_timeout1") + " " + timeOutCount + " " + UIManager.getText("flow_os_google_buy_order_restored_completed_but_other_order_timeout2"));
                        object.put("unfinished", timeOutCount);
                        ret = 0;
                    }
                    callback.onChargeFinished(ret, object);
                } else {
                    // Otherwise each successful verification is reported as its own ret 1
                    // callback, in queue order, and no summary is sent.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        callback.onChargeFinished(1, jsonArray.optJSONObject(i));
                    }
                }
                timeOutCount = 0;
                this.orderList = 0;
            }
        } catch (Throwable err) {
            // A failure anywhere in a round aborts the rest of the batch: the guard is cleared,
            // the game gets one ret 0 result, and the head row's order id is only logged.
            isRunRetryQuery = false;
            String masterOrderID = "";
            if (orderList != null && orderList.size() > 0) {
                if (orderList.get(0).containsKey("order_id")) {
                    masterOrderID = orderList.get(0).get("order_id").toString();
                }
            }
            JSONObject object = new JSONObject();
            try {
                object.put("ret", 0);
                object.put("msg", UIManager.getText("flow_restore_success"));
                callback.onChargeFinished(0, object);
            } catch (Throwable error) {
            }
            LogUtil.e(TAG + "重试订单回调失败orderId:" + masterOrderID, err);
        }
    }

    /**
     * Posts one purchase to the SDK server for verification and acts on the reply. A redirect
     * region or a ret other than 1 resends the same purchase. An accepted reply is checked by
     * decoding its data field and matching the echoed request time; the purchase is then consumed,
     * reported to callback for delivery, or both. Failed attempts raise the order's stored retry
     * number to retryNumber + 1.
     */
    private void onSendNotifyUrl(final String orderId, final String googleOrderId, final String packageName, final String skuID, final String googleToken, final int retryNumber, final String url, final QualetorLoginCallback callback) {
        // The request time is sent with the order and must come back unchanged inside the decoded
        // data; a reply carrying another time is not accepted.
        final long requestTime = TimeUtil.unixTime();
        SdkApi.getInstance().responseGoogleOrder(orderId, googleOrderId, packageName, skuID, googleToken, requestTime, url, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int what, Call call, Response response, Object object) {
                try {
                    // A success with no body resets the retry counter and fails this purchase
                    // without a resend.
                    if (object == null) {
                        retryCount = 0;
                        LogUtil.e(TAG + "支付验证请求成功返回数据为空", new Throwable("验证返回的数据为null"));
                        MyCommon.failCallback(UIManager.getText("flow_os_buy_fail"));
                        callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                        return;
                    }
                    String str = String.valueOf(object);
                    JSONObject obj = new JSONObject(str);
                    int ret = obj.optInt("ret");
                    String msg = obj.optString("msg");
                    final JSONObject retJson = new JSONObject();
                    // ret 1 means the server handled the request; any other value falls to the
                    // retry branch at the end.
                    if (ret == 1) {
                        retryCount = 0;
                        JSONObject content = obj.optJSONObject("content");
                        if (content == null) {
                            LogUtil.e(TAG + "onSendNotifyUrl", new Throwable("验证返回的content为null"));
                            callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                            return;
                        }
                        // A non-empty redirect_api_region sends the same verification to that
                        // region, keeping the original retry number and callback. For example,
                        // region eu gives HTTP + "eu-" + SDK domain + the response path.
                        String redirectApiRegion = content.optString("redirect_api_region");
                        if (!TextUtils.isEmpty(redirectApiRegion)) {
                            LogUtil.d(TAG + "onSendNotifyUrl 存在 redirectApiRegion 准备重新发起验证请求");
                            String url = SdkUrlApi.HTTP + redirectApiRegion + "-" + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                            onSendNotifyUrl(orderId, googleOrderId, packageName, skuID, googleToken, retryNumber, url, callback);
                            return;
                        }
                        //后台接口通用返回数据
                        boolean has_notify_url = content.optBoolean("has_notify_url");
                        boolean notified = content.optBoolean("notified");
                        String order_sn = content.optString("order_sn");
                        String ext = content.optString("ext");
                        String data = content.optString("data");
                        // The decoded data is split on "_^", and its second part is a comma list.
                        // It holds the product type, the error code and the echoed request time,
                        // plus an expiry and an effect flag for subscriptions. For example,
                        // "2,1,12345" gives type 2, error code 1 and time 12345.
                        String decodeStr = EncryptUtils.getEncryptUtils().decode(data);
                        String[] jsonStr = decodeStr.split("_\\^");
                        String[] metaData = jsonStr[1].split(",");
                        // Fewer than three fields means the reply cannot be checked, so the
                        // purchase fails for now and stays unconsumed.
                        if (metaData.length < 3) {
                            LogUtil.e(TAG + "onSendNotifyUrl", new Throwable("请求成功 加密data err data:" + jsonStr[1]));
                            callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                            return;
                        }
                        final String product_type = metaData[0];
                        // One-time and subscription purchases are also written to the local
                        // database under the server's order_sn, using money and currency from the
                        // latest buy call. Errors here are ignored, so verification continues.
                        try {
                            if (orderId.startsWith(",") || orderId.startsWith("SUBS")) {
                                //一次性商品或订阅订单 记录到本地数据库
                                String uid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
                                FlowSdkReportHandler.getInstance().saveGGDB(1, uid, order_sn,
                                        "", 1, skuID,
                                        googleOrderId, googleToken, packageName, money, currency, skuID, product_type, ext, TimeUtil.unixTime());
                            }
                        } catch (Throwable error) {
                        }
                        if (jsonStr[1].isEmpty()) {
                            LogUtil.e(TAG + "onSendNotifyUrl", new Throwable("请求成功 加密data为空"));
                            callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                            return;
                        }
                        // The server's type replaces the singleton's product_type, which
                        // setChargeFinish uses when it finds no database row.
                        GooglePlayModel.getInstance().product_type = product_type;
                        final String errorcode = metaData[1];
                        String timestamp = metaData[2];
                        // A mismatched time marks a failed attempt on the row keyed by the server
                        // order_sn. It returns an empty result with ret 0 and leaves the purchase
                        // unconsumed for a later recovery run.
                        if (!timestamp.equals(requestTime + "")) {
                            LogUtil.e(TAG + "onSendNotifyUrl", new Throwable("请求成功 加密time err data:" + jsonStr[1]));
                            MyCommon.failCallback(UIManager.getText("flow_os_buy_fail"));
                            FlowSdkReportHandler.getInstance().updateOrderDataByGGDB("number", retryNumber + 1 + "", "order_id", order_sn);
                            callback.onChargeFinished(0, retJson);
                            return;
                        }
                        // When the server reports has_notify_url, the purchase is settled at once.
                        // The local row is deleted, the purchase is consumed or acknowledged by
                        // its type, and callback receives the numeric error code as ret. Error
                        // code 0 writes ret 0 into the JSON and any other code writes 1.
                        if (has_notify_url) {
                            if (errorcode.equals("0")) {
                                retJson.put("ret", 0);
                                LogUtil.e(TAG + "校验失败的非法订单", new Throwable("非法订单:" + order_sn));
                            } else {
                                retJson.put("ret", 1);
                            }
                            retJson.put("msg", msg);
                            retJson.put("productId", skuID);
                            retJson.put("orderSn", order_sn);
                            retJson.put("ext", ext);
                            retJson.put("productType", product_type);
                            FlowSdkReportHandler.getInstance().deleteOrderDataByGGDB(orderId);
                            consume(googleToken, product_type + "", order_sn, googleOrderId);
                            callback.onChargeFinished(Integer.parseInt(errorcode), retJson);
                            return;
                        }
                        // Without has_notify_url, error codes 0 and 1 are both consumed or
                        // acknowledged by type and reported with ret 0 and an empty result.
                        if (errorcode.equals("0")) {
                            LogUtil.e(TAG + "校验失败的非法订单", new Throwable("非法订单:" + order_sn));
                            consume(googleToken, product_type, order_sn, googleOrderId);
                            callback.onChargeFinished(0, retJson);
                        } else if (errorcode.equals("1")) {
                            LogUtil.e(TAG + "已发货", new Throwable("已发货:" + order_sn));
                            consume(googleToken, product_type, order_sn, googleOrderId);
                            callback.onChargeFinished(0, retJson);
                        } else {
                            // Error code 2 leaves delivery to the game. For subscriptions, expiry
                            // and the effect flag are copied from fields 3 and 4. The
                            // finished-order records for order_sn then decide what the game is
                            // told.
                            if (errorcode.equals("2")) {
                                if (product_type.equals("3")) {
                                    String expires = metaData[3];
                                    String isEffect = metaData[4];
                                    retJson.put("expires", expires);
                                    retJson.put("isEffect", isEffect);
                                }
                                // The lookup goes through the context cast to Activity and answers
                                // asynchronously. The purchase is not consumed here for types 2
                                // and 3, or when no record exists; setChargeFinish does that
                                // later.
                                FlowSdkReportHandler.getInstance().getFinishDBOrderInfoByType((Activity) mContext, order_sn, "1", new QualetorFinishOrderCallback() {
                                    @Override
                                    public void onFinish(List<GoogleOrderFinishEntity> list) {
                                        try {
                                            // A finished record for a normal product (type 1)
                                            // means it was already delivered, so it is consumed
                                            // and reported with ret 0.
                                            if (list.size() > 0) {
                                                //2是一次性商品 3是订阅商品
                                                if (product_type.equals("2") || product_type.equals("3")) {
                                                    orderMap.put(order_sn, googleToken);
                                                    retJson.put("ret", 0);
                                                    retJson.put("msg", msg);
                                                    retJson.put("productId", skuID);
                                                    retJson.put("orderSn", order_sn);
                                                    retJson.put("ext", ext);
                                                    retJson.put("productType", product_type);
                                                    String uid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
                                                    String orderNumber = SpUtil.getInstance().getSpData(QualetorApplication.getApp(),googleOrderId+","+uid, googleOrderId+","+uid);
                                                    if (!orderNumber.equals("1")) {
                                                        retJson.put("ret", 1);
                                                        callback.onChargeFinished(1, retJson);
                                                    } else {
                                                        retJson.put("ret", 0);
                                                        callback.onChargeFinished(0, retJson);
                                                    }
                                                } else if (product_type.equals("1")) {
                                                    retJson.put("ret", 0);
                                                    retJson.put("msg", msg);
                                                    retJson.put("productId", skuID);
                                                    retJson.put("orderSn", order_sn);
                                                    retJson.put("ext", ext);
                                                    consume(googleToken, product_type + "", order_sn, googleOrderId);
                                                    callback.onChargeFinished(0, retJson);
                                                }

                                            } else {
                                                orderMap.put(order_sn, googleToken);
                                                retJson.put("ret", 1);
                                                retJson.put("msg", msg);
                                                retJson.put("productId", skuID);
                                                retJson.put("orderSn", order_sn);
                                                retJson.put("ext", ext);
                                                retJson.put("productType", product_type);
                                                callback.onChargeFinished(1, retJson);
                                            }
                                        } catch (Throwable error) {
                                            LogUtil.e(TAG + "getFinishDBOrderInfoByType", error);
                                        }
                                    }
                                });

                            }
                            }
                    } else {
                        // A ret other than 1 resends the request with the same arguments while the
                        // shared counter stays at 2 or below. The first and second failures resend
                        // and the third resets the counter and reports failure, so a purchase gets
                        // at most three requests here.
                        retryCount++;
                        if (retryCount <= 2) {
                            //重试请求
                            onSendNotifyUrl(orderId, googleOrderId, packageName, skuID, googleToken, retryNumber, url, callback);
                        } else {
                            // Giving up raises the stored retry number and tells the user delivery
                            // is in progress; the purchase stays unconsumed for recovery.
                            retryCount = 0;
                            LogUtil.e(TAG + "支付验证请求成功返回ret:" + ret, new Throwable("ret不为1 msg:" + msg));
                            retJson.put("ret", 0);
                            retJson.put("msg", UIManager.getText("flow_os_buy_fail"));
                            FlowSdkReportHandler.getInstance().updateOrderDataByGGDB("number", retryNumber + 1 + "", "order_id", orderId);
                            Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_payment_success_delivery_is_in_progress"), Toast.LENGTH_SHORT).show();
                            callback.onChargeFinished(0, retJson);
                        }
                    }
                } catch (Throwable err) {
                    // Parse or callback errors count as a failed attempt: the retry number is
                    // raised and the purchase is reported as failed.
                    FlowSdkReportHandler.getInstance().updateOrderDataByGGDB("number", retryNumber + 1 + "", "order_id", orderId);
                    callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                }
            }

            @Override
            public void onFailure(int what, Call call, String e) {
                try {
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_payment_success_delivery_is_in_progress"), Toast.LENGTH_SHORT).show();
                    LogUtil.e(TAG + "支付验证请求失败", new Throwable("code:" + what + ",call:" + call.toString() + ",msg:" + e));
                    FlowSdkReportHandler.getInstance().updateOrderDataByGGDB("number", retryNumber + 1 + "", "order_id", orderId);
                    JSONObject retJson = new JSONObject();
                    retJson.put("ret", 0);
                    retJson.put("msg", UIManager.getText("flow_os_buy_fail_payment_timeout"));
                    callback.onChargeFinished(0, retJson);
                } catch (Throwable error) {
                }
            }
        });

    }
    /**
     * Called by the game after delivering an order reported with ret 1; only order ids present in
     * orderMap are handled. The purchase is consumed or acknowledged, using the stored database
     * row when one exists, and recorded as finished. A successful finishOrder request marks that
     * record done, deletes the database row and drops the map entry.
     */
    public void setChargeFinish(final String orderId) {
        if (orderMap.containsKey(orderId)) {
            final String googleToken = orderMap.get(orderId);
            GoogleDbUtil.getInstance().checkInfo("order_info", "order_id", orderId);
            // The row lookup is asynchronous and casts the context to Activity. Its result chooses
            // the consume type and the SDK order id sent to finishOrder.
            FlowSdkReportHandler.getInstance().checkOrderInfoBuyGGDB((Activity) mContext, "order_info", "order_id", orderId, new QualetorBuyDBCallback() {
                @Override
                public void onFinish(List<Map<String, Object>> orderList) {
                    String flowOrderId = "";
                    // A null list falls back to the singleton's product_type, last set by buy or
                    // onSendNotifyUrl, and to the order id the game passed in.
                    if (orderList == null) {
                        LogUtil.d(TAG + "没找到对应list orderId:" + orderId);
                        consume(googleToken, product_type, orderId, "");
                        flowOrderId = orderId;
                    } else {
                        LogUtil.d(TAG + "找到对应list");
                        if (orderList.size() > 0) {
                            // With a row, its stored product type, order id and Google order id
                            // are used for consuming and for finishOrder.
                            String productType = orderList.get(0).get("product_type").toString();
                            flowOrderId = orderList.get(0).get("order_id").toString();
                            String googleOrder = orderList.get(0).get("googleOrder").toString();
                            if (TextUtils.isEmpty(productType) && productType.equals("null")) {
                                consume(googleToken, productType, flowOrderId + "", googleOrder + "");
                            } else {
                                consume(googleToken, productType, flowOrderId + "", googleOrder + "");
                            }
                        } else {
                            // An empty list uses the same fallback as a null list.
                            consume(googleToken, product_type, orderId, "");
                        }
                    }
                    //添加订单
                    GoogleOrderFinishUtil.getInstance().addGoogleOrderEntity(orderId,"0");
                    String finalFlowOrderId = flowOrderId;
                    SdkApi.getInstance().finishOrder(flowOrderId, new OkHttpInterface.CallBack() {
                        @Override
                        public void onSuccess(int what, Call call, Response response, Object object) {
                            LogUtil.d(TAG + "setChargeFinish Success");
                            GoogleOrderFinishUtil.getInstance().update("type", "1", "order_sn", finalFlowOrderId);
                            GoogleDbUtil.getInstance().delete(finalFlowOrderId);
                            orderMap.remove(finalFlowOrderId);
                        }

                        @Override
                        public void onFailure(int what, Call call, String e) {
                            // A failed finishOrder is only logged; the database row and map entry
                            // remain.
                            LogUtil.e(TAG + "请求发货完成状态失败", new Throwable("code:" + what + ",msg:" + e + ",oreder:" + finalFlowOrderId));
                        }
                    });
                }
            });
        } else {
            LogUtil.e(TAG + "setChargeFinish err", new Throwable("finishOrder接口传进来的订单号不存在Map,非法订单"));
        }
    }

    /**
     * Receives every purchase-flow result. On OK, each purchase is matched to its SDK order via
     * the profile id, saved with the latest buy's fields, and sent for verification to a region
     * chosen by the order id's prefix. Each listed failure code shows a toast and reports a ret 0
     * failure to the pay callback.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        String log = "";
        try {
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    //支付成功 用户支付完成回调 每个订单都会进回调  purchases集合
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase purchase : purchases) {
                            String productId = purchase.getProducts().get(0);
                            String googleOrderId = purchase.getOrderId();
                            String googleToken = purchase.getPurchaseToken();
                            String packageName = purchase.getPackageName();
                            String orderId = "";
                            //会根据下单时传入的订单号的首字符确定类型 所以在传递时需要特别注意
                            if (purchase.getAccountIdentifiers() != null) {
                                // The profile id is the orderID set by buy; its first characters
                                // select the verification URL below.
                                orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                                String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                            }
                            // An empty id ends handling of this whole result, including any later
                            // purchases in the list.
                            if (TextUtils.isEmpty(orderId)) {
                                LogUtil.e(TAG + "onPurchasesUpdated", new Throwable("return orderId is null"));
                                if (loginCallback != null) {
                                    loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                                }
                                return;
                            }
                            String uid = SpUtil.getInstance().getSpData(mContext, "login_uid", "login_uid");
                            // The purchase is stored before verification, so the in-app recovery
                            // path can later find it by Google order id. The fifth argument is 0
                            // here, while the recovery path stores 1.
                            FlowSdkReportHandler.getInstance().saveGGDB(1, uid, orderId,
                                    notifyUrl, 0, productId,
                                    googleOrderId, googleToken, packageName, money, currency, pid, product_type, ext, TimeUtil.unixTime());
                            // Verification runs only when a pay callback is set. Without one, the
                            // purchase stays saved and unconsumed until a recovery query reaches
                            // it.
                            if (loginCallback != null) {
                                String url = "";
                                // Orders prefixed "," or "SUBS" use the current app region. Other
                                // order ids have their region derived by MyCommon and inserted
                                // into the URL. The sku sent is the pid of the latest buy, not the
                                // purchase's own product id.
                                if (TextUtils.isEmpty(orderId) || orderId.startsWith(",")) {
                                    //证明是一次性计价点
                                    url = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                                    onSendNotifyUrl(orderId, googleOrderId, packageName, pid, googleToken, 0, url, loginCallback);
                                }else if(!TextUtils.isEmpty(orderId) && orderId.startsWith("SUBS")){
                                    //证明是订阅计价点
                                    //订阅商品的url
                                    url = SdkUrlApi.HTTP + FlowHwSdkManager.getInstance().getFlowAppApiRegion() + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                                    onSendNotifyUrl(orderId, googleOrderId, packageName, pid, googleToken, 0, url, loginCallback);
                                } else {
                                    //通过orderId得到对应url
                                    String region = MyCommon.getRegionByOrderId(orderId);
                                    url = SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/api/response/100";
                                    url = MyCommon.addRegionToUrl(region,url);
                                    onSendNotifyUrl(orderId, googleOrderId, packageName, pid, googleToken, 0, url, loginCallback);
                                }
                            }
                        }
                    } else {
                        LogUtil.e(TAG + "谷歌支付回调异常", new Throwable("回调成功 但getObfuscatedProfileId为空"));
                        if (loginCallback != null) {
                            loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                        }
                    }
                    break;
                // A cancel also closes the loading dialog. The codes below only show a toast and
                // report.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // Handle an error caused by a user cancelling the purchase flow.
                    log = "支付取消";
                    LogUtil.d(TAG + "支付取消");
                    MyCommon.closeLoadingDialog();
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_buy_cancel"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_cancel")));
                    }
                    break;
                // Each remaining failure code maps to its own message text, shown as a toast and
                // sent as a ret 0 failure.
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    log = "Google Play:网络连接中断";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_network_error"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_network_error")));
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    log = "Google Play:服务器请求超时";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_play_store_conn_fail"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_play_store_conn_fail")));
                    }
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    log = "Google Play:当前设备上的Play商店不支持请求的功能";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_feature_not_supported"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_feature_not_supported")));
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    log = "Google Play Store 服务没有连接, 请稍候重试";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_play_store_conn_fail"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_play_store_conn_fail")));
                    }
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    log = "Google Play:请求的类型不支持结算API版本";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_not_support_billing_api"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_not_support_billing_api")));
                    }
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    log = "Google Play:请求的产品无法购买";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_product_unavailable"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_product_unavailable")));
                    }
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    log = "Google Play:应用签名或权限配置错误";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_app_config_error"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_app_config_error")));
                    }
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    log = "Google Play:API操作期间发生致命错误";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_internal_error"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_internal_error")));
                    }
                    break;
                // Before the failure is reported, both in-app and subscription recovery start with
                // the pay callback. That lets an earlier unfinished purchase of the item be
                // verified and delivered.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    log = "Google Play:由于物品已经拥有, 因此未能购买";
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_product_already_owned"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        queryPurchases(getPayCallback(), false);
                        queryPurchases(getPayCallback(), false, "subs");
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_product_already_owned")));
                    }
                    break;
                default:
                    log = "Google Play:未知错误 , code : " + responseCode;
                    Toast.makeText(QualetorApplication.getApp(), UIManager.getText("flow_os_google_buy_fail_product_unavailable"), Toast.LENGTH_SHORT).show();
                    if (loginCallback != null) {
                        loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_product_unavailable")));
                    }
                    break;
            }
            // Only failure codes fill log. The OK branch leaves it empty, so nothing is logged
            // here for it.
            if (!log.isEmpty()) {
                LogUtil.e(TAG + "支付回调-失败:" + log, new Exception(log));
            }
        } catch (Throwable error) {
            // An exception from any branch becomes one failure callback.
            LogUtil.e(TAG + "onPurchasesUpdated err", error);
            if (loginCallback != null) {
                loginCallback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
            }
        }
    }
    /**
     * 确认非消耗型商品或订阅的购买 失败时延迟重试
     */
    public void notConsume(final String googleToken, final String orderSn, final String googleOrderId, final String product_type) {
        // Acknowledges a purchase instead of consuming it; consume uses this for product types 2
        // and 3. product_type here is the Play type string "inapp" or "subs" and changes only the
        // log text.
        if (!isInit) {
            LogUtil.d(TAG + "消耗商品失败, Pay No Init");
            return;
        }
        try {
            //确认购买
            AcknowledgePurchaseResponseListener consumeResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    // Success resets the shared retry counter and stores the acknowledgement flag.
                    // queryPurchases reads that flag to skip the purchase, and onSendNotifyUrl
                    // reads it to report ret 0 instead of asking for delivery again.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (product_type.equals("subs")) {
                            LogUtil.d(TAG + "订阅类型消耗成功 billingResult:" + billingResult.toString() + ",orderId:" + orderSn);
                        } else {
                            LogUtil.d(TAG + "非消耗类型消耗成功 billingResult:" + billingResult.toString() + ",orderId:" + orderSn);
                        }
                        //重置 重试次数
                        consumeCount = 0;
                        String uid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
                        SpUtil.getInstance().saveSp(QualetorApplication.getApp(), googleOrderId + "," + uid, googleOrderId + "," + uid, "1");
                    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        if (product_type.equals("subs")) {
                            LogUtil.e(TAG + "订阅类型消耗失败，该道具已经不再拥有或者已过期", new Throwable("responseCode:" + responseCode + ", orderSn:" + orderSn + ",gOrderId:" + googleOrderId));
                        } else {
                            LogUtil.e(TAG + "非消耗类型消耗失败，该道具已经不再拥有或者已过期", new Throwable("responseCode:" + responseCode + ", orderSn:" + orderSn + ",gOrderId:" + googleOrderId));
                        }
                    } else {
                        // Other failures retry after one second on the main looper. The counter is
                        // shared with consume, so once 20 retries across both methods have run,
                        // the next failure sets it back to 0 instead of retrying.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new Runnable() {
                                    public void run() {
                                        if (product_type.equals("subs")) {
                                            LogUtil.e(TAG + "订阅类型消耗失败", new Throwable("token:" + googleToken + ",billingResult:" + billingResult.getResponseCode()));
                                        } else {
                                            LogUtil.e(TAG + "非消耗类型消耗失败", new Throwable("token:" + googleToken + ",billingResult:" + billingResult.getResponseCode()));
                                        }
                                        consumeCount++;
                                        int num = consumeCount;
                                        if (num <= 20) {
                                            notConsume(googleToken, orderSn, googleOrderId, product_type);
                                        } else {
                                            //重置
                                            consumeCount = 0;
                                        }
                                    }
                                }, 1000);
                    }
                }
            };
            // The acknowledgement is keyed by the purchase token alone; orderSn and googleOrderId
            // are carried for the logs and the stored flag.
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(googleToken).build();
            mBillingClient.acknowledgePurchase(params, consumeResponseListener);
        } catch (Throwable err) {
        }
    }

    /**
     * 按商品类型消耗或确认购买 1普通商品 2一次性商品 3订阅商品
     */
    public void consume(final String googleToken, final String product_type, final String orderSn, final String googleOrderId) {
        // Settles a purchase by the SDK product type. "1" consumes it, the Play step that makes a
        // purchase buyable again, and "2" and "3" acknowledge it through notConsume. Any other
        // value does nothing.
        if (!isInit) {
                LogUtil.d(TAG + "消耗商品失败, Pay No Init");
                return;
            }
        if (product_type.equals("1")) {
            //product_type 1 非一次性商品消耗
            LogUtil.d(TAG + "消耗非一次性开始");
            try {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(googleToken)
                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // Success resets the shared counter. A failure resends immediately, with
                        // no delay, until the counter passes 20, using the token the listener
                        // returned.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            LogUtil.d(TAG + "支付消耗成功 ");
                            consumeCount = 0;
                        } else {
                            LogUtil.e(TAG + "支付普通消耗失败", new Throwable("token:" + purchaseToken + ",billingResult:" + billingResult.getResponseCode()));
                            consumeCount++;
                            if (consumeCount <= 20) {
                                consume(purchaseToken, product_type, orderSn, googleOrderId);
                            }
                        }
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            } catch (Throwable err) {
                LogUtil.e(TAG + "消耗商品失败", err);
            }
        } else if (product_type.equals("2")) {
            //product_type 2 一次性商品消耗
            LogUtil.d(TAG + "消耗一次性开始");
            notConsume(googleToken, orderSn, googleOrderId, "inapp");
        } else if (product_type.equals("3")) {
            LogUtil.d(TAG + "消耗订阅开始");
            notConsume(googleToken, orderSn, googleOrderId, "subs");
        }

    }
    /**
     * Asks the client whether the feature named in feature is supported and returns true only for
     * OK. Any other code or an exception gives false. Needs the client built by init.
     */
    public boolean isInAppItems() {
        boolean result = false;
        try {
            String feature = "fff";
            String ifNot = " ( 播放计费库支持查询和购买ProductDetails。 由注释包含在文档中 )";
            BillingResult billingResult =
                    mBillingClient.isFeatureSupported(feature);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                result = true;
            } else {
                LogUtil.d(TAG + "检测当前手机是否能使用" + ifNot + " : " + billingResult);
                result = false;
            }
        } catch (Throwable err) {
            LogUtil.e(TAG + "isInAppItems", "catch crash err", err);
        }
        return result;
    }
    /**
     * Returns true only when the client reports subscriptions supported. Other codes and
     * exceptions give false.
     */
    public boolean isSubscriptions() {
        try {
            BillingResult billingResult =
                    mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                return true;
            } else {
                LogUtil.d(TAG + "检测当前手机是否能使用 : " + billingResult);
                return false;
            }
        } catch (Throwable err) {
            LogUtil.e(TAG + "isSubscriptions", err);
            return false;
        }
    }
    /**
     * Loads price data for productIds as in-app or subscription products. Each price is cached in
     * preferences for getProductObj and returned in a JSON list on the UI thread. A type other
     * than "inapp" or "subs" adds no products to the query.
     */
    public void getProductInfo(final List<String> productIds, final String type, final QualetorSdkCallback callback) {
        if (!isInit) {
            LogUtil.e(TAG + "init fail", new Exception(TAG + "getProductInfo init fail,msg:" + initMsg));
            callback.onFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_no_init")));
            return;
        }
        try {
            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : productIds) {
                if(type.equals("inapp")){
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                }else if(type.equals("subs")){
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                }
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            //查询商品详情成功回调
                            JSONObject jsonObject = new JSONObject();
                            // Success needs OK and at least one detail. An OK with none also shows
                            // a toast on the UI thread, and both failure cases report ret 0 with
                            // msg fail.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && productDetailsList.size() > 0) {
                                JSONArray jsonArray = new JSONArray();
                                try {
                                    //循环集合组合 json
                                    for (int i = 0; i < productDetailsList.size(); i++) {
                                        JSONObject jsonObj = new JSONObject();
                                        ProductDetails productDetails = productDetailsList.get(i);
                                            //获取商品类型
                                        String productType = productDetails.getProductType();
                                        String productId = productDetails.getProductId();
                                        String productName = productDetails.getName();
                                        double priceAmountMicrosDouble = 0;
                                        String price = "";
                                        String currency = "";
                                        // In-app prices come from the one-time offer. Subscription
                                        // prices come from the first pricing phase of the first
                                        // offer. A subscription with no offers or phases keeps an
                                        // empty price and currency and amount 0.
                                        if(productType.equals("inapp")){
                                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                            // Micro units are divided by 1,000,000 and rounded
                                            // half up to two decimals: 4,990,000 becomes 4.99 and
                                            // 1,234,567 becomes 1.23.
                                            double priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros()/1000000.00;
                                            BigDecimal bigDecimal = new BigDecimal(priceAmountMicros);
                                            priceAmountMicrosDouble = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                            price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                            currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                        }else{
                                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                                            if (subscriptionOfferDetails.size() > 0) {
                                                List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
                                                if (pricingPhaseList.size() > 0) {
                                                    ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                                                    price = pricingPhase.getFormattedPrice();
                                                    currency = pricingPhase.getPriceCurrencyCode();
                                                    double priceAmountMicros = pricingPhase.getPriceAmountMicros()/1000000.00;
                                                    BigDecimal bigDecimal = new BigDecimal(priceAmountMicros);
                                                    priceAmountMicrosDouble = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                                }
                                            }
                                        }
                                        // After logging, the amount and currency are cached as
                                        // amount^currency under productId in the productInfo
                                        // preferences, for example "4.99^USD", which getProductObj
                                        // splits back.
                                        LogUtil.d(TAG + "getProductInfo - ,price:" + price
                                                + ",pId:" + productId + ",currency:" + currency
                                                + ",priceAmountMicrosDouble:"
                                                + priceAmountMicrosDouble + "productName:" + productName);

                                        //本地存储商品信息
                                        SpUtil.getInstance().saveSp(QualetorApplication.getApp(), "productInfo",
                                                productId, priceAmountMicrosDouble + "^" + currency);
                                        //给json对象添加商品id 价格 和 货币单位
                                        jsonObj.put("productId", productId);
                                        // money holds the store's formatted price string, while
                                        // num holds the rounded amount as text.
                                        jsonObj.put("money", price);
                                        jsonObj.put("currency", currency);
                                        jsonObj.put("num", priceAmountMicrosDouble + "");
                                        jsonObj.put("productName", productName);
                                        //把jsonobject 存入jsonarray集合
                                        jsonArray.put(jsonObj);
                                    }
                                    // A JSON error inside the loop is swallowed, so the callback
                                    // still receives code 1 with an object filled up to that
                                    // point.
                                    jsonObject.put("ret", 1);
                                    jsonObject.put("msg", "success");
                                    jsonObject.put("data", jsonArray);
                                } catch (Throwable error) {
                                }
                                //子线程 回调到上主线程 进行 回调生成商品id 价格 和 货币单位 给接入层
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success is posted to the UI thread through the Activity
                                        // context. The failure branch below calls back on the
                                        // listener's own thread.
                                        if (callback != null) {
                                            callback.onFinished(1, jsonObject);
                                        }
                                    }
                                });
                            } else {
                                //responseCode 为OK 但没有商品详情 一般是没有对应商品id 回调到主线程toast
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(mContext, "No IAP item, please contact support.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                //异常
                                try {
                                    jsonObject.put("ret", 0);
                                    jsonObject.put("msg", "fail");
                                } catch (Throwable error) {
                                }
                                if (callback != null) {
                                    callback.onFinished(0, jsonObject);
                                }
                            }

                        }
                    });
        } catch (Throwable err) {
            // Errors while building the query are reported synchronously with ret 0.
            LogUtil.e(TAG + "getProductInfo err", "catch crash err", err);
            callback.onFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
        }
    }

    /**
     * 获取商品信息
     *
     * @param productIds 商品id列表
     * @param callback   加载完回调
     */
    public void getProductInfo(final List<String> productIds, final QualetorSdkCallback callback) {
        // In-app only variant with the same query and JSON layout as the three-argument version.
        // Prices are not cached for getProductInfo's readers, and an empty result shows no toast.
        if (!isInit) {
            LogUtil.e(TAG + "init fail", new Exception(TAG + "getProductInfo init fail,msg:" + initMsg));
            callback.onFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_no_init")));
            return;
        }
        try {
            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : productIds) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            //查询商品详情成功回调
                                JSONObject jsonObject = new JSONObject();
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && productDetailsList.size() > 0) {
                                    JSONArray jsonArray = new JSONArray();
                                    try {
                                        //循环集合组合 json
                                        for (int i = 0; i < productDetailsList.size(); i++) {
                                            JSONObject jsonObj = new JSONObject();
                                            ProductDetails productDetails = productDetailsList.get(i);
                                            // Amount, formatted price and currency come from the
                                            // one-time offer, with the same micro-unit rounding as
                                            // the other getProductInfo.
                                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                            double priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros()/1000000.00;
                                            BigDecimal bigDecimal = new BigDecimal(priceAmountMicros);
                                            double priceAmountMicrosDouble = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                            String price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                            String currency = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                                            String productId = productDetails.getProductId();
                                            String productName = productDetails.getName();
                                            LogUtil.d(TAG + "getProductInfo - ,price:" + price + ",pId:" + productId + ",currency:" + currency + ",priceAmountMicrosDouble:" + priceAmountMicrosDouble + "productName:" + productName);

                                            //给json对象添加商品id 价格 和 货币单位
                                            jsonObj.put("productId", productId);
                                            jsonObj.put("money", price);
                                            jsonObj.put("currency", currency);
                                            jsonObj.put("num", priceAmountMicrosDouble + "");
                                            jsonObj.put("productName", productName);
                                            //把jsonobject 存入jsonarray集合
                                            jsonArray.put(jsonObj);
                                        }
                                        jsonObject.put("ret", 1);
                                        jsonObject.put("msg", "success");
                                        jsonObject.put("data", jsonArray);
                                    } catch (Throwable error) {
                                    }
                                    //子线程 回调到上主线程 进行 回调生成商品id 价格 和 货币单位 给接入层
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.onFinished(1, jsonObject);
                                            }
                                        }
                                    });
                                } else {
                                    // Failure covers a non-OK code, a null list and an empty list
                                    // alike, all reported with ret 0 and msg fail.
                                    LogUtil.e(TAG + "querySkuDetailsAsync err", new Exception("responseCode:" + billingResult.getResponseCode()));
                                    //异常
                                    try {
                                        jsonObject.put("ret", 0);
                                        jsonObject.put("msg", "fail");
                                    } catch (Throwable error) {
                                    }
                                    if (callback != null) {
                                        callback.onFinished(0, jsonObject);
                                    }
                                }
                        }
                    });
        } catch (Throwable err) {
            LogUtil.e(TAG + "getProductInfo err", "catch crash err", err);
            callback.onFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
        }
    }
    /**
     * 查询货币类型和货币符号
     *
     * @param flowSdkCallback 结果回调
     */
    @Deprecated
    public void getCurrencyCode(final QualetorSdkCallback flowSdkCallback) {
        // Returns the store currency code and symbol using the older SkuDetails query. The
        // APP_PARAM_1 channel value is read before its first ^ as currency,symbol,sku. That gives
        // the sku to price and a fallback pair; an empty value, or one starting with ^, returns
        // USD and US$ at once.
        if (!isInit) {
            LogUtil.d(TAG + "查询未消耗商品失败, Pay No Init");
            flowSdkCallback.onFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_google_buy_fail_no_init")));
            return;
        }
        try {
            //默认货币类型和货币符号
            String lowCurrency = "USD";
            String lowCode = "US$";
            //meta书写结构 货币类型,货币符号,商品id^
            String metaData = MyCommon.getChannelXml(QualetorApplication.getApp(), "APP_PARAM_1");
            int sIndex = metaData.indexOf("^");
            List<String> skuList = new ArrayList<>();
            if (metaData.isEmpty() || metaData.indexOf("^") == 0) {
                JSONObject jsonObject = new JSONObject();
                if (flowSdkCallback != null) {
                    jsonObject.put("ret", 1);
                    jsonObject.put("msg", "");
                    jsonObject.put("currency", lowCurrency);
                    jsonObject.put("code", lowCode);
                    flowSdkCallback.onFinished(1, jsonObject);
                }
            } else {
                String[] subMetaData = metaData.split("\\^");
                if (!subMetaData[0].isEmpty()) {
                    //拿到meta解析数据
                    String[] subData = subMetaData[0].split(",");
                    // The meta fields are currency (0), symbol (1) and sku (2). For example,
                    // "EUR,E,item1^" gives currency EUR, symbol E and sku item1.
                    String defCode = subData[1];
                    String defCurrency = subData[0];
                    String sku = subData[2];
                    //添加用于查询货币符号的商品id
                    skuList.add(sku);
                    // Only the single sku from the meta value is queried, as an in-app product.
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setType(BillingClient.SkuType.INAPP);
                    params.setSkusList(skuList);
                    final JSONObject jsonObject = new JSONObject();
                    mBillingClient.querySkuDetailsAsync(
                            params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                                        // The symbol is the first run of non-digit characters in
                                        // the formatted price, trimmed, so "US$4.99" gives "US$".
                                        // The currency code comes from the store, not from the
                                        // meta value.
                                        String pattern = "[^0-9]+";
                                        Pattern p = Pattern.compile(pattern);
                                        Matcher m = p.matcher(skuDetailsList.get(0).getPrice());
                                        m.find();
                                        String code = m.group().trim();
                                        String currencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                                        if (flowSdkCallback != null) {
                                            try {
                                                jsonObject.put("ret", 1);
                                                jsonObject.put("msg", "");
                                                jsonObject.put("currency", currencyCode);
                                                jsonObject.put("code", code);
                                                flowSdkCallback.onFinished(1, jsonObject);
                                            } catch (Throwable error) {
                                            }
                                        }
                                    } else {
                                        // When the query fails or returns nothing, the meta
                                        // value's own currency and symbol are returned, still with
                                        // ret 1.
                                        LogUtil.d(TAG + "queryPaymentRegion responseCode:"
                                                + billingResult.getResponseCode());
                                        if (flowSdkCallback != null) {
                                            try {
                                                jsonObject.put("ret", 1);
                                                jsonObject.put("msg", "");
                                                jsonObject.put("currency", defCurrency);
                                                jsonObject.put("code", defCode);
                                                flowSdkCallback.onFinished(1, jsonObject);
                                            } catch (Throwable error) {
                                            }

                                        }
                                    }

                                }
                            });
                }
            }
        } catch (Throwable err) {
        }
    }
    /**
     * Stores the callback statically. It is shared by buy, onPurchasesUpdated and the recovery
     * paths that send results to getPayCallback.
     */
    public void setPayCallback(QualetorLoginCallback callback) {
        loginCallback = callback;
    }
    public QualetorLoginCallback getPayCallback() {
        return loginCallback;
    }
}
