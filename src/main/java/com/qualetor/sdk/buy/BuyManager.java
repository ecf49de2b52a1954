/*
 * Runs in-app purchases and product price lookups against the store layer in GooglePlayModel. buy
 * checks the product id against productTypeMap, reads price details from the store, copies them
 * into the order JSON and calls request. request posts the order, decodes the server reply, checks
 * that the echoed timestamp matches, and only then starts the store purchase. chargeProducts
 * splits ids into in-app and subscription groups, queries both, and joins the two async replies
 * through the checkState bit mask. getProductType fills productTypeMap from the server, or from a
 * copy cached in shared preferences, and it must succeed before buy or chargeProducts will accept
 * any id.
 */
package com.qualetor.sdk.buy;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.buy.paymodel.GooglePlayModel;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;
import com.qualetor.sdk.ui.UIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyManager {
	private static final String TAG = "[BuyManager]";
	/**
	 * Eager singleton, so every caller shares the same checkState and reads the same static map.
	 */
	private static final BuyManager instance = new BuyManager();


    /**
     * Maps a product id to its type string. "3" marks a subscription and any other value marks an
     * in-app item. Entries are only ever added or overwritten here, never removed.
     */
    public static Map<String , String> productTypeMap = new HashMap<>();
    /**
     * Bit 1 means the in-app query has finished and bit 2 means the subscription query has
     * finished. The value 3 means both are done and the joined result may be sent.
     */
    private int checkState = 0;


	public static BuyManager getInstance() {
		return instance;
	}
	/**
	 * Every failure path reports ret 0 through the pay callback taken from GooglePlayModel, or
	 * only closes the loading dialog when no callback is set. The caller's jsonObject is changed
	 * in place: price fields are added to it before it is sent as the order.
	 */
	public void buy(final Activity activity, final JSONObject jsonObject) {
        LogUtil.d(TAG + "buyManager start");

        QualetorLoginCallback callback = GooglePlayModel.getInstance().getPayCallback();

        if (activity == null) {
            LogUtil.d(TAG + "activity is null,buy fail");
            if (callback != null) {
                callback.onChargeFinished(0, MyCommon.jsonMsg(UIManager.getText("flow_os_buy_fail")));
            } else {
                MyCommon.closeLoadingDialog();
            }
            return;
        }

        // optString returns an empty string for a missing key, so the next check covers both an
        // absent and a blank productId.
        final String productId = jsonObject.optString("productId");

        if (productId.isEmpty()) {
            Toast.makeText(activity, "Payment err, retry again later", Toast.LENGTH_SHORT).show();
            if(callback != null){
                callback.onChargeFinished(0,MyCommon.jsonMsg(UIManager.getText("flow_os_buy_fail")));
            }
            MyCommon.closeLoadingDialog();
            LogUtil.e(TAG+"-buy 传进来的pid为空",new Exception("-buy 传进来的pid为空, did:" + DeviceInfoModel.getInstance().getDeviceID(activity)));
            return;
        }

        // This also rejects every id while productTypeMap has not been loaded yet.
        if (!productTypeMap.containsKey(productId)) {
            Toast.makeText(activity, "Payment err, retry again later", Toast.LENGTH_SHORT).show();
            if(callback != null){
                callback.onChargeFinished(0,MyCommon.jsonMsg(UIManager.getText("flow_os_buy_fail")));
            }
            MyCommon.closeLoadingDialog();
            LogUtil.e(TAG+"-buy 传进来的pid不在产品列表内",new Exception("-buy 传进来的pid不在产品列表内, 传进来的pid:" + productId));
            return;
        }

        List<String> skus = new ArrayList<>();
        skus.add(productId);
        // The store query type comes from the map. For example, with {"gem":"1","vip":"3"}, buying
        // "vip" queries "subs" and buying "gem" queries "inapp".
        String skuType = "inapp";
        String types = productTypeMap.get(productId);
        if (types.equals("3")) {
            skuType  = "subs";
        }

        LogUtil.d(TAG + "getProductInfo start");
        GooglePlayModel.getInstance().getProductInfo(skus, skuType, new QualetorSdkCallback() {
            @Override
            public void onFinished(int ret, final JSONObject msg) {
                // Only ret 1 counts as success. Any other ret goes to the else branch, which
                // closes the dialog even when a callback exists.
                if (ret == 1) {
                    try {
                        JSONArray datas = msg.optJSONArray("data");
                        if (datas == null) {
                            if (callback != null) {
                                callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                            } else {
                                MyCommon.closeLoadingDialog();
                            }
                            return;
                        }

                        // Only the first element of data is read. These puts overwrite any money,
                        // currency, num or productName the caller set, and request reads money and
                        // currency back from these keys.
                        jsonObject.put("money",datas.getJSONObject(0).optString("money"));
                        jsonObject.put("currency",datas.getJSONObject(0).optString("currency"));
                        jsonObject.put("num",datas.getJSONObject(0).optString("num"));
                        jsonObject.put("productName",datas.getJSONObject(0).optString("productName"));

                        String url = SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/api/request";

                        request(activity,url,jsonObject,callback);

                    } catch (Throwable e) {
                        LogUtil.e("buy getProductInfo err", e);
                        if (callback != null) {
                            callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onChargeFinished(0, MyCommon.failCallback(UIManager.getText("flow_os_buy_fail")));
                    }
                    MyCommon.closeLoadingDialog();
                }
            }
        });
    }

    /**
     * Posts the order, then checks the decoded reply before starting the store purchase. Every
     * rejection reports ret 0 through callback, or only closes the loading dialog when no callback
     * is set.
     */
    private void request(final Activity activity,String url, final JSONObject jsonObject,QualetorLoginCallback callback) {
        // These values are read before the async call, so the order reply handler works with the
        // same price and id that were sent.
        final String consume_ext = jsonObject.optString("consume_ext");
        final String money = jsonObject.optString("money");
        final String currency = jsonObject.optString("currency");
        final String pid = jsonObject.optString("productId");


        LogUtil.d(TAG + "request order start");

        // The server is expected to echo this timestamp inside the encoded reply. The check
        // further down rejects the order if the two differ.
        final long time = TimeUtil.unixTime();


        SdkApi.getInstance().requestGoogleOrder(activity, url, time, jsonObject, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int statusCode, Call call, Response response, Object object) {
                try {
                    JSONObject result = new JSONObject();
                    // A null body is treated as a failed order, with its own message so it can be
                    // told apart from a ret failure.
                    if (object == null){
                        result.put("ret", 0);
                        result.put("msg","request data is null");
                        if (callback != null) {
                            callback.onChargeFinished(0,result);
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                        return;
                    }

                    JSONObject responseObject = new JSONObject(String.valueOf(object));

                    int ret = responseObject.optInt("ret");
                    String msg = responseObject.optString("msg");
                    // Any ret other than 1 is a server rejection. The server message is logged,
                    // but the callback receives the generic localised failure text.
                    if(ret != 1) {
                        LogUtil.e(TAG + "下单返回失败", new Exception(msg));
                        result.put("ret", 0);
                        result.put("msg",UIManager.getText("flow_os_buy_fail"));
                        Toast.makeText(activity, UIManager.getText("flow_os_buy_fail"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onChargeFinished(0,result);
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                        return;
                    }
                    JSONObject content = responseObject.optJSONObject("content");
                    if(content == null){
                        result.put("ret", 0);
                        result.put("msg","request content is null");
                        Toast.makeText(activity, UIManager.getText("flow_os_buy_fail"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onChargeFinished(0,result);
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                        return;
                    }
                    // This first value is replaced by the decoded order number below, so the plain
                    // content field is not used for the purchase.
                    String order_sn = content.optString("order_sn");
                    content.optString("store_pid");

                    String data = content.optString("data");
                    // After decoding, only the text between the first and second "_^" is kept. For
                    // example, a decoded "abc_^SN9,42,1000" yields "SN9,42,1000". With no
                    // separator, index 1 throws, and the outer catch reports failure.
                    data = EncryptUtils.getEncryptUtils().decode(data);
                    data = data.split("_\\^")[1];
                    String[] temps = data.split(",");
                    // At least three comma-separated fields are required: order number, uid and
                    // time. Any extra fields are ignored.
                    if (temps.length < 3){
                        result.put("ret", 0);
                        result.put("msg","request data is err, size is:" + temps.length);
                        LogUtil.e("request data is err",new Throwable("size is " + temps.length));
                        Toast.makeText(activity, UIManager.getText("flow_os_buy_fail"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onChargeFinished(0,result);
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                        return;
                    }
                    order_sn = temps[0];
                    String uid = temps[1];
                    String resTime = temps[2];

                    // The comparison is on strings, so it must match exactly. A request time of
                    // 1000 passes with "1000" but fails with "01000" or " 1000".
                    if (!(time + "").equals(resTime)){
                        result.put("ret", 0);
                        result.put("msg","request time is err");
                        LogUtil.e("request time is err",new Throwable("request is " + time + ",decode time is " + resTime));
                        Toast.makeText(activity, UIManager.getText("flow_os_buy_fail"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onChargeFinished(0,result);
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                        return;
                    }


                    SpUtil.getInstance().getSpData(activity, "login_uid", "login_uid");

                    // The decoded order number and uid are handed to the store purchase together
                    // with pid, money, currency and consume_ext. On this success path request
                    // itself never calls callback, so the purchase outcome has to come through
                    // GooglePlayModel.
                    GooglePlayModel.getInstance().buy(activity,order_sn,pid,"",money,currency,pid,"" +uid,consume_ext);

                } catch (Throwable e) {
                    LogUtil.e(TAG + "requestOrder err", e);
                    try {
                        JSONObject result = new JSONObject();
                        result.put("ret", 0);
                        result.put("msg", UIManager.getText("flow_os_buy_fail"));
                        Toast.makeText(activity, UIManager.getText("flow_os_buy_fail"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onChargeFinished(0,result);
                        } else {
                            MyCommon.closeLoadingDialog();
                        }
                    } catch (Throwable e2){}
                }

            }

            @Override
            public void onFailure(int statusCode, Call call, String msg) {
                // A transport failure is logged with its status code and reported the same way as
                // a server rejection.
                LogUtil.e("下单接口请求失败", new Throwable("msg:" + msg + ",code:" + statusCode));
                try {
                    JSONObject result = new JSONObject();
                    result.put("ret", 0);
                    result.put("msg", UIManager.getText("flow_os_buy_fail"));
                    Toast.makeText(activity, UIManager.getText("flow_os_buy_fail"), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onChargeFinished(0, result);
                    } else {
                        MyCommon.closeLoadingDialog();
                    }
                } catch (Throwable e2){}
            }
        });
    }

    //获取商品价格
    public void chargeProducts(List<String> productIds, final QualetorSdkCallback callback) {
        // The mask is reset on each call. Overlapping calls share this one field, so their
        // completion bits mix.
        checkState = 0;
        // With an empty map the lookup is started and the method returns without ever calling
        // callback. The caller has to call again once the types have loaded.
        if (productTypeMap.size() <= 0) {
            getProductType();
            return;
        }
        final ArrayList<String> inApps = new ArrayList<>();
        final ArrayList<String> subs = new ArrayList<>();
        Iterator<String> iterator = productIds.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            // Ids missing from the map are dropped silently, so they never appear in the result.
            if (productTypeMap.containsKey(id)) {
                String types = productTypeMap.get(id);
                if (types.equals("3")) {
                    subs.add(id);
                } else {
                    inApps.add(id);
                }
            }
        }
        final JSONArray jsonArray = new JSONArray();
        // With no in-app ids, bit 1 is set at once. For example, if only subscription ids are
        // passed, the result is sent when the subs reply sets bit 2 and the mask reaches 3.
        if (inApps.size() <= 0) {
            checkState |= 1;
            if (checkState == 3) {
                callBackChargeProducts(jsonArray, callback);
            }
        } else {
            GooglePlayModel.getInstance().getProductInfo(inApps, "inapp", new QualetorSdkCallback() {
                @Override
                public void onFinished(int i, JSONObject jsonObject) {
                    // A failed query still marks its half as done, so the other half can finish.
                    // The result then simply has no items from this group.
                    if (jsonObject.optInt("ret") == 0) {
                        checkState |= 1;
                        if (checkState == 3) {
                            callBackChargeProducts(jsonArray, callback);
                        }
                        return;
                    }
                    JSONArray datas = jsonObject.optJSONArray("data");
                    if (datas == null || datas.length() <= 0) {
                        checkState |= 1;
                        if (checkState == 3) {
                            callBackChargeProducts(jsonArray, callback);
                        }
                        return;
                    }
                    try {
                        // Items from both groups go into the same final array in the order their
                        // replies arrive, so the output order is not fixed.
                        for (int j = 0; j < datas.length(); j++) {
                            JSONObject tempJson = datas.getJSONObject(j);
                            if (tempJson != null) {
                                jsonArray.put(tempJson);
                            }
                        }
                        checkState |= 1;
                        if (checkState == 3) {
                            callBackChargeProducts(jsonArray, callback);
                        }
                    } catch (Throwable t){}
                }
            });
        }
        // The subscription group mirrors the in-app group, but uses bit 2. Whichever reply arrives
        // second brings the mask to 3 and sends the result.
        if (subs.size() <= 0) {
            checkState |= 2;
            if (checkState == 3) {
                callBackChargeProducts(jsonArray, callback);
            }
        } else {
            GooglePlayModel.getInstance().getProductInfo(subs, "subs", new QualetorSdkCallback() {
                @Override
                public void onFinished(int i, JSONObject jsonObject) {
                    // As with the in-app group, a ret 0 reply counts as finished with no items
                    // added.
                    if (jsonObject.optInt("ret") == 0) {
                        checkState |= 2;
                        if (checkState == 3) {
                            callBackChargeProducts(jsonArray, callback);
                        }
                        return;
                    }
                    JSONArray datas = jsonObject.optJSONArray("data");
                    if (datas == null || datas.length() <= 0) {
                        checkState |= 2;
                        if (checkState == 3) {
                            callBackChargeProducts(jsonArray, callback);
                        }
                        return;
                    }
                    try {
                        for (int j = 0; j < datas.length(); j++) {
                            JSONObject tempJson = datas.getJSONObject(j);
                            if (tempJson != null) {
                                jsonArray.put(tempJson);
                            }
                        }
                        checkState |= 2;
                        if (checkState == 3) {
                            callBackChargeProducts(jsonArray, callback);
                        }
                    } catch (Throwable t){}
                }
            });
        }
    }

    /**
     * The reply always carries ret 1 and "finish", even when the array is empty because every
     * query failed or no id matched.
     */
    private void callBackChargeProducts(JSONArray jsonArray, QualetorSdkCallback callback) {
        try {
            JSONObject cb = new JSONObject();
            cb.put("ret", 1);
            cb.put("msg", "finish");
            cb.put("data", jsonArray);
            if (callback != null) {
                callback.onFinished(1, cb);
            }
        } catch (Throwable t) {}
    }

    /**
     * Both queries use the same callback, so it may be called once for each query: once with the
     * default type and once with "subs".
     */
    public void shopRecovery(final QualetorLoginCallback callback){
            GooglePlayModel.getInstance().queryPurchases(callback,true);
            GooglePlayModel.getInstance().queryPurchases(callback,true,"subs");
    }


    /**
     * The consume_ext value is passed through unchanged to the store layer.
     */
    public void chargeFinish(String consumeExt){
        GooglePlayModel.getInstance().setChargeFinish(consumeExt);
    }

    @Deprecated
    public void getChargeCurrency(QualetorSdkCallback callback){
        GooglePlayModel.getInstance().getCurrencyCode(callback);

    }

    /**
     * Payment is allowed when the first "^"-separated segment of APP_PARAM_1 is non-empty. For
     * example, "key^x" gives true, "^x" gives false, and "^" splits to an empty array and gives
     * false. Any exception also leaves false.
     */
    public boolean canPay(Activity activity) {
        boolean result = false;
        try {
            String channelXml = MyCommon.getChannelXml(activity, "APP_PARAM_1");
            String[] xmlStrArr = channelXml.split("\\^");
            if (xmlStrArr.length == 0) {
                result = false;
            } else if (!TextUtils.isEmpty(xmlStrArr[0])) {
                result = true;
            }
        } catch (Throwable t) {
        }
        return result;
    }

    //订单商品交易类型
    public void getProductType() {

        // A successful reply fills the map and caches the raw content array. A null body, ret 0 or
        // a missing content array first loads the cached copy, then throws, so the catch logs it.
        SdkApi.getInstance().getProductsType(new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int i, Call call, Response response, Object data) {
                try {
                    if (data == null) {
                        setProductTypeMap();
                        throw new Exception("getProductType 返回data为null");
                    }
                    JSONObject object = new JSONObject(String.valueOf(data));
                    if (object.optInt("ret") == 0) {
                        setProductTypeMap();
                        throw new Exception("getProductType ret为0");
                    }
                    JSONArray contentAry = object.optJSONArray("content");
                    if (contentAry == null) {
                        setProductTypeMap();
                        throw new Exception("getProductType ret为1但contentAry为null");
                    }
                    for (int i2 = 0; i2 < contentAry.length(); i2++) {
                        JSONObject temp = contentAry.optJSONObject(i2);
                        if (temp == null) {
                            continue;
                        }
                        // Entries are added without clearing the map first. If an id repeats, the
                        // later entry's type wins.
                        productTypeMap.put(temp.optString("id"), temp.optString("type"));
                    }
                    // The cache is written only after a full parse, so setProductTypeMap later
                    // reads the last good list.
                    SpUtil.getInstance().saveSp(QualetorApplication.getApp(), "getProductType", "getProductType", contentAry.toString());
                } catch (Throwable t) {
                    LogUtil.e("-getProductType-onSucess-", "ParseJson err", t);
                    return;
                }
            }

            @Override
            public void onFailure(int i, Call call, String msg) {
                LogUtil.e(TAG + "-getProductType-onFailure-", "request getProductsType Fail", new Throwable(msg));
                // A network failure also falls back to the cached list, so buying can still work
                // offline after one earlier success.
                setProductTypeMap();
            }
        });


    }

    /**
     * Loads the product types from the cached JSON array into the map. An empty cache leaves the
     * map unchanged, and a parse error is logged with any entries already added kept.
     */
    private void setProductTypeMap() {

        String typeSp = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "getProductType", "getProductType");
        if (!TextUtils.isEmpty(typeSp)) {
            try {
                JSONArray contentAry = new JSONArray(typeSp);
                for (int i2 = 0; i2 < contentAry.length(); i2++) {
                    JSONObject temp = contentAry.optJSONObject(i2);
                    if (temp == null) {
                        continue;
                    }
                    productTypeMap.put(temp.optString("id"), temp.optString("type"));
                }
            } catch (Throwable t) {
                LogUtil.printErrMsg(TAG + "-setProductTypeMap", t);
            }

        }
    }

}
