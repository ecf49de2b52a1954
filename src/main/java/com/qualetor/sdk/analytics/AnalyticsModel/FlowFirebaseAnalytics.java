/*
 * Wraps Firebase Analytics for the SDK. init stores the FirebaseAnalytics instance in a static
 * field and sets isInit, and most other methods return early until that has happened. Events are
 * built as Bundles of string parameters, plus one double, and passed to logEvent; the event
 * methods catch every Throwable instead of throwing it. The installation ID, installation token
 * and app instance ID are fetched asynchronously, and only the app instance ID is cached for
 * getFirebaseAppInstanceId, after a fixed one-second wait.
 */
package com.qualetor.sdk.analytics.AnalyticsModel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.entity.FLowAdAnalyticsEntity;

import java.util.Iterator;

import org.json.JSONObject;

public class FlowFirebaseAnalytics {
    private static final String TAG = "[FlowFirebaseAnalytics]";
    /**
     * Static, so it is set by init through any instance and shared by every caller; it stays null
     * until init succeeds.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set only after FirebaseAnalytics.getInstance returns, so an init that throws leaves it false
     * and the guarded methods keep returning early.
     */
    private static boolean isInit = false;

    private static FlowFirebaseAnalytics instance = new FlowFirebaseAnalytics();

    public static FlowFirebaseAnalytics getInstance() {
        return instance;
    }

