/*
 * Keeps a per-user score in shared preferences, pushes it to the leaderboard user endpoint, and
 * pages through the country, global or friend leaderboards. A query for a type works only after
 * leaderboardQueryInit has stored a FlowLeaderBoardBaseEntity for that type in the static map.
 * That entity then carries the page size, the option JSON and the first and last offsets from one
 * call to the next. leaderboardQuery turns the entity's saved cursor into an offset and calls
 * requestLeaderBoardQuery, whose response handler updates the cursors and reports to the
 * QualetorSdkCallback. Failures it reports reach the callback with code 0.
 */
package com.qualetor.sdk.statistics;

import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.entity.FlowLeaderBoardBaseEntity;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.login.manager.SwitchAccountManager;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowLeaderboardScore {
    private static final String TAG = "[FlowLeaderboardScore]";
    /**
     * Created eagerly as the single instance, so all callers share it and the static map below.
     */
    private static final FlowLeaderboardScore instance = new FlowLeaderboardScore();
    private int score=0;
    /**
     * The only types leaderboardQueryInit accepts; leaderboardQueryType checks them with equals,
     * so case matters.
     */
    private final String[] leaderboardQueryTypeAry={"country", "global", "friend"};
    /**
     * Holds one entity per type and is created by the first valid leaderboardQueryInit; while it
     * is null every query fails with the options-empty message.
     */
    private static HashMap<String, FlowLeaderBoardBaseEntity> leaderboardInitMap=null;

    public static FlowLeaderboardScore getInstance() {
        return instance;
    }

    /**
     * 设置分数
     */
    public void setScore(int score){
        // The score is stored under a key built from the saved login uid, e.g. uid "42" gives key
        // "42_score", so each account keeps its own value; on any error the exception is swallowed
        // and nothing is saved.
        try {
            String uid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
            SpUtil.getInstance().saveSp(QualetorApplication.getApp(), uid + "_score", uid + "_score", score);
        } catch (Throwable e) {

        }
    }

    /**
     * 获取分数
     */
    public long getScore(){
        // Reads back the key that setScore wrote for whichever uid is logged in now, so switching
        // accounts changes the result.
        String uid = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid");
        return SpUtil.getInstance().getLong(QualetorApplication.getApp(), uid+"_score", uid+"_score");
    }

    /**
     * 设置分数到服务器
     */
    public void leaderboardScore(int score){
        //记录本地操作
        setScore(score);
        // The local copy is written before the network call, so getScore shows the new value even
        // if the upload fails; the user-info update carries the display name, photo URL, this
        // endpoint, the analytics project id and the score.
        String httpUrl=SdkUrlApi.HTTP+FlowHwSdkManager.getInstance().getFlowAppApiRegion()+ SdkUrlApi.SDK_DOMAIN+"/proxygo/sdk/leaderboard/user";
        FlowLoginManager.getInstance().updateUserInfo(FlowLoginManager.getInstance().getDisplayName()
                                                     ,FlowLoginManager.getInstance().getPhotoUrl()
                                                     ,null
                                                     ,httpUrl
                                                     ,FlowFirebaseAnalytics.getInstance().getProjectId(),score);

    }

    /**
     *初始化维度查询
     */
    public void leaderboardQueryInit(String type,int size ,String option){
        // Empty or unknown types are logged and ignored, which leaves any earlier setup for that
        // type untouched.
        if (TextUtils.isEmpty(type)){
            LogUtil.d(TAG+"leaderboardQueryInit type is empty");
            return;
        }
        //判断类型是否有效
        if (!leaderboardQueryType(type)){
            LogUtil.d(TAG+"leaderboardQueryInit type is not true");
            return;
        }
        LogUtil.d(TAG+"leaderboardQueryInit start");
        try {
            if (leaderboardInitMap==null){
                leaderboardInitMap=new HashMap<>();
            }
           // Because the type has already passed validation, exactly one of the three checks below
           // matches and sets it.
           FlowLeaderBoardBaseEntity baseEntity=new FlowLeaderBoardBaseEntity();
           if (type.equals("country")){
               baseEntity.setType("country");
           }
           if (type.equals("friend")){
               baseEntity.setType("friend");
           }
           if (type.equals("global")){
               baseEntity.setType("global");
           }
            // Each call builds a fresh entity, so initialising a type again resets its cursors and
            // makes the next query a first query.
            baseEntity.setInit(true);
            baseEntity.setFirst(true);
            baseEntity.setSize(size);
            baseEntity.setOption(option);
            leaderboardInitMap.put(type,baseEntity);
            LogUtil.d(TAG+"leaderboardQueryInit"+type+"finish");
        }catch (Throwable t){
            LogUtil.e(TAG+"leaderboardQueryInit err",t);
        }
    }

    //判断类型
    private boolean leaderboardQueryType(String type){
        for (int i = 0; i <leaderboardQueryTypeAry.length ; i++) {
            if (type.equals(leaderboardQueryTypeAry[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * 查询维度
     */
    public void leaderboardQuery(String type,boolean order,QualetorSdkCallback callback){
        //判断是否有初始化入参
        if (leaderboardInitMap==null){
            callback.onFinished(0, MyCommon.failCallback("init leaderboardQueryInit options is empty"));
            return;
        }
        if (leaderboardInitMap.get(type)==null){
            callback.onFinished(0, MyCommon.failCallback("init leaderboardQueryInit options is empty"));
            return;
        }
        //判断是否有初始化
        if (!leaderboardInitMap.get(type).isInit()){
            callback.onFinished(0, MyCommon.failCallback("Pls init leaderboardQueryInit first"));
            return;
        }
        //判断维度是不是有效
        if (!leaderboardInitMap.containsKey(type)){
            callback.onFinished(0, MyCommon.failCallback("Pls init leaderboardQueryInit first"));
            return;
        }
        //好友榜需要先登录或绑定facebook
        if (!SwitchAccountManager.getInstance().getLinkedList().contains("fb")&&type.equals("friend")){
            callback.onFinished(0, MyCommon.failCallback("Pls login or link to facebook first"));
            return;
        }
        LogUtil.d(TAG+"leaderboardQuery start");
        //获取数据实体
        FlowLeaderBoardBaseEntity baseEntity=leaderboardInitMap.get(type);
        //非首次查询时根据方向设置偏移
        if (!baseEntity.isFirst()){
            //判断顺序
            if (order){
                // After the first page, order true asks from the saved first offset with prefix 1
                // and order false from the saved last offset with prefix 0; e.g. firstOffset "20"
                // with order true gives "1&20". The first query keeps whatever offset the entity
                // already holds.
                baseEntity.setOffset("1&"+baseEntity.getFirstOffset());
            }else {
                baseEntity.setOffset("0&"+baseEntity.getLastOffset());
            }

        }
        //进行配置信息解析
        try {
            // The option must be a JSON object string. If it is null or invalid, the catch below
            // logs it and reports the failure with code 0.
            JSONObject optionJson=new JSONObject(baseEntity.getOption());
           // user_before is optional and defaults to an empty string.
           String userBefore=optionJson.optString("user_before","");
            //根据类型获取对应的选择
           String ids="";
           // ids depends on the type: the user's country for country, the third-party uid for
           // friend, and an empty string for global.
           if (type.equals("country")){
               ids=FlowLoginManager.getInstance().getCountry();
           }else if (type.equals("friend")){
               ids=FlowLoginManager.getInstance().getThirdUid();
           }
           //进行远程请求
            String httpUrl=SdkUrlApi.HTTP+FlowHwSdkManager.getInstance().getFlowAppApiRegion()+ SdkUrlApi.SDK_DOMAIN+"/proxygo/sdk/leaderboard/query";
            // The order flag travels on as the parameter named first, and there it decides which
            // cursor the response updates.
            requestLeaderBoardQuery(type,baseEntity,userBefore,ids,httpUrl,order,callback);
        }catch (Throwable throwable){
            LogUtil.e(TAG+"leaderboardQuery err",throwable);
            callback.onFinished(0, MyCommon.failCallback("leaderboardQuery err:" + throwable.getMessage()));
        }
    }

    //请求查询
    private void requestLeaderBoardQuery(String type,FlowLeaderBoardBaseEntity baseEntity,String userBefore,String ids,String httpUrl,boolean first,QualetorSdkCallback callback){
        LogUtil.d(TAG+"requestLeaderBoardQuery start");
        // The offset is read from the entity at call time and the size is sent as text, so a
        // redirected retry reuses the same offset.
        SdkApi.getInstance().leaderBoardQuery(baseEntity.getOffset(),baseEntity.getSize()+"",userBefore,type
                ,ids,httpUrl , new OkHttpInterface.CallBack() {
                    @Override
                    public void onSuccess(int code, Call call, Response response, Object data) {
                        LogUtil.d(TAG+"leaderboardQuery onSuccess");
                        try {
                            if (data == null) {
                                // For null or empty data the callback gets a failure first; the
                                // exception thrown next is then only logged by the catch below and
                                // not reported again.
                                callback.onFinished(0, MyCommon.failCallback("leaderBoardQuery success but data is null"));
                                throw new Exception("leaderBoardQuery success but data is null");
                            }
                            String dataStr = String.valueOf(data);
                            if (TextUtils.isEmpty(dataStr)) {
                                callback.onFinished(0, MyCommon.failCallback("leaderBoardQuery success but data is empty"));
                                throw new Exception("leaderBoardQuery success but data is empty");
                            }

                            JSONObject responseJson = new JSONObject(dataStr);
                            int ret = responseJson.optInt("ret");
                            String msg = responseJson.optString("msg");
                            // A ret of 0 means the server refused the query, and its msg is
                            // reported as a failure; any other ret counts as success and becomes
                            // the callback code.
                            if (ret == 0) {
                                callback.onFinished(0, MyCommon.failCallback(msg));
                                return;
                            }
                            JSONObject content = responseJson.optJSONObject("content");
                            if (content == null) {
                                callback.onFinished(0, MyCommon.failCallback(msg));
                                return;
                            }
                            // A non-empty redirect region sends the same query again to that
                            // region's host, built as the region, a hyphen, then the SDK domain,
                            // with the same entity and callback; nothing else in this response is
                            // used.
                            String redirectApiRegion = content.optString("redirect_api_region");
                            if (!TextUtils.isEmpty(redirectApiRegion)) {
                                //切换请求的请求地址和region
                                String url= SdkUrlApi.HTTP + redirectApiRegion + "-" + SdkUrlApi.SDK_DOMAIN + "/proxygo/sdk/leaderboard/query";
                                requestLeaderBoardQuery(type,baseEntity,userBefore,ids,url,first,callback);
                                return;
                            }
                            //记录初始值
                            if (baseEntity.isFirst()){
                                // The first response sets both cursors. Later responses move only
                                // the edge in the paging direction, firstOffset for order true and
                                // lastOffset otherwise, so the other edge stays where the earlier
                                // page left it.
                                baseEntity.setFirstOffset(content.optString("firstOffset"));
                                baseEntity.setLastOffset(content.optString("lastOffset"));
                            }else {
                                //存储对应的值
                                if (first){
                                    baseEntity.setFirstOffset(content.optString("firstOffset"));
                                }else {
                                    baseEntity.setLastOffset(content.optString("lastOffset"));
                                }
                            }
                            // Cleared only after a response gets this far, so a refused or
                            // redirected first query still counts as a first query.
                            baseEntity.setFirst(false);
                            //解析data
                            JSONArray dataAry=content.optJSONArray("data");
                            // A missing data array is sent as an empty one, so the success payload
                            // always has a data field.
                            if (dataAry == null) {
                                dataAry = new JSONArray();
                            }
                            //组装回调数据
                            JSONObject callbackData = new JSONObject();
                            callbackData.put("ret", ret);
                            callbackData.put("msg", msg);
                            callbackData.put("data", dataAry);
                            callback.onFinished(ret,callbackData);
                        } catch (Throwable throwable) {
                            LogUtil.e(TAG+"leaderBoardQuery err", throwable);
                        }
                    }

                    @Override
                    public void onFailure(int code, Call call, String failResp) {
                        // Transport and HTTP failures are reported with code 0 and a fixed
                        // message; the original code is dropped and failResp is only logged.
                        LogUtil.e(TAG+"leaderBoardQuery err", new Throwable(failResp));
                        callback.onFinished(0, MyCommon.failCallback("service err"));
                    }
                });
    }
}
