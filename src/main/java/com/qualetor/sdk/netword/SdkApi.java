/*
 * Builds and sends the SDK's HTTP requests through OkHttpClientInstance, one method per server
 * call, from one shared instance. The four event methods wrap device info, app id and event data
 * in a JSON object and pass its string form to adEventGetRequest. The account, order, invite,
 * leaderboard and time methods fill a HashMap with app id, time, device id and usually app version
 * and the stored login token, sign it with the app key through MyCommon.getSign, store the result
 * under "sign", and post it with an Accept-Language header. Each call's timeout and retry count
 * travel in an OkHttpInfo built here, and results come back through the caller's
 * OkHttpInterface.CallBack.
 */
package com.qualetor.sdk.netword;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.buy.paymodel.GooglePlayModel;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.entity.FlowProductInfo;
import com.qualetor.sdk.entity.OkHttpInfo;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.push.FlowFirebaseMessageUtil;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * sdk接口
 */
public class SdkApi {

    /**
     * Created eagerly at class load. The class keeps no mutable fields, so this one instance is
     * shared by every caller.
     */
    private static final SdkApi instance = new SdkApi();
    /**
     * Prefix for this class's log lines, used by the storage retry log and the bind failure log.
     */
    private static final String TAG = "[SdkApi]";

    /**
     * Returns the instance created at class load, so it never returns null.
     */
    public static SdkApi getInstance() {
        return instance;
    }

    /**
     * Default transport settings: time 15 and retry count 5, with no header data. putStorageData
     * and the four event methods use these.
     */
    public OkHttpInfo getOkHttpInfo() {
        OkHttpInfo okHttpInfo = new OkHttpInfo();
        okHttpInfo.setTime(15);
        okHttpInfo.setRetryNum(5);
        return okHttpInfo;
    }

    /**
     * A null header map leaves the OkHttpInfo header data unset. Callers here pass (10,3) for
     * order creation, (5,3) for purchase verification, (15,3) for login and user info, (5,5) for
     * order completion and the device check, and (5,2) for the rest.
     */
    public OkHttpInfo getOkHttpInfo(int timeout, int retryNum, HashMap<String, Object> header) {
        OkHttpInfo okHttpInfo = new OkHttpInfo();
        okHttpInfo.setTime(timeout);
        okHttpInfo.setRetryNum(retryNum);
        if (header != null) {
            okHttpInfo.setHeaderData(header);
        }
        return okHttpInfo;
    }

    //流水开始事件
    public void flowStart(int f, OkHttpInterface.CallBack callBack) {
        // The payload holds "di", parsed from the device-info string, plus "appid" and the
        // caller's value "f". If the device-info string is not valid JSON, the constructor throws,
        // the catch ends the call, and no request is made.
        try {
            JSONObject json = new JSONObject();
            JSONObject di = new JSONObject(DeviceInfo.getFlowDeviceInfo());
            json.put("di", di);
            json.put("appid", MyCommon.getAppID(QualetorApplication.getApp()));
            json.put("f", f);
            OkHttpClientInstance.getInstance().adEventGetRequest(SdkUrlApi.URL.START_EVENT, json.toString(), getOkHttpInfo(), callBack);
        } catch (Throwable e) {
        }
    }

    //广告事件
    public void flowAdEvent(String union, String code, String event, HashMap<String, String> data, OkHttpInterface.CallBack callBack) {
        // Uses the same envelope as flowStart and adds union, code and event, the data map nested
        // as a JSON object, and the current uid from FlowLoginManager. The object is sent as one
        // string, and no signature is computed for it.
        try {
            JSONObject json = new JSONObject();
            JSONObject di = new JSONObject(DeviceInfo.getFlowDeviceInfo());
            json.put("di", di);
            json.put("appid", MyCommon.getAppID(QualetorApplication.getApp()));
            json.put("union", union);
            json.put("code", code);
            json.put("event", event);
            JSONObject dataJson = new JSONObject(data);
            json.put("data", dataJson);
            json.put("uid", FlowLoginManager.getInstance().getUid());
            OkHttpClientInstance.getInstance().adEventGetRequest(SdkUrlApi.URL.AD_EVENT, json.toString(), getOkHttpInfo(), callBack);
        } catch (Throwable e) {
        }
    }