    //获取firebase token
    public static void getFirebaseToken(){
        LogUtil.d(TAG+"getFirebaseToken start");
        // getToken(false) lets Firebase return its cached token instead of forcing a refresh. The
        // result is only logged, never stored, and the listener runs whenever the task completes.
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
            @Override
            public void onComplete(Task<InstallationTokenResult> task) {
                // A successful task whose result is null is handled like a failure and logged as
                // an error.
                if (task.isSuccessful()&&task.getResult()!=null) {
                    LogUtil.d(TAG+"Installation auth token received");
                }
                 else {
                    LogUtil.e(TAG+"getFirebaseToken","返回失败",new Throwable("Unable to get Installation auth token"));
                    }
            }
        });
    }


    /**
     * 设置Firebase用户属性
     */
    public void setFirebaseUserProperty(String key,String value){
        LogUtil.d(TAG+"setFirebaseUserProperty key:"+key+",value:"+value);
        try{
            // This method has no isInit check: before init the field is still null, so this call
            // throws and the catch only logs it.
            mFirebaseAnalytics.setUserProperty(key,value);
        }catch (Throwable tx){
            LogUtil.e(TAG+" setFirebaseUserProperty err",tx);
        }
    }

    /**
     * A null context only logs and returns, leaving isInit false. Calling init again replaces the
     * stored instance and sets the flag again.
     */
    public void init(Context context){
        if(context==null){
            LogUtil.d(TAG+" Init Fail , context is Empty");
            return;
        }
        try {
            LogUtil.d(TAG+" Init Start");
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            LogUtil.d(TAG+" Init Success");
            isInit = true;
        }catch (Throwable tx){
            LogUtil.e(TAG+"init err",tx);
        }
    }

    /**
     * Returns "" until asynGetFirebaseAppInstanceId has stored a successful result; this getter
     * never starts the fetch itself.
     */
    public String getFirebaseAppInstanceId(){
        return instanceIdStr;
    }

    public static String instanceIdStr = "";

    /**
     * Filled by the listener in getInstanceId with the Firebase installation ID, and kept apart
     * from instanceIdStr, which holds the analytics app instance ID.
     */
    public static String instanceId = "";

    /**
     * Asynchronous: instanceId is still unchanged right after this returns, and it changes only
     * when the listener sees a successful task. A failure keeps the previous value.
     */
    public static void getInstanceId(){
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    instanceId = task.getResult();
                    LogUtil.d(TAG + "getInstanceId:" + instanceId);
                }else {
                    LogUtil.e(TAG + "getFirebaseInstallationsId err",
                            new Throwable("Unable to get Installation ID"));
                }
            }
        });
    }
    public static void asynGetFirebaseAppInstanceId(){
        try{
            LogUtil.d(TAG+" instanceIdStr asynGetFirebaseAppInstanceId start");
            // Returns quietly before init, because mFirebaseAnalytics would still be null.
            if(!isInit){
                return;
            }
            // Once an ID is cached, repeat calls return at once without asking Firebase again.
            if(!instanceIdStr.isEmpty()){
                LogUtil.d(TAG+"instanceIdStr:"+instanceIdStr);
                return;
            }
            final Task instanceId = mFirebaseAnalytics.getAppInstanceId();
            // 延迟1秒后读取异步任务的结果
            Handler longHandle = new Handler(Looper.getMainLooper());
            // The task is read once, one second later on the main thread, without waiting for it
            // to complete. If it has not finished by then, or has failed, isSuccessful is false
            // and nothing is cached, so the next call starts a new fetch.
            longHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(instanceId.isSuccessful()){
                        instanceIdStr = (String) instanceId.getResult();
                        LogUtil.d(TAG+"isSuccessful FirebaseAppInstanceId:"+instanceIdStr);

                    }else{
                        LogUtil.d(TAG+" AppInstanceId isSuccessful isfalse");

                    }
                }
            },1000);
        }catch (Throwable tx){

        }
    }

    public String getProjectId(){
        if(!isInit){
            LogUtil.d(TAG+"_getProjectId not init");
            return "";
        }
        // Reads the project ID from the options of the default FirebaseApp; the isInit check only
        // stops this from running before init.
        return FirebaseApp.getInstance().getOptions().getProjectId();
    }

    public void setUserId(String uid){
        if(!isInit){
            LogUtil.d(TAG+"setUserId is not init");
            return;
        }
        try{
            mFirebaseAnalytics.setUserId(uid);
            LogUtil.d(TAG+"FirebaseAnalytics set uid Success uid:"+uid);
        }catch (Throwable tx){
            LogUtil.e(TAG+" setUid",tx);
        }
    }

    /**
     * eventValue is optional: null or "" sends the event with an empty Bundle.
     */
    public void uploadCustomEvent(String eventName,String eventValue){
        if(!isInit){
            LogUtil.d(TAG+"is not init");
            return;
        }
        try{
            Bundle eventValues = new Bundle();
            // Each top-level value of the JSON object goes in as a string, as for the other
            // analytics services.
            if (!TextUtils.isEmpty(eventValue)) {
                // A string that is not a JSON object throws here, and the catch drops the whole
                // event. For example, {"level":3,"vip":true} gives level="3" and vip="true"; a
                // nested object goes in as its JSON text.
                JSONObject values = new JSONObject(eventValue);
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    eventValues.putString(key, values.opt(key).toString());
                }
            }
            mFirebaseAnalytics.logEvent(eventName,eventValues);
            LogUtil.d(TAG+" uploadCustomEvent["+eventName+"] Success eventValues:"+eventValues.toString());
        }catch (Throwable tx){
            LogUtil.e(TAG+" uploadCustomEven",tx);
        }
    }

    /**
     * Logs the "login" event with method and uid. The catch is empty, so a failure leaves no log.
     */
    public void loginEvent(String method,String uid){
        if(!isInit){
            LogUtil.d(TAG+"is not init");
            return;
        }
        try{
            Bundle eventValues = new Bundle();
            eventValues.putString("method",method);
            eventValues.putString("uid",uid);
            mFirebaseAnalytics.logEvent("login",eventValues);
            LogUtil.d(TAG+"loginEvent Success method:"+method+",uid:"+uid);
        }catch (Throwable tx){

        }
    }

    /**
     * Works like loginEvent but uses the event name "sign_up" and adds a regtime parameter, passed
     * through as given.
     */
    public void signUpEvent(String method,String uid,String regtime){
        if(!isInit){
            LogUtil.d(TAG+"is not init");
            return;
        }
        try{
            Bundle eventValues = new Bundle();
            eventValues.putString("method",method);
            eventValues.putString("uid",uid);
            eventValues.putString("regtime",regtime);
            mFirebaseAnalytics.logEvent("sign_up",eventValues);
            LogUtil.d(TAG+"signUpEvent Success method:"+method+",uid:"+uid);
        }catch (Throwable tx){

        }
    }

    /**
     * Builds an "ad_impression" event with a fixed platform and USD currency, and takes ad_source
     * from the "runion" entry of the entity map.
     */
    public void adView(FLowAdAnalyticsEntity entity,String ad_format,String ad_unit_name,String precision){
        if(!isInit){
            LogUtil.d(TAG+"is not init");
            return;
        }
        try{
            Bundle eventValues=new Bundle();
            eventValues.putString("ad_platform","max");
            eventValues.putString("ad_source",entity.getMap().get("runion"));
            eventValues.putString("ad_format",ad_format);
            eventValues.putString("ad_unit_name",ad_unit_name);
            eventValues.putString("currency","USD");
            eventValues.putString("precision",precision);

            try{
                // recpm is divided by 1000, so "2.5" gives a value of 0.0025. If recpm is missing
                // or not numeric, the inner catch lets the event go out without a value parameter.
                eventValues.putDouble("value",Double.parseDouble(entity.getMap().get("recpm").toString())/1000);
            }catch (Throwable tx){
            }
            mFirebaseAnalytics.logEvent("ad_impression",eventValues);
            LogUtil.d(TAG+"adView Success");
        }catch (Throwable tx){
            LogUtil.e(TAG+"-adView",tx);
        }
    }
}
