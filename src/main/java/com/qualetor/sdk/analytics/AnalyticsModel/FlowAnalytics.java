/*
 * Sends SDK and app analytics events to the backend through SdkApi. Each public method builds a
 * string map or JSON payload, makes one SdkApi call with a callback, and ignores success. On
 * failure, startEvent, login, signUp, adEvent and customEvent hand the payload to
 * FlowSdkReportHandler or FlowAppReportHandler through addDb, while the other methods only log or
 * do nothing. uploadHeartbeat starts a self-rescheduling two-minute chain on the main looper. Each
 * beat sends a numbered "heartbeat" custom event and also schedules checkParam2, which can report
 * a mismatch and end the process.
 */
package com.qualetor.sdk.analytics.AnalyticsModel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.analytics.reporthandler.FlowAppReportHandler;
import com.qualetor.sdk.analytics.reporthandler.FlowSdkReportHandler;
import com.qualetor.sdk.commom.DeviceInfoModel;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;
import com.qualetor.sdk.entity.FLowAdAnalyticsEntity;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One shared instance is created when the class loads, so getInstance never returns null and needs
 * no locking.
 */
public class FlowAnalytics {

    private static final String TAG = "[FlowAnalytics]";
    private static FlowAnalytics instance = new FlowAnalytics();
    /**
     * Bound to the main looper, so heartbeat runnables run on the main thread whichever thread
     * called uploadHeartbeat, and every hbCount update happens on that one thread.
     */
    private static Handler myHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    /***
     * 当前次数从1 开始
     */
    private int hbCount = 1 ;

    public static FlowAnalytics getInstance() {
        return instance ;
    }

    public void init ( Context context ){
        mContext = context ;
    }