    //SDK事件统计
    public void flowSdkEvent(String event, HashMap<String, String> data, OkHttpInterface.CallBack callBack) {
        // Builds the same di/appid/event/data/uid object as flowAppEvent. The only difference is
        // the endpoint: this method posts to IMP_EVENT, and flowAppEvent posts to DEF_EVENT.
        try {
            JSONObject json = new JSONObject();
            JSONObject di = new JSONObject(DeviceInfo.getFlowDeviceInfo());
            json.put("di", di);
            json.put("appid", MyCommon.getAppID(QualetorApplication.getApp()));
            json.put("event", event);
            JSONObject dataJson = new JSONObject(data);
            json.put("data", dataJson);
            json.put("uid", FlowLoginManager.getInstance().getUid());
            OkHttpClientInstance.getInstance().adEventGetRequest(SdkUrlApi.URL.IMP_EVENT, json.toString(), getOkHttpInfo(), callBack);
        } catch (Throwable e) {
        }
    }

    //自定义事件统计
    public void flowAppEvent(String event, HashMap<String, String> data, OkHttpInterface.CallBack callBack) {
        // Keep this in step with flowSdkEvent if the payload shape changes, since the two differ
        // only in their URL.
        try {
            JSONObject json = new JSONObject();
            JSONObject di = new JSONObject(DeviceInfo.getFlowDeviceInfo());
            json.put("di", di);
            json.put("appid", MyCommon.getAppID(QualetorApplication.getApp()));
            json.put("event", event);
            JSONObject dataJson = new JSONObject(data);
            json.put("data", dataJson);
            json.put("uid", FlowLoginManager.getInstance().getUid());
            OkHttpClientInstance.getInstance().adEventGetRequest(SdkUrlApi.URL.DEF_EVENT, json.toString(), getOkHttpInfo(), callBack);
        } catch (Throwable e) {
        }
    }

    //请求google订单
    public void requestGoogleOrder(Context mContext, String url, long times, JSONObject data, OkHttpInterface.CallBack callBack) {
        // Product fields are read with optString, so a missing key becomes an empty string and
        // nothing is thrown. A null data object throws, and the catch ends the call before any
        // request is made.
        try {
            String productName = data.optString("productName");
            String productId = data.optString("productId");
            String currency = data.optString("currency");
            String ext = data.optString("consume_ext");
            String money = data.optString("money");
            String num = data.optString("num");

            // Every key put into mdata before getSign becomes part of the signed input. A field
            // added after the sign line is sent but not covered by the signature, so new fields
            // must go above it.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(mContext));
            mdata.put("time", times);
            mdata.put("os", new JSONObject(DeviceInfo.getOs()));
            mdata.put("did", DeviceInfoModel.getInstance().getDeviceID(mContext));
            // The app version and the login token are read with SpUtil.getSpData, passing the
            // field's own name ("appv" or "login_token") as both arguments. The same pattern
            // repeats in every signed method.
            mdata.put("appv", SpUtil.getInstance().getSpData(mContext, "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(mContext, "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("money", num);
            mdata.put("currency", currency);
            mdata.put("product_name", productName);
            mdata.put("product_id", productId);
            // The "package" value is the encoded form of "," followed by the device id: for device
            // id "d1", the encoder gets ",d1". getUserInfo, tokenLogin, getStorageUrl, getInvites
            // and getTime build it the same way.
            String plainText = "," + DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("package", encoded);
            mdata.put("pay_type", "100");
            mdata.put("ext", ext);
            // The signature covers every field above and is computed with the app key. It is
            // stored afterwards, so "sign" is not part of its own input.
            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(mContext));
            mdata.put("sign", sign);

            HashMap<String, Object> header = new HashMap<>();
            // Accept-Language comes from DeviceInfo.getLanguage(null). Every signed request in
            // this class sends it as its only header.
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // Posts to the caller-supplied url with time 10 and 3 retries.
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(10, 3, header), callBack);
        } catch (Throwable e) {
        }
    }

