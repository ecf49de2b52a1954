/*
 * Runs SDK database and report work one task at a time on a single background HandlerThread. The
 * order-database methods only post a call to GoogleDbUtil or GoogleOrderFinishUtil; the two query
 * methods hand their result to a listener on the Activity's UI thread. Reports go through the
 * "queue_sdk" table: addDb stores the row or finds it again, picks a send method by type, and a
 * successful send deletes the row. A failed send reposts addDb for the same row after a pause.
 * getInstance must run before any other method, because it creates the thread and loopHandle that
 * every method posts to.
 */
package com.qualetor.sdk.analytics.reporthandler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.db.buy.GoogleDbUtil;
import com.qualetor.sdk.db.buy.GoogleOrderFinishUtil;
import com.qualetor.sdk.db.dbmodel.ReportDbUtils;
import com.qualetor.sdk.entity.FLowAdAnalyticsEntity;
import com.qualetor.sdk.entity.ReportDbEntity;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.QualetorBuyDBCallback;
import com.qualetor.sdk.statistics.interf.QualetorFinishOrderCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class FlowSdkReportHandler {
    private static final String TAG = "[FlowSdkReportHandler]";
    /**
     * Shared by all callers and created once in getInstance. Its looper backs loopHandle, so
     * posted tasks run one at a time in the order they were posted, delayed retries included.
     */
    private static HandlerThread handleThread;
    //操作线程
    private static Handler loopHandle;
    //实例
    private static final FlowSdkReportHandler instance = new FlowSdkReportHandler();

    /**
     * Overwritten by every check() and addDb run with the result of setting up the report DB. When
     * it is false, that run returns without reading or writing the queue.
     */
    private boolean isInit = false;
    // Pause before a failed send is tried again.
    private static final long RETRY_DELAY_MS = 10000;


    /**
     * Starts the thread and binds loopHandle on the first call, then returns the eagerly built
     * instance. Instance methods use loopHandle directly, so calling one before this method leaves
     * loopHandle null and the post throws a NullPointerException.
     */
    public static FlowSdkReportHandler getInstance() {
        if (handleThread == null) {
            //申请一个线程实例，运行一次，解决多线程数据同步问题
            handleThread = new HandlerThread(TAG);
            handleThread.start();
        }
        if (loopHandle == null) {
            //创建handler，绑定到上一步创建的线程，解决多线程数据同步问题
            loopHandle = new Handler(handleThread.getLooper());
        }
        return instance;
    }

    /**
     * Filled again by every check() that gets past the report DB setup, so a row deleted after its
     * send is not picked up again.
     */
    private List<ReportDbEntity> checkList;




    /**
     * Posting the init puts it ahead of any order-database task posted later, since the looper
     * runs tasks in order.
     */
    public void initGGDB(final Context context){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleDbUtil.getInstance().init(context);
            }
        });
    }


    public void saveGGDB(final int status, final String user_id, final String order_id, final String notify_url , final int level, final String sku_id, final String order_sn, final String purchase_token, final String pkg, final String amount, final String amountCurrencyCode, final String product_id , final String product_type, final String ext, final long add_time){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleDbUtil.getInstance().save(status, user_id, order_id, notify_url, level, sku_id, order_sn, purchase_token, pkg, amount, amountCurrencyCode, product_id, product_type, ext, add_time);
            }
        });
    }

    public void deleteOrderDataByGGDB(final String order_sn){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleDbUtil.getInstance().delete(order_sn);
            }
        });
    }

    public void deleteTokenByGGDB(String token){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleDbUtil.getInstance().deleteToken(token);
            }
        });
    }

    public void updateOrderDataByGGDB(final String update_key, final String update_value, final String where_key, final String where_value){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleDbUtil.getInstance().update(update_key, update_value, where_key, where_value);
            }
        });
    }

    /**
     * The query runs on the worker thread and its list goes to the listener on the Activity's UI
     * thread. The listener therefore always gets the result later, never during this call.
     */
    public void checkOrderInfoBuyGGDB(final Activity activity, final String where_key, final String check_value, final String order_id, final QualetorBuyDBCallback listener){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                final List infoList = GoogleDbUtil.getInstance().checkInfo(where_key, check_value, order_id);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(infoList);
                    }
                });
            }
        });
    }


    /**
     * Like initGGDB, this must be posted before the finished-order tasks so that it runs first on
     * the looper.
     */
    public void initFinishOrderDB(Context context){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleOrderFinishUtil.getInstance().init(context);
            }
        });
    }

    public void addGoogleOrderEntityToFinishDB(final String order_sn, final String type){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleOrderFinishUtil.getInstance().addGoogleOrderEntity(order_sn, type);
            }
        });
    }

    public void updateFinishDB(final String update_by, final String update_value, final String where_key, final String where_value){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                GoogleOrderFinishUtil.getInstance().update(update_by, update_value, where_key, where_value);
            }
        });
    }

    /**
     * Same hand-off as checkOrderInfoBuyGGDB: selectIsFinishOrder runs in the background, and
     * listener.onFinish receives its list on the UI thread.
     */
    public void getFinishDBOrderInfoByType(final Activity activity, final String sn, final String info_key, final QualetorFinishOrderCallback listener){
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                final List selectList = GoogleOrderFinishUtil.getInstance().selectIsFinishOrder(sn, info_key);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(selectList);
                    }
                });
            }
        });
    }

    //检查失败队列
    public void check() {
        //同步到线程
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                // Report DB setup is repeated on every pass. If it fails, the pass ends and the
                // queue is left as it was.
                isInit = ReportDbUtils.getInstance().getReportDbUtils(QualetorApplication.getApp());
                if (!isInit) {
                    return;
                }
                //检查
                checkList = ReportDbUtils.getInstance().query("queue_sdk", false);
                // An empty queue ends the drain chain, because no send is started that could call
                // check() again.
                if (checkList.size() <= 0) {
                    LogUtil.d(TAG + "check 没有未上报的日志");
                    return;
                }
                // Only the first row returned is sent, with isCheck true, so its successful send
                // calls check() again. For example, with rows A, B, C, this pass sends A; A's
                // success deletes A and the next pass finds B, C and sends B.
                ReportDbEntity dbEntity = checkList.get(0);
                // isRetry true makes addDb look up this row by id instead of inserting a copy, and
                // the textData argument is not read on that path.
                addDb(dbEntity.type, dbEntity.data, true, dbEntity.id, true);
            }
        });
    }

    /**
     * String codes stored in the row's type column. addDb routes START, REG, LOGIN and AD to a
     * send method.
     */
    public static class eventType {
        public static final String START = "0";
        public static final String REG = "1";
        public static final String LOGIN = "2";
        public static final String AD = "3";
        public static final String PAY = "4";
    }


    /**
     * Runs on the worker thread. With isRetry false, textData and type are inserted as a new row,
     * which is read back by its new id. With isRetry true, the existing row retryId is read.
     * isCheck is handed to the send method and decides whether a success continues draining the
     * queue.
     */
    public void addDb(final String type, final String textData, final boolean isRetry, final int retryId, final boolean isCheck) {
        //同步到线程
        loopHandle.post(new Runnable() {
            @Override
            public void run() {
                // Any Throwable from setup, lookup or starting a send is swallowed, so a bad row
                // ends this task silently and stays in the queue.
                try {
                    isInit = ReportDbUtils.getInstance().getReportDbUtils(QualetorApplication.getApp());
                    if (!isInit) {
                        return;
                    }
                    List<ReportDbEntity> addList;
                    // 添加到Db_sdk队列
                    if (!isRetry) {
                        // The returned id is the key for the lookup that confirms the insert. If
                        // the insert did not store a row, the lookup comes back empty and nothing
                        // is sent.
                        long id = ReportDbUtils.getInstance().add("queue_sdk", textData, type);
                        //检查是否添加成功
                        addList = ReportDbUtils.getInstance().queryByKV("queue_sdk", "id", id + "");
                    } else {
                        addList = ReportDbUtils.getInstance().queryByKV("queue_sdk", "id", retryId + "");
                    }
                    // An empty list means the row is missing, for example after a retry whose row
                    // was already deleted. No send starts in that case.
                    if (addList.size() > 0) {
                        ReportDbEntity dbEntity = addList.get(0);

                        int eventIndex = -1;
                        // A type that matches no case leaves eventIndex at -1, so the second
                        // switch sends nothing and the row stays queued.
                        switch (type) {
                            //游戏启动
                            case eventType.START:
                                eventIndex = 0;
                                break;
                            //注册
                            case eventType.REG:
                                eventIndex = 1;
                                break;
                            //登录
                            case eventType.LOGIN:
                                eventIndex = 2;
                                break;

                            //广告事件上报
                            case eventType.AD:
                                eventIndex = 3;
                                break;
                        }
                        switch (eventIndex) {
                            case 0:
                                sendStartEvent(dbEntity, isCheck);
                                break;
                            case 1:
                                sendSdkEvent(dbEntity, eventType.REG, isCheck);
                                break;

                            case 2:
                                sendSdkEvent(dbEntity, eventType.LOGIN, isCheck);
                                break;

                            case 3:
                                sendAdEvent(dbEntity, isCheck);
                                break;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

        });

    }

    // Sends the row retryId again after RETRY_DELAY_MS.
    private void retryLater(final String type, final String textData, final int retryId, final boolean isCheck) {
        // Each failure schedules another attempt, and no attempt count limits the chain. A send
        // failing at time t is tried again at t + 10 s, and again 10 s after each later failure,
        // until a send succeeds or the row is gone.
        loopHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isRetry true routes back through the id lookup, so the retried event keeps its
                // one queue row.
                addDb(type, textData, true, retryId, isCheck);
            }
        }, RETRY_DELAY_MS);
    }

    private void sendAdEvent(final ReportDbEntity dbEntity, final boolean isCheck) {
        // The stored JSON is turned into FLowAdAnalyticsEntity with the manager's Gson, and its
        // union, code, event and map fields become the request.
        FLowAdAnalyticsEntity entity = FlowHwSdkManager.getInstance().getGson().fromJson(dbEntity.data, FLowAdAnalyticsEntity.class);
        SdkApi.getInstance().flowAdEvent(entity.getUnion(), entity.getCode(), entity.getEvent(), entity.getMap(), new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int code, Call call, Response response, Object data) {
                // del returns the number of removed rows, so a value above zero means the row is
                // gone. Either result is only logged, and the drain goes on regardless.
                int delResult = ReportDbUtils.getInstance().del("queue_sdk", dbEntity.id);
                if (delResult > 0) {
                    LogUtil.d(TAG + "sendAdEvent del Success");
                } else {
                    LogUtil.d(TAG + "sendAdEvent del Fail result:" + delResult);
                }
                // When isCheck is false, the chain stops after this one row and the rest of the
                // queue waits for a later check().
                if (isCheck) {
                    check();
                }
            }

            @Override
            public void onFailure(int code, Call call, String msg) {
                // The retry passes the same row id instead of inserting a copy, so one event keeps
                // exactly one queue row. It waits a pause, so an unreachable server is not asked
                // again at once.
                int retryId = dbEntity.id;
                retryLater(eventType.AD, dbEntity.data, retryId, isCheck);
            }
        });
    }

    /**
     * 账号注册/登录上报
     *
     * @param dbEntity
     * @param eventType 1:注册 2:登录
     * @param isCheck 是否启动失败上传队列数据检查机制
     */
    private void sendSdkEvent(final ReportDbEntity dbEntity, final String eventType, final boolean isCheck) {
        try {
            // optString yields an empty string for a missing key, so absent fields are sent as
            // empty values instead of failing. Invalid JSON throws here and is swallowed below.
            JSONObject jsonObject = new JSONObject(dbEntity.data);
            String third_id = jsonObject.optString("third_id");
            String reg_type = jsonObject.optString("reg_type");
            String login_type = jsonObject.optString("login_type");
            String regtime = jsonObject.optString("regtime");
            String headurl = jsonObject.optString("headurl");
            String nickname = jsonObject.optString("nickname");
            String language = jsonObject.optString("language");
            String event = "";

            HashMap<String, String> map = new HashMap<>();
            // REG sends event "reg", and LOGIN sends "login" plus login_type. Any other value
            // leaves event as an empty string with the shared fields only.
            if(eventType.equals(FlowSdkReportHandler.eventType.REG)){
                event = "reg";
            }else if(eventType.equals(FlowSdkReportHandler.eventType.LOGIN)){
                event = "login";
                map.put("login_type", login_type);
            }
            map.put("third_id", third_id);
            map.put("reg_type", reg_type);
            map.put("regtime", regtime);
            map.put("headurl", headurl);
            map.put("nickname", nickname);
            map.put("language", language);
            SdkApi.getInstance().flowSdkEvent(event, map, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int code, Call call, Response response, Object data) {
                    int delResult = ReportDbUtils.getInstance().del("queue_sdk", dbEntity.id);
                    if (delResult > 0) {
                        LogUtil.d(TAG + "sendSdkEvent del Success");
                    } else {
                        LogUtil.d(TAG + "sendSdkEvent del Fail result:" + delResult);
                    }
                    if (isCheck) {
                        check();
                    }
                }

                @Override
                public void onFailure(int code, Call call, String msg) {
                    // The type string is passed along so the delayed addDb routes the same row
                    // back to this method with the same event name.
                    int retryId = dbEntity.id;
                    retryLater(eventType, dbEntity.data, retryId, isCheck);
                }
            });
        } catch (Throwable ignored){

        }
    }

    /**
     * 开始启动上报
     *
     * @param dbEntity
     * @param isCheck 是否启动失败上传队列数据检查机制
     */
    private void sendStartEvent(final ReportDbEntity dbEntity, final boolean isCheck) {
        try {
            JSONObject jsonObject = new JSONObject(dbEntity.data);
            // A missing "f" gives an empty string, which makes parseInt throw. The catch below
            // swallows it, so nothing is sent and the row stays queued.
            int startCode = Integer.parseInt(jsonObject.optString("f"));
            SdkApi.getInstance().flowStart(startCode, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int code, Call call, Response response, Object data) {
                    LogUtil.d(TAG + "startEvent onSuccess dbEntity:" + dbEntity);

                    //成功则删除数据库
                    int delResult = ReportDbUtils.getInstance().del("queue_sdk", dbEntity.id);
                    if (delResult > 0) {
                        LogUtil.d(TAG + "sendStartEvent del Success");
                    } else {
                        LogUtil.d(TAG + "sendStartEvent del Fail result:" + delResult);
                    }
                    if (isCheck) {
                        check();
                    }
                }

                @Override
                public void onFailure(int code, Call call, String msg) {
                    int retryId = dbEntity.id;
                    // The retry reuses the row id with type START, so the same startCode is read
                    // from the stored data again.
                    retryLater(eventType.START, dbEntity.data, retryId, isCheck);
                }
            });
        } catch (Throwable ignored){

        }
    }
}
