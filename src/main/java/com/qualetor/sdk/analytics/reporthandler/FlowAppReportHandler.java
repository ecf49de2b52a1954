/*
 * Queues app events in the "queue_app" table of a local database and sends each one through
 * SdkApi, deleting a row only after the server reports success. Database reads, inserts and sends
 * start from runnables posted to one HandlerThread, so they run one after another. addDb stores a
 * new event and sends it at once. check sends the first row its query returns and, on success,
 * runs again to walk the queue one row at a time. A failed send is retried for the same row after
 * RETRY_DELAY_MS.
 */
package com.qualetor.sdk.analytics.reporthandler;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.db.dbmodel.ReportDbUtils;
import com.qualetor.sdk.entity.ReportDbEntity;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class FlowAppReportHandler {
    private static final String TAG = "[FlowAppReportHandler]";
    private static final FlowAppReportHandler instance = new FlowAppReportHandler();
    private static HandlerThread handleThread = null;
    /**
     * check and addDb post to this handler, so getInstance must have run before either of them is
     * called.
     */
    private static Handler loopHandle = null;
    /**
     * Refreshed from getReportDbUtils in every runnable; while it is false, nothing is read or
     * sent.
     */
    private boolean isInit = false;
    // Pause before a failed send is tried again.
    private static final long RETRY_DELAY_MS = 10000;

    public static FlowAppReportHandler getInstance(){

        if(handleThread == null){
            handleThread = new HandlerThread(TAG);
            handleThread.start();
        }
        if(loopHandle == null){
            loopHandle = new Handler(handleThread.getLooper());
        }
        return instance;
    }

    /**
     * Loaded again by every check, so a row deleted after its send is not picked up again.
     */
    private List<ReportDbEntity> checkList;
    public void check(){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                try{
                    // Opens or verifies the database, as addDb does, so rows queued by an earlier
                    // run are sent even before any new event is added.
                    isInit = ReportDbUtils.getInstance().getReportDbUtils(QualetorApplication.getApp());
                    if(!isInit){
                        return;
                    }
                    checkList = ReportDbUtils.getInstance().query("queue_app",false);
                    if(checkList.size()>0){
                        //上报
                        ReportDbEntity re = checkList.get(0);
                        // isRetry true makes addDb look the row up by its id instead of inserting
                        // a copy. isCheck true makes a successful send call check again for the
                        // next row.
                        addDb(re.type,re.data,true,re.id,true);
                    }else{
                        LogUtil.d(TAG+"check 没有未上报的日志");
                        return;
                    }
                }catch (Throwable tx){
                    LogUtil.printErrMsg(TAG+"-check",tx);
                }
            }
        });
    }

    public void addDb(final String type,final String textData, final boolean isRetry, final int retryId, final boolean isCheck){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                try{
                    isInit = ReportDbUtils.getInstance().getReportDbUtils(QualetorApplication.getApp());
                    if(!isInit){
                        return;
                    }
                    List<ReportDbEntity> result = null;
                    // A new event is inserted first and then read back by its generated id, so the
                    // entity passed on carries the id that is later used to delete it.
                    if(!isRetry){
                        long newId = ReportDbUtils.getInstance().add("queue_app",textData,type);
                        result = ReportDbUtils.getInstance().queryByKV("queue_app","id",""+newId);
                    }else{
                        // On a retry the row is read again by its id. If it was deleted in the
                        // meantime, the list is empty and nothing is sent.
                        result = ReportDbUtils.getInstance().queryByKV("queue_app","id",""+retryId);
                    }
                    if(result.size()>0){
                        ReportDbEntity dbEntity = result.get(0);
                        sendEvent(dbEntity,isCheck);
                    }
                }catch (Throwable tx){

                }
            }
        });
    }

    /**
     * Flattens the stored JSON into string parameters, so {"page":"home","count":2} becomes
     * page="home" and count="2". A row with empty data is sent with no parameters; data that fails
     * to parse ends in the empty catch, and nothing is sent.
     */
    private void sendEvent(final ReportDbEntity dbEntity,final boolean isCheck){
        try {
            HashMap<String,String> params = new HashMap<>();
            if(!TextUtils.isEmpty(dbEntity.data)){
                JSONObject dataObj = new JSONObject(dbEntity.data);
                Iterator<String> iterator = dataObj.keys();
                String key = null;
                Object value = null;
                while (iterator.hasNext()){
                    key = iterator.next();
                    value = dataObj.opt(key);
                    if(value != null){
                        params.put(key,value.toString());
                    }
                }
            }
            SdkApi.getInstance().flowAppEvent(dbEntity.type, params, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int code, Call call, Response response, Object data) {
                    // The row is deleted only here, after success. A del result of 0 is logged,
                    // but the chain still continues.
                    int delResult = ReportDbUtils.getInstance().del("queue_app",dbEntity.id);
                    if(delResult>0){
                        LogUtil.d(TAG+"sendAppEvent del Success");
                    }else{
                        LogUtil.d(TAG+"sendAppEvent del Fail result:"+delResult);
                    }
                    //尝试执行下一条
                    if(isCheck){
                        // Only check-driven sends go on to the next row. A send started by a new
                        // addDb stops after itself and leaves older rows for the next check.
                        check();
                    }
                }

                @Override
                public void onFailure(int code, Call call, String response) {
                    //重试请求, after a pause so that an unreachable server is not asked again at once
                    loopHandle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries the same row by its id with the same isCheck flag, so a
                            // check chain resumes where it failed. Each failure schedules another
                            // attempt 10 seconds later.
                            addDb(dbEntity.type, dbEntity.data, true, dbEntity.id, isCheck);
                        }
                    }, RETRY_DELAY_MS);
                }
            });
        }catch (Throwable tx){
        }
    }
}
