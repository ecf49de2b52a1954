/*
 * Sends HTTP requests through one shared OkHttp client and delivers their results to caller
 * callbacks on the Android main thread. Each public method builds a Request, such as a form POST,
 * a query-string GET or a raw PUT, then takes the client from getOkHttpClient and enqueues it with
 * an OkHttpClientCallBack that wraps the caller's callback and an OkHttpInfo. On a failure, or on
 * a JSON reply whose ret differs from the expected one, that wrapper re-sends the same request
 * until the info's retry count is used up. It then posts the outcome to the main looper. The
 * client is built on first use and reused afterwards.
 */
package com.qualetor.sdk.netword;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.entity.OkHttpInfo;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpClientInstance {
    /**
     * Eager singleton returned by getInstance; the client itself lives in the static
     * mOkHttpClient.
     */
    private static final OkHttpClientInstance instance = new OkHttpClientInstance();
    /**
     * Built once by getOkHttpClient and never reset, so its timeouts come from whichever request
     * builds it first.
     */
    private static OkHttpClient mOkHttpClient;
    /**
     * Public and mutable; it gets nine fixed entries, each key mapped to itself, the first time a
     * client is built while the map is empty.
     */
    public static HashMap<String, String> deviceIdMap = new HashMap<>();

    public static OkHttpClientInstance getInstance() {
        return instance;
    }

    /**
     * Returns the cached client when there is one, so httpTimeout only counts on the first call.
     * For example, a first caller with time 30 gives every later request a 30-second read timeout,
     * while the connect timeout is always 10 seconds.
     */
    private OkHttpClient getOkHttpClient(long httpTimeout, HashMap<String, String> queryMap) {
        if (mOkHttpClient != null) {
            return mOkHttpClient;
        }
        if (deviceIdMap.size() == 0) {
            deviceIdMap.put("5fc7abd75a81fb84", "5fc7abd75a81fb84");
            deviceIdMap.put("dc0ab6c526d98ecd", "dc0ab6c526d98ecd");
            deviceIdMap.put("167a3688daa8ec81", "167a3688daa8ec81");

            deviceIdMap.put("dcd1a29caea47f0c", "dcd1a29caea47f0c");
            deviceIdMap.put("445ac80830e8949b", "445ac80830e8949b");
            deviceIdMap.put("3778d0ff837b3800", "3778d0ff837b3800");

            deviceIdMap.put("8a1c6e2f37f0bf05", "8a1c6e2f37f0bf05");
            deviceIdMap.put("00495dc6614a3019", "00495dc6614a3019");
            deviceIdMap.put("0c0f16a93a94594c", "0c0f16a93a94594c");
        }
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // Installs the system default trust store before the timeouts; if setSSL fails, the
        // builder keeps OkHttp's own defaults.
        setSSL(builder);

        mOkHttpClient = builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(httpTimeout, TimeUnit.SECONDS)
                .build();

        return mOkHttpClient;
    }


    /**
     * Adds one header per map entry, with each value turned to text by String.valueOf; a null map
     * gives a builder with no headers.
     */
    private Request.Builder addHeaders(HashMap<String, Object> headData) {
        Request.Builder builder = new Request.Builder();
        if (headData != null) {
            for (String key : headData.keySet()) {
                builder.addHeader(key, String.valueOf(headData.get(key)));
            }
        }
        return builder;

    }

    /**
     * @param action 请求地址
     * @param data   请求参数
     */
    public Call post(String action, HashMap<String, Object> data, final OkHttpInterface.CallBack callBack) {
        return post(action, data, new OkHttpInfo(), callBack);
    }

    /**
     * Sends data as a form-encoded POST, with values turned to text by String.valueOf, so a null
     * value becomes the text null. Headers, timeout and callback type come from info, which must
     * be non-null. Any exception while building or enqueueing is reported at once, on the caller's
     * thread, with code -1 and a null Call, and null is returned.
     */
    public Call post(String action, HashMap<String, Object> data, final OkHttpInfo info, final OkHttpInterface.CallBack callBack) {
        // One-element array that keeps the call set inside try so it can be returned after it; it
        // stays null if anything throws first.
        final Call[] call = new Call[1];
        try {

            FormBody.Builder builder = new FormBody.Builder();
            if (data != null) {
                for (String key : data.keySet()) {
                    builder.add(key, String.valueOf(data.get(key)));
                }
            }
            FormBody body = builder.build();

            Request request = addHeaders(info.getHeaderData())
                    .url(action).post(body).build();

            OkHttpClient okHttpClient = getOkHttpClient(info.getTime(), info.getQueryMap());
            Call post = okHttpClient.newCall(request);
            call[0] = post;
            post.enqueue(new OkHttpClientCallBack(callBack, info));

        } catch (Throwable t) {
            callBack.onFailure(-1, null, "调用网络请求错误");
        }

        return call[0];
    }

    /**
     * A null info falls back to defaults. All params travel in one query parameter, x. On any
     * exception the method returns null and the failure is reported synchronously, as in post.
     */
    public Call adEventGetRequest(String action, String params, final OkHttpInfo info, final OkHttpInterface.CallBack callBack) {
        Call call = null;

        String url = "";
        try {

            final OkHttpInfo httpInfo = (info != null) ? info : new OkHttpInfo();

            // The one-argument encode uses the platform default charset, unlike get, which names
            // UTF-8.
            url = action + "?x=" + URLEncoder.encode(params);

            Request request = addHeaders(httpInfo.getHeaderData())
                    .url(url).build();

            OkHttpClient okHttpClient = getOkHttpClient(httpInfo.getTime(), httpInfo.getQueryMap());
            call = okHttpClient.newCall(request);
            call.enqueue(new OkHttpClientCallBack(callBack, httpInfo));
        } catch (Throwable t) {
            callBack.onFailure(-1, null, "调用网络请求错误");
        }

        return call;
    }


    /**
     * @param action 请求地址
     * @param data   请求参数
     */
    public Call get(String action, HashMap<String, Object> data, final OkHttpInterface.CallBack callBack) {
        return get(action, data, new OkHttpInfo(), callBack);
    }

    public Call get(String action, HashMap<String, Object> data, final OkHttpInfo info, final OkHttpInterface.CallBack callBack) {
        // Keys are appended raw and values are UTF-8 encoded, in HashMap iteration order. For
        // example, {k:"a b"} gives action + "?k=a+b". A null info throws, and null is returned
        // after the failure is reported synchronously, as in post.
        Call call = null;

        StringBuilder stringBuilder = new StringBuilder();

        try {
            if (data != null) {
                for (String key : data.keySet()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append(String.format("%s=%s", key, URLEncoder.encode(String.valueOf(data.get(key)), "utf-8")));
                }
            }

        // With no parameters the URL is the action unchanged; otherwise a single question mark
        // joins the action and the encoded pairs.
        String url = String.format("%s%s", action,
                (TextUtils.isEmpty(stringBuilder)) ? stringBuilder.toString() : "?" + stringBuilder.toString());


            Request request = addHeaders(info.getHeaderData())
                    .url(url).build();

            OkHttpClient okHttpClient = getOkHttpClient(info.getTime(), info.getQueryMap());
            call = okHttpClient.newCall(request);
            call.enqueue(new OkHttpClientCallBack(callBack, info));
        } catch (Throwable t) {
            callBack.onFailure(-1, null, "调用网络请求错误");
        }
        return call;
    }

    /**
     * @param action 请求地址
     */
    public Call getBytes(String action, final OkHttpInfo info, final OkHttpInterface.CallBack callBack) {
        // Headers and timeout come from info, but the callback runs with a fresh OkHttpInfo typed
        // get. Success is therefore posted without JSON parsing, and failure retries follow that
        // fresh info's retry count. Exceptions, including a null info, are swallowed: the callback
        // is not called and null is returned.
        Call call = null;
        try {
            OkHttpInfo httpInfo = new OkHttpInfo();
            httpInfo.setType("get");

            Request request = addHeaders(info.getHeaderData())
                    .url(action).build();

            OkHttpClient okHttpClient = getOkHttpClient(info.getTime(), httpInfo.getQueryMap());
            call = okHttpClient.newCall(request);
            call.enqueue(new OkHttpClientCallBack(callBack, httpInfo));
        } catch (Throwable t) {

        }
        return call;
    }


    /**
     * Uploads data as a raw PUT body. The body has no media type, so Content-Type is added as a
     * header, and no headers from info are sent. Callback type, timeout and retries still follow
     * info. An exception leaves the callback uncalled and returns null.
     */
    public Call put(String action, byte[] data, final OkHttpInfo info, final OkHttpInterface.CallBack callBack) {
        Call call = null;
        try {

            RequestBody body = RequestBody.create(null, data);

            //创建一个请求对象
            Request request = new Request.Builder()
                    .put(body).addHeader("Content-Type", "application/octet-stream")
                    .url(action)
                    .build();

            OkHttpClient okHttpClient = getOkHttpClient(info.getTime(), info.getQueryMap());
            call = okHttpClient.newCall(request);
            call.enqueue(new OkHttpClientCallBack(callBack, info));
        } catch (Throwable t) {

        }
        return call;
    }

    /**
     * Plain GET through the shared client, with a default OkHttpInfo typed img, so success is
     * posted to the main thread unparsed. Exceptions are swallowed and null is returned.
     */
    public Call getImage(String url, final OkHttpInterface.CallBack callBack) {
        Call call = null;

        try {

            OkHttpInfo info = new OkHttpInfo();
            info.setType("img");

            OkHttpClient okHttpClient = new OkHttpClient();

            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            call = getOkHttpClient(info.getTime(), info.getQueryMap()).newCall(request);

            call.enqueue(new OkHttpClientCallBack(callBack, info));
        } catch (Throwable t) {

        }


        return call;
    }


    /**
     * Wraps the caller's callback for one request. It is an inner class so it can reach
     * getOkHttpClient for retries, and the same instance is reused for every retry, so retryCount
     * carries across attempts.
     */
    private class OkHttpClientCallBack extends OkHttpInterface {

        private OkHttpInterface.CallBack callBack;
        private OkHttpInfo info;
        /**
         * Counts the retries already sent. The failure path and the bad-ret path share it, so
         * together they re-send at most info.getRetryNum() times.
         */
        private int retryCount = 0;

        private OkHttpClientCallBack(OkHttpInterface.CallBack callBack, OkHttpInfo info) {
            this.callBack = callBack;
            this.info = info;
            // A null info throws here, inside the calling request method's try block.
            this.setType(info.getType());
        }

        @Override
        public void onSuccess(int code, final Call call, final Response response, final Object object) {
            try {
                // Replies typed get or img are handed over as they are; only other types go
                // through the ret check below.
                if (this.info.getType().equals("get")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (callBack != null) {
                                    callBack.onSuccess(code, call, response, object);
                                }
                            } catch (Throwable t) {

                            }
                        }
                    });
                } else if (this.info.getType().equals("img")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (callBack != null) {
                                    callBack.onSuccess(code, call, response, object);
                                }
                            } catch (Throwable t) {

                            }
                        }
                    });
                } else {
                    // String.valueOf turns a null object into the text null, never into an empty
                    // string.
                    final String body = String.valueOf(object);
                    if (!TextUtils.isEmpty(body)) {
                        JSONObject jsonObject = new JSONObject(body);
                        // A missing "ret" reads as -1. A body that is not a JSON object throws
                        // here, and the outer catch reports it as a failure.
                        int resultCode = jsonObject.optInt("ret", -1);
                        // 返回码与期望不符时重试
                        if (this.info.getRet() != -999) {
                            // A getRet of -999 turns this check off. Example: with ret 0, retryNum
                            // 2 and three replies carrying ret 1, the first two replies re-send
                            // the request (retryCount goes 0 to 1, then 1 to 2), and the third
                            // reaches the caller as a success carrying ret 1.
                            if (this.retryCount < this.info.getRetryNum() && resultCode != this.info.getRet()) {
                                this.retryCount++;
                                OkHttpClient okHttpClient = getOkHttpClient(info.getTime(), this.info.getQueryMap());
                                // Enqueues a new Call for the same Request with this same wrapper,
                                // so the counter carries over; return keeps this reply from being
                                // delivered.
                                okHttpClient.newCall(call.request()).enqueue(this);
                                return;
                            }
                        }
                    }

                    // A matching ret, an empty body or used-up retries all reach the caller as a
                    // success.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (callBack != null) {
                                    callBack.onSuccess(code, call, response, object);
                                }
                            } catch (Throwable t) {

                            }
                        }
                    });
                }
            } catch (Throwable t) {
                // Parse errors and anything else thrown above are logged, then delivered to the
                // caller as a failure carrying the same code and the body text.
                LogUtil.printErrMsg("OkHttpClientCallBack", t);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (callBack != null) {
                                callBack.onFailure(code, call, String.valueOf(object));
                            }
                        } catch (Throwable t2) {

                        }
                    }
                });
            }

        }

        @Override
        public void onFailure(int code, final Call call, final String body) {
            // Any failure is retried, whatever its code, until the shared counter reaches the
            // limit; only then does the caller see it.
            if (this.retryCount < info.getRetryNum()) {
                this.retryCount++;
                OkHttpClient okHttpClient = getOkHttpClient(info.getTime(), this.info.getQueryMap());
                okHttpClient.newCall(call.request()).enqueue(this);
                return;
            }
            // This wrapper runs caller callbacks on the main looper and swallows any exception
            // they throw.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (callBack != null) {
                            callBack.onFailure(code, call, body);
                        }
                    } catch (Throwable t) {

                    }
                }
            });

        }

    }

    /**
     * 使用系统默认的证书校验
     */
    public void setSSL(OkHttpClient.Builder builder) {
        // A null KeyStore makes the factory use the system's default trust store. The first trust
        // manager is handed to OkHttp, which needs an X509TrustManager. Any failure is swallowed
        // and leaves the builder's SSL settings as they were.
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Throwable throwable) {
        }
    }

}