    //响应google订单 订单支付成功验证服务器
    public void responseGoogleOrder(String orderSn, String purchaseInfo, String packageName, String productId, String purchaseToken, long time, String url, OkHttpInterface.CallBack callBack) {
        try {
            // Uses the caller's time argument instead of TimeUtil.unixTime(), so the signed time
            // is whatever the caller passed.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", time);
            mdata.put("os", new JSONObject(DeviceInfo.getOs()));
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("purchase_token", purchaseToken);
            mdata.put("product_id", productId);
            // An order number that starts with a comma is left out of the map, so it is neither
            // sent nor signed. A null orderSn throws here, and the catch drops the request.
            if (!orderSn.startsWith(",")) {
                mdata.put("order_sn", orderSn);
            }
            mdata.put("package_name", packageName);
            // The encoded "data" joins token, purchase info and device id with commas: token "t",
            // purchase info "p" and device "d" give "t,p,d" before encoding.
            String base = token + "," + purchaseInfo + "," + device_id;
            String encoded = EncryptUtils.getEncryptUtils().encode(base);
            mdata.put("data", encoded);

            // Amount and currency come from GooglePlayModel's product record for productId, not
            // from the caller. If that lookup returns null, getCurrency throws and no request is
            // sent.
            FlowProductInfo product = GooglePlayModel.getInstance().getProductObj(productId);
            String currency = product.getCurrency();
            String money = product.getNum();
            mdata.put("money", money);
            mdata.put("currency", currency);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);

            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // Verification uses time 5 and 3 retries.
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 3, header), callBack);
        } catch (Throwable e) {
        }
    }

    //完成订单
    public void finishOrder(String orderSn, OkHttpInterface.CallBack callBack) {
        // Unlike the order creation and verification calls, this one takes its timestamp from
        // TimeUtil.unixTime() at call time.
        try {
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            mdata.put("os", new JSONObject(DeviceInfo.getOs()));
            mdata.put("did", DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp()));
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("order_sn", orderSn);
            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            // The host depends on the order number: getRegionByOrderId derives a region from
            // orderSn, and addRegionToUrl applies it to the modNotify URL built on SDK_DOMAIN.
            String url = SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/api/modNotify";
            String region = MyCommon.getRegionByOrderId(orderSn);
            String newApiUrl = MyCommon.addRegionToUrl(region, url);

            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));

            // Order completion uses time 5 and 5 retries.
            OkHttpClientInstance.getInstance().post(newApiUrl, mdata, getOkHttpInfo(5, 5, header), callBack);
        } catch (Throwable e) {
        }
    }

    //检查白名单
    public void checkWhiteDevice(OkHttpInterface.CallBack callBack) {
        // Sends no os or token field, only app id, time, app version and the encoded device data.
        try {
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            //实现加密字段
            String plainText = "," + DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            // The advertising id is appended after the device id, so device "d1" and advertising
            // id "g1" give ",d1,g1" as the text to encode.
            String gaid = DeviceInfo.getInstance().getAdvertisingId();
            plainText = plainText + "," + gaid;
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("data", encoded);
            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);

            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));

            // Posts to the fixed WHITE_DEVICES URL, with no region applied, using time 5 and 5
            // retries.
            OkHttpClientInstance.getInstance().post(SdkUrlApi.URL.WHITE_DEVICES, mdata, getOkHttpInfo(5, 5, header), callBack);
        } catch (Throwable e) {
        }
    }

    /**
     * There is no try/catch here, so any exception from put reaches the caller. Uses the default
     * settings of time 15 and 5 retries.
     */
    public void putStorageData(byte[] data, String url, OkHttpInterface.CallBack callBack) {
        OkHttpInfo okHttpInfo = getOkHttpInfo();
        OkHttpClientInstance.getInstance().put(url, data, okHttpInfo, callBack);
    }

    /**
     * Uses a bare OkHttpInfo with neither time nor retry count set, so OkHttpInfo's own defaults
     * apply. Like putStorageData, it does not catch exceptions.
     */
    public void getStorageData(String url, OkHttpInterface.CallBack callBack) {
        OkHttpInfo okHttpInfo = new OkHttpInfo();
        OkHttpClientInstance.getInstance().getBytes(url, okHttpInfo, callBack);
    }

    public void getUserInfo(Activity mAct, String token, String type, String projectId, long time, OkHttpInterface.CallBack callBack) {
        // The token parameter is sent as "id_token", while "token" holds the stored login token,
        // read through mAct rather than the application context. The project id comes from the
        // caller.
        try {
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", time);
            mdata.put("os", new JSONObject(DeviceInfo.getOs()));
            mdata.put("did", DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp()));
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String plainText = "," + DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("package", encoded);
            mdata.put("id_token", token);
            String myToken = SpUtil.getInstance().getSpData(mAct, "login_token", "login_token");
            mdata.put("token", myToken);
            mdata.put("type", type);
            mdata.put("project_id", projectId);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);

            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // An empty region leaves the host as the bare API url. Otherwise the region plus "-"
            // is put in front: region "xx" gives HTTP + "xx-" + getApiUrl() + "/sdk/user/info".
            String region = IntenetUtil.getApiRegion();
            if (!TextUtils.isEmpty(region)) {
                region = region + "-";
            }
            String url = SdkUrlApi.HTTP + region + IntenetUtil.getApiUrl() + "/sdk/user/info";
            // Posts with time 15 and 3 retries.
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(15, 3, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void tokenLogin(Activity mAct, String token, String type, long time, OkHttpInterface.CallBack callBack) {
        // Unlike getUserInfo, the caller's token is sent as "token" itself, and the project id
        // comes from FlowFirebaseAnalytics instead of a parameter.
        try {
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", time);
            mdata.put("os", new JSONObject(DeviceInfo.getOs()));
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String plainText = "," + DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("package", encoded);
            String project_id = FlowFirebaseAnalytics.getInstance().getProjectId();
            mdata.put("project_id", project_id);
            mdata.put("token", token);
            mdata.put("type", type);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);

            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // Same region-prefix rule as getUserInfo, with the path "/sdk/user/token".
            String region = IntenetUtil.getApiRegion();
            if (!TextUtils.isEmpty(region)) {
                region = region + "-";
            }
            String url = SdkUrlApi.HTTP + region + IntenetUtil.getApiUrl() + "/sdk/user/token";
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(15, 3, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void getStorageUrl(String role_id, OkHttpInterface.CallBack callBack) {
        // Here the region is not put into the URL. It travels as the signed "api_region" field,
        // and the host is the bare getApiUrl() under "/proxygo".
        try {
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            mdata.put("did", DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp()));
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String plainText = "," + DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("package", encoded);
            String project_id = FlowFirebaseAnalytics.getInstance().getProjectId();
            mdata.put("project_id", project_id);
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("role_id", role_id);

            // With an empty region, the map built so far is discarded, a retry of the whole method
            // is posted to the main looper after 5000 ms, and the method returns. Retries repeat
            // every 5 s, with no limit, until getApiRegion returns a non-empty value. Each retry
            // rebuilds the map with a fresh time, and the callback is not called meanwhile.
            String region = IntenetUtil.getApiRegion();
            if (TextUtils.isEmpty(region)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG + "banner 加载失败 5s后重试");
                        getStorageUrl(role_id, callBack);
                    }
                }, 5000);
                return;
            } else {
                mdata.put("api_region", IntenetUtil.getApiRegion());
            }

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);

            String url = SdkUrlApi.HTTP + IntenetUtil.getApiUrl() + "/proxygo/sdk/user/storage";
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // Posts with time 5 and 2 retries.
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void bindUser(String type, OkHttpInterface.CallBack callBack) {
        try {
            // Signs the base fields plus token, type and a "data" value whose content depends on
            // type.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            mdata.put("did", DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp()));
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("type", type);
            String bind_data = "";
            // Type "1" binds the push-messaging token. If that token is empty, the error is logged
            // and the method returns before any request, without calling the callback. A null type
            // throws on equals, and the catch drops it.
            if (type.equals("1")) {
                String fireBaseToken = FlowFirebaseMessageUtil.getInstance().getToken();
                if (TextUtils.isEmpty(fireBaseToken)) {
                    LogUtil.e(TAG + "bindUser err", new Throwable("FlowFirebaseMessageUtil get Token err"));
                    return;
                }
                bind_data = fireBaseToken;
            } else {
                // Any other type binds the stored invite attribution. Campaign, af_sub1 and
                // media_source are read from the "FlowInviteStateManageSpKey" store and joined by
                // commas with the device id: values "c", "s", "m" and "d" give "c,s,m,d" before
                // encoding.
                String campaign = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey", "campaign");
                String af_sub1 = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey", "af_sub1");
                String media_source = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey", "media_source");
                String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
                String appEncodeValue = campaign + "," + af_sub1 + "," + media_source + "," + device_id;
                bind_data = EncryptUtils.getEncryptUtils().encode(appEncodeValue);
            }
            // The push token is sent as it is, while the invite string is sent encoded.
            mdata.put("data", bind_data);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            // A non-empty region is joined to the SDK domain with a "-" separator.
            String url = MyCommon.addRegionToUrl(IntenetUtil.getApiRegion(), SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/user/bind");
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void validInvite(OkHttpInterface.CallBack callBack) {
        try {
            // The encoded "data" is the bare device id, without the leading comma used in the
            // "package" fields elsewhere.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            String campaign = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey", "campaign");
            campaign = URLDecoder.decode(campaign);
            String encoded = EncryptUtils.getEncryptUtils().encode(device_id);
            mdata.put("data", encoded);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // The region is applied with addRegionToUrl, the same rule as bindUser, with the path
            // "/sdk/user/validInvite".
            String url = MyCommon.addRegionToUrl(IntenetUtil.getApiRegion(), SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/user/validInvite");
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void getInvites(String name, long time, OkHttpInterface.CallBack callBack) {
        try {
            // Signs the caller's time and name together with the comma-prefixed device id
            // "package".
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", time);
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("name", name);
            String plainText = "," + device_id;
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("package", encoded);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // Same region rule as validInvite, with the path "/sdk/user/getInvites".
            String url = MyCommon.addRegionToUrl(IntenetUtil.getApiRegion(), SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/user/getInvites");
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void updateUserInfo(String displayname, String photourl, JSONArray friends, String url, String project_id, long score, OkHttpInterface.CallBack callBack) {
        try {
            // The caller supplies project_id and the target url.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("project_id", project_id);
            // Display name, photo url and the login manager's country are added only when
            // non-empty, and friends only when non-null. A missing value is therefore neither sent
            // nor signed.
            if (!TextUtils.isEmpty(displayname)) {
                mdata.put("displayname", displayname);
            }
            if (!TextUtils.isEmpty(photourl)) {
                mdata.put("photourl", photourl);
            }
            if (!TextUtils.isEmpty(FlowLoginManager.getInstance().getCountry())) {
                mdata.put("country", FlowLoginManager.getInstance().getCountry());
            }
            if (friends != null) {
                mdata.put("friends", friends);
            }
            // Score and device id are joined with "_^" before encoding: score 120 with device "d1"
            // gives "120_^d1".
            String encoded = EncryptUtils.getEncryptUtils().encode(score + "_^" + device_id);
            mdata.put("score", encoded);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }


    public void leaderBoardQuery(String offset, String limit, String user_before, String type, String data, String url, OkHttpInterface.CallBack callBack) {
        try {
            // Offset, limit, user_before, type and data are passed through as strings without
            // checks, together with the project id from FlowFirebaseAnalytics. The caller supplies
            // the url.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            String project_id = FlowFirebaseAnalytics.getInstance().getProjectId();
            mdata.put("project_id", project_id);
            mdata.put("offset", offset);
            mdata.put("limit", limit);
            mdata.put("user_before", user_before);
            mdata.put("type", type);
            mdata.put("data", data);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    public void getTime(OkHttpInterface.CallBack callBack) {
        try {
            // Does not read the stored login token, so the request carries no "token" field.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String plainText = "," + device_id;
            String encoded = EncryptUtils.getEncryptUtils().encode(plainText);
            mdata.put("package", encoded);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            // The URL is SDK_DOMAIN with "/proxygo" and no region.
            String url = SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/proxygo/sdk/api/getTime";
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    //卖点商品分组
    public void getProductsType(OkHttpInterface.CallBack callBack) {
        try {
            // Signs only the base fields: app id, time, device id and app version. It sends no
            // token or package, and its URL has no region.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            mdata.put("did", DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp()));
            mdata.put("appv", SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "appv", "appv"));
            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            String url = SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/api/product";
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }

    //invite埋点
    public void getInviteInfo(String type, String name, String ext, OkHttpInterface.CallBack callBack) {
        try {
            // Sends no app version. The encoded "package" is the bare device id rather than the
            // comma-prefixed form used elsewhere.
            HashMap<String, Object> mdata = new HashMap<>();
            mdata.put("app_id", MyCommon.getAppID(QualetorApplication.getApp()));
            mdata.put("time", TimeUtil.unixTime());
            String device_id = DeviceInfoModel.getInstance().getDeviceID(QualetorApplication.getApp());
            mdata.put("did", device_id);
            String token = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_token", "login_token");
            mdata.put("token", token);
            mdata.put("type", type);
            mdata.put("name", name);
            String encoded = EncryptUtils.getEncryptUtils().encode(device_id);
            mdata.put("package", encoded);

            // ext is added before signing, so the signature covers it.
            mdata.put("ext", ext);

            String sign = MyCommon.getSign(mdata, MyCommon.getAppKey(QualetorApplication.getApp()));
            mdata.put("sign", sign);
            HashMap<String, Object> header = new HashMap<>();
            header.put("Accept-Language", DeviceInfo.getLanguage(null));
            String url = SdkUrlApi.HTTP + SdkUrlApi.SDK_DOMAIN + "/sdk/user/inviteInfo";
            OkHttpClientInstance.getInstance().post(url, mdata, getOkHttpInfo(5, 2, header), callBack);
        } catch (Throwable e) {
        }
    }


}