    /**
     * Sends the start event with errCode. On failure the code is stored as a string under "f" with
     * record type "0". For example, errCode 3 is stored as {"f":"3"}.
     */
    public void startEvent(int errCode) {
        try {
            SdkApi.getInstance().flowStart(errCode, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "startEvent onFailure msg:" + error + "code:" + type);
                    try {
                        JSONObject startObj = new JSONObject();
                        startObj.put("f", errCode + "" );
                        FlowSdkReportHandler.getInstance().addDb("0", startObj.toString() , false ,-1 , false);
                    } catch (Throwable e) {

                    }
                }
            });
        } catch (Throwable e) {

        }

    }

    /**
     * Sends a "login" SDK event; uid goes under third_id and loginType under login_type. On
     * failure the same map is stored under type "0"'s sibling type "2". Any exception from
     * building or sending is swallowed.
     */
    public void login(String loginType, String uid ,String regTime , String headurl , String nickname, String language ) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("third_id", uid);
            map.put("regtime", regTime);
            map.put("login_type", loginType);
            map.put("headurl", headurl);
            map.put("nickname", nickname);
            map.put("language", language);
            SdkApi.getInstance().flowSdkEvent("login", map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "login onFailure msg:" + error + "code:" + type);
                    try {
                        // Reuses the request map, so the stored record has exactly the keys and
                        // values that were sent.
                        JSONObject startObj = new JSONObject(map);
                        FlowSdkReportHandler.getInstance().addDb("2", startObj.toString() , false ,-1 , false);
                    } catch (Throwable e) {

                    }
                }
            });
        } catch (Throwable e) {

        }
    }

    /**
     * The map is built outside the try, then a "link" event is sent. Unlike login and signUp, a
     * failure is only logged and nothing is stored.
     */
    public void link(String bindType , String headUrl , String nickName , String thirdId, String email, String phone ) {
        LogUtil.d(TAG + "link event start");
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("bind_type" ,bindType);
        hashMap.put("headurl" ,headUrl);
        hashMap.put("nickname" ,nickName);
        hashMap.put("third_id" ,thirdId);
        hashMap.put("email" ,email);
        hashMap.put("phone" ,phone);
        try {
            SdkApi.getInstance().flowSdkEvent("link", hashMap, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "link onFailure msg:" + error + "code:" + type);
                }
            });
        } catch (Throwable e) {

        }
    }

    /**
     * Sends "after_init" with an empty parameter map. Failures are logged only, and exceptions
     * from the call are logged with their stack.
     */
    public void afterInit() {
        try {
            HashMap<String, String> map = new HashMap<>();
            SdkApi.getInstance().flowSdkEvent("after_init", map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "afterInit onFailure msg:" + error + "code:" + type);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG + "afterInit err", e);
        }
    }

    /**
     * Same shape as afterInit but with the "before_login" event name. Nothing is stored on
     * failure.
     */
    public void beforeLogin() {
        try {
            HashMap<String, String> map = new HashMap<>();
            SdkApi.getInstance().flowSdkEvent("before_login", map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "before_login onFailure msg:" + error + "code:" + type);
                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG + "beforeLogin err", e);
        }
    }


    /**
     * Sends "invite" with tab_a. The failure callback is empty, so a failed invite is neither
     * logged nor stored.
     */
    public void inviteEvent(String tabA) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("tab_a", tabA);
            SdkApi.getInstance().flowSdkEvent("invite", map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {

                }
            });
        } catch (Throwable e) {
            LogUtil.e(TAG + "beforeLogin err", e);
        }
    }

    /**
     * Sends a "reg" event with registerType under reg_type and uId under third_id. On failure the
     * six fields are stored under type "1".
     */
    public void signUp(String registerType, String uId, String regTime, String headurl, String nickname, String language) {
        LogUtil.d(TAG + "signUp start");
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("third_id", uId);
            map.put("reg_type", registerType);
            map.put("regtime", regTime);
            map.put("headurl", headurl);
            map.put("nickname", nickname);
            map.put("language", language);
            SdkApi.getInstance().flowSdkEvent("reg", map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "signUp onFailure msg:" + error + "code:" + type);
                    try {
                        // Built field by field rather than from map, but with the same keys and
                        // values as the request.
                        JSONObject startObj = new JSONObject();
                        startObj.put("reg_type", registerType);
                        startObj.put("third_id", uId);
                        startObj.put("regtime", regTime);
                        startObj.put("headurl", headurl);
                        startObj.put("nickname", nickname);
                        startObj.put("language", language);
                        FlowSdkReportHandler.getInstance().addDb("1", startObj.toString(), false, -1, false);
                    } catch (Throwable e) {

                    }
                }
            });
        } catch (Throwable e ) {

        }
    }

    /**
     * Flattens a JSON object string into a string map and sends it as an app event named action.
     * On failure it stores the raw jsonStr in FlowAppReportHandler under that action name.
     */
    public void customEvent (String action , String jsonStr){
        try {
            HashMap<String, String> map = new HashMap<>();
            // A null or empty jsonStr leaves the map empty, and the event is still sent with no
            // parameters.
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String keyName = keys.next();
                    // Every value becomes its string form. For example, {"a":1,"b":{"c":2}} gives
                    // a="1" and b="{"c":2}". Malformed jsonStr throws in the JSONObject
                    // constructor and is caught at the end, so nothing is sent or stored.
                    map.put(keyName, jsonObject.opt(keyName).toString());
                }
            }
            SdkApi.getInstance().flowAppEvent(action,map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
                }

                @Override
                public void onFailure(int type, Call call, String error) {
                    LogUtil.d(TAG + "customEvent onFailure msg:" + error + "code:" + type);
                    try {
                        // Stores the original jsonStr, not the flattened map.
                        FlowAppReportHandler.getInstance().addDb(action, jsonStr , false , -1 , false );
                    } catch (Throwable e) {

                    }
                }
            });
        } catch (Throwable e) {

        }
    }

    /**
     * There is no try/catch around the request here, so an exception from SdkApi or a null entity
     * reaches the caller; AnalyticsUtils.adEvent catches it. On failure the whole entity is
     * serialized with the shared Gson and stored under type "3".
     */
    public void adEvent(FLowAdAnalyticsEntity entity) {
        SdkApi.getInstance().flowAdEvent(entity.getUnion(), entity.getCode(), entity.getEvent(), entity.getMap(), new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int action, Call call, okhttp3.Response response, Object obj) {
            }

            @Override
            public void onFailure(int type, Call call, String error) {
                LogUtil.d(TAG + "customEvent onFailure msg:" + error + "code:" + type);
                try {
                    String json = FlowHwSdkManager.getInstance().getGson().toJson(entity, FLowAdAnalyticsEntity.class);
                    FlowSdkReportHandler.getInstance().addDb("3", json , false ,-1 , false);
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Each call posts one heartbeat 120000 ms (1000*60*2) ahead on the main looper. The runnable
     * sends it through customEvent and calls uploadHeartbeat(false), so beats repeat every two
     * minutes while the process lives. isFirstBeat only changes the h_time of the first beat.
     * Every extra external call starts another parallel chain.
     */
    public void uploadHeartbeat(boolean isFirstBeat) {
        try {
            if (isFirstBeat) {
                //如果应用是被用户杀死的，就永远不会执行
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = getHeartBeatJsonObject(true);
                        customEvent("heartbeat" ,jsonObject.toString());
                        // Rescheduling goes through the handler queue, not the call stack, so the
                        // chain does not grow the stack.
                        uploadHeartbeat(false);
                    }
                }, 1000 * 60 * 2);
            } else {
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = getHeartBeatJsonObject(false);
                        customEvent("heartbeat" ,jsonObject.toString() );
                        uploadHeartbeat(false);
                    }
                }, 1000 * 60 * 2);
            }
            // Every call, including each one from inside the chain, also schedules checkParam2 two
            // minutes later on the calling thread's looper; from within the chain that is the main
            // looper. new Handler() throws on a thread without a Looper, and the catch below logs
            // that.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkParam2();
                }
            }, 1000 * 60 * 2);
        } catch (Throwable e) {
            LogUtil.e(TAG + " uploadHeartbeat", e);
        }
    }

    // Verifies the app's package and signature against the configured value; on mismatch reports and ends the process
    private void checkParam2() {
        // The expected value joins the package name, "&" and the signing MD5 string, passes the
        // result with the FLOW_APP_KEY channel value to RC4.encodeRC4, and is compared with the
        // APP_PARAM_TEST channel value.
        String realParam2 = RC4.encodeRC4(MyCommon.getPackageName(QualetorApplication.getApp()) +
                        "&" + DeviceInfoModel.getInstance().getSignMd5Str(QualetorApplication.getApp()),
                MyCommon.getChannelXml(QualetorApplication.getApp(), "FLOW_APP_KEY"));
        String param2 = MyCommon.getChannelXml(QualetorApplication.getApp(), "APP_PARAM_TEST");
        // An empty or missing APP_PARAM_TEST turns the check off, so nothing is reported or
        // killed.
        if (TextUtils.isEmpty(param2)) {
            return;
        }
        if (!realParam2.equals(param2) ) {
            // uploadParam2 reports at most once per process. The 10000 ms delay lets those report
            // requests start before killProcess ends the process.
            AnalyticsUtils.getInstance().uploadParam2();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int myPid = android.os.Process.myPid();
                    if (myPid != 0) {
                        android.os.Process.killProcess(myPid);
                    }
                }
            } , 10000 );
        }
    }

    /**
     * Builds {type, h_time, id}. type is "2" when FlowHwSdkManager reports background and "1"
     * otherwise. h_time is "1" for the first beat and "2" after. id is the app start time, "_" and
     * hbCount; start time 1000 on the third call gives "1000_3". If a put throws, the partly
     * filled object is still returned.
     */
    private JSONObject getHeartBeatJsonObject( boolean isFirstBeat ) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (FlowHwSdkManager.getInstance().isBackground()){
                jsonObject.put("type", "2");
            } else {
                jsonObject.put("type", "1");
            }
            if (isFirstBeat) {
                jsonObject.put("h_time", "1");
            } else {
                jsonObject.put("h_time", "2");
            }
            jsonObject.put("id" , QualetorApplication.getStartTime() + "_"+hbCount);
            // Incremented on every build, so ids stay distinct within one process run.
            hbCount++;
        } catch (Throwable e) {

        }
        return jsonObject ;
    }

    /**
     * Wraps name and msg into JSON and sends it as an "error" custom event, so a failed send is
     * stored like any other custom event.
     */
    public void errEvent(String action, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name" , action);
            jsonObject.put("msg" , msg);
            customEvent("error",jsonObject.toString());
        } catch (Throwable e) {

        }
    }
}
