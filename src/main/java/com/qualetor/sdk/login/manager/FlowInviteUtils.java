/*
 * Runs the invite features against the server through SdkApi and reports outcomes to a
 * QualetorSdkCallback as a result code and a JSON object. invite fetches a description and link
 * and records an invite event. It then hands off to FlowFacebookModel.fbMessenger or to the system
 * share sheet. For the share sheet the callback is kept in a static field and answered only when
 * onActivityResult later sees SHARE_REQUEST_CODE. validInvite asks the server about users whose
 * stored media source is share or invite. getInvites fetches an encoded invite count and accepts
 * it only when its uid and timestamp match the stored login uid and this request.
 */
package com.qualetor.sdk.login.manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.QualetorPlatform;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowAnalytics;
import com.qualetor.sdk.commom.EncryptUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.model.FlowFacebookModel;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class FlowInviteUtils {
    private static final FlowInviteUtils instance = new FlowInviteUtils();


    public static FlowInviteUtils getInstance() {
        return instance;
    }

    private static final String TAG = "[FlowInviteUtils]";
    /**
     * These static fields change only through their setters; the local invite_url declared inside
     * invite shadows this field and does not update it.
     */
    private static String invite_url = "";
    private static String invite_desc = "";

    public static String getInvite_url() {
        return invite_url;
    }

    public static void setInvite_url(String invite_url) {
        FlowInviteUtils.invite_url = invite_url;
    }

    public static String getInvite_desc() {
        return invite_desc;
    }

    public static void setInvite_desc(String invite_desc) {
        FlowInviteUtils.invite_desc = invite_desc;
    }

    /**
     * Requires a non-empty type and a non-null callback, since every failure path calls callback;
     * an empty source becomes "" and an empty tab_source becomes "default" before the request.
     */
    public void invite(final Activity activity, final String type, String tab_source, String source, final QualetorSdkCallback callback) {
        if (TextUtils.isEmpty(type)) {
            LogUtil.d(TAG + "invite type is empty");
            callback.onFinished(0, MyCommon.failCallback("invite type is empty"));
            return;
        }
        if (TextUtils.isEmpty(source)) {
            source = "";
        }
        if (TextUtils.isEmpty(tab_source)) {
            tab_source = "default";
        }
        // tab_source is reassigned above, so it is not effectively final; this copy lets the
        // anonymous callback read it.
        final String finalTabSource = tab_source;

        SdkApi.getInstance().getInviteInfo(type, tab_source, source, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int statusCode, Call call, Response response, Object data) {
                try {
                    if (data == null) {
                        throw new Exception("data 为 null");
                    }
                    JSONObject object = new JSONObject(String.valueOf(data));
                    int ret = object.optInt("ret");
                    String msg = object.optString("msg");

                    // Only ret 0 is treated as a server-side failure; any other value, not just 1,
                    // goes on to read content.
                    if (ret == 0) {
                        callback.onFinished(0, MyCommon.failCallback(msg));
                        LogUtil.e(TAG + "getInviteInfo", new Exception("返回ret = 0，msg：" + msg));
                        return;
                    }

                    // 请求成功
                    JSONObject content = object.optJSONObject("content");
                    // A nonzero ret without a content object is still a failure and passes the
                    // server msg along.
                    if (null == content) {
                        callback.onFinished(0, MyCommon.failCallback(msg));
                        LogUtil.e(TAG + "getInviteInfo", new Exception("返回ret = 1,但 content为空，msg：" + msg));
                        return;
                    } else {


                        String dataInfo = content.optString("data");
                        // The data field is split once on the literal "_^": "Join us_^L1_^L2"
                        // gives desc "Join us" and invite_url "L1_^L2", because limit 2 keeps
                        // later separators in the url. With no separator at all, infoArr has one
                        // element, reading infoArr[1] throws, and the catch below reports its
                        // message.
                        String[] infoArr = dataInfo.split("_\\^", 2);
                        String desc = infoArr[0];
                        String invite_url = infoArr[1];

                        LogUtil.d(TAG + "Invite_url:" + invite_url);

                        // An empty url, as from data "text_^", is logged and reported with a fixed
                        // retry message rather than the server msg.
                        if (TextUtils.isEmpty(invite_url)) {
                            LogUtil.printErrMsg(TAG + "-getInviteInfo ret = 1 返回 邀请url为异常，url为空", new Throwable(TAG + "-getInviteInfo ret = 1 返回 邀请url为异常，url为空"));
                            callback.onFinished(0, MyCommon.failCallback("Invite err,retry again later!"));
                            return;
                        }

                        // 统计邀请事件
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("tab_a", type);
                        map.put("tab_b", finalTabSource);
                        QualetorPlatform.getInstance().pushEvent(activity, "invite", false, map);

                        // fb hands desc, invite_url and the callback to
                        // FlowFacebookModel.fbMessenger; system opens MyCommon.systemShare with
                        // only the url.
                        switch (type) {
                            case "fb":
                                LogUtil.d(TAG + "invite fb start");

                                FlowFacebookModel.getInstance().fbMessenger(activity, desc, invite_url, callback);

                                break;
                            case "system":
                                LogUtil.d(TAG + "invite system start");

                                // The system share reports back later through onActivityResult, so
                                // the callback is parked in the static field; a later system
                                // invite replaces it.
                                FlowInviteUtils.callback = callback;
                                MyCommon.systemShare(activity, invite_url, SHARE_REQUEST_CODE);

                                break;
                            default:
                                LogUtil.d(TAG + "invite method is not exist type:" + type);
                                callback.onFinished(0, MyCommon.failCallback("invite method is not exist type:" + type));
                                break;
                        }
                    }


                } catch (Throwable t) {
                    // JSON errors and the null-body exception above end here, and the exception
                    // message is reported.
                    LogUtil.e(TAG + "getInviteInfo请求成功，但解析内容失败", t);
                    callback.onFinished(0, MyCommon.failCallback(t.getMessage()));
                }
            }

            @Override
            public void onFailure(int code, Call call, String msg) {
                // Transport failures log the code and message but give the caller only a fixed
                // retry message.
                LogUtil.e(TAG + "getInviteInfo 请求失败", new Exception("code:" + code + ",message:" + msg));
                callback.onFinished(0, MyCommon.failCallback("invite err, retry again later"));
            }
        });
    }

    /**
     * Request code passed to MyCommon.systemShare and matched in onActivityResult to pick out this
     * share's result.
     */
    private static final int SHARE_REQUEST_CODE = 12133121;

    private static QualetorSdkCallback callback = null;


    /**
     * Results arrive here only if the caller forwards them from an activity's onActivityResult.
     * For SHARE_REQUEST_CODE with a stored callback, it records a system invite event and returns
     * ret 1 with msg success whatever resultCode is; the callback is not cleared here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == SHARE_REQUEST_CODE) {
            if (callback != null) {
                LogUtil.d(TAG + "系统邀请结束");
                // 统计邀请事件
                FlowAnalytics.getInstance().inviteEvent("system");
                try {
                    JSONObject object = new JSONObject();
                    object.put("ret", 1);
                    object.put("msg", "success");
                    callback.onFinished(1,object);
                } catch (Throwable t) {

                }
            }
        }
    }

    /**
     * Only users whose stored media_source under FlowInviteStateManageSpKey is "share" or "invite"
     * reach the server; others get ret 0 with msg "Not invalid user" right away.
     */
    public void validInvite(final QualetorSdkCallback callback) {
        final JSONObject resultJson = new JSONObject();
        String mediaSource = SpUtil.getInstance()
                .getSpData(QualetorApplication.getApp(), "FlowInviteStateManageSpKey", "media_source");

        if (!mediaSource.equals("share") && !mediaSource.equals("invite")) {
            try {
                resultJson.put("ret", 0);
                resultJson.put("msg", "Not invalid user");
                callback.onFinished(0, resultJson);
            } catch (Throwable t) {

            }
            return;
        }

        SdkApi.getInstance().validInvite(new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int statusCode, Call call, Response response, Object data) {
                LogUtil.d(TAG + "validInvite success data:" + data);
                if (null == data) {
                    callback.onFinished(0, MyCommon.failCallback("data is null"));
                    return;
                }

                String dataStr = String.valueOf(data);
                if (TextUtils.isEmpty(dataStr)) {
                    callback.onFinished(0, MyCommon.failCallback("data is empty"));
                    return;
                }

                try {
                    JSONObject object = new JSONObject(dataStr);
                    int ret = object.optInt("ret");
                    String msg = object.optString("msg");
                    // ret 0 and ret 1 both pass the server's ret and msg through; any other ret,
                    // such as 2, calls no callback at all.
                    if (ret == 0) {
                        resultJson.put("ret", ret);
                        resultJson.put("msg", msg);
                        callback.onFinished(ret, resultJson);
                    } else if (ret == 1) {
                        resultJson.put("ret", ret);
                        resultJson.put("msg", msg);
                        callback.onFinished(ret, resultJson);
                    }
                } catch (Throwable t) {
                    callback.onFinished(0, MyCommon.failCallback("parse err"));
                }
            }

            @Override
            public void onFailure(int code, Call call, String msg) {
                LogUtil.e("validInvite err", new Throwable(msg));

                // put on a fresh JSONObject is wrapped because it declares JSONException; if it
                // threw, the callback would not be called.
                try {
                    JSONObject object = new JSONObject();
                    object.put("ret", 0);
                    object.put("msg", msg);
                    callback.onFinished(0, object);
                } catch (Throwable t) {

                }
            }
        });
    }


    public void getInvites(String tab_source, final QualetorSdkCallback callback) {
        // The request time is taken before the call so the server's echoed timestamp can be
        // compared with it later.
        final long requestTime = TimeUtil.unixTime();
        if (TextUtils.isEmpty(tab_source)) {
            tab_source = "default";
        }
        SdkApi.getInstance().getInvites(tab_source, requestTime, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int statusCode, Call call, Response response, Object data) {
                LogUtil.d(TAG + "getInvites success data:" + data);
                if (null == data) {
                    callback.onFinished(0, MyCommon.failCallback("data is null"));
                    return;
                }

                String dataStr = String.valueOf(data);
                if (TextUtils.isEmpty(dataStr)) {
                    callback.onFinished(0, MyCommon.failCallback("data is empty"));
                    return;
                }

                try {
                    JSONObject object = new JSONObject(dataStr);
                    JSONObject resultJson = new JSONObject();

                    int ret = object.optInt("ret");
                    String msg = object.optString("msg");

                    // ret 0 is reported with code 0; content is read only for ret 1, and any other
                    // ret calls no callback.
                    if (ret == 0) {
                        callback.onFinished(ret, MyCommon.failCallback(msg));
                    } else if (ret == 1) {
                        JSONObject content = object.optJSONObject("content");
                        if (null == content) {
                            callback.onFinished(0, MyCommon.failCallback(msg));
                            return;
                        }

                        String inviteData = content.optString("data");
                        // The field is decoded by EncryptUtils before splitting. An empty decode
                        // result is reported as a failure.
                        inviteData = EncryptUtils.getEncryptUtils().decode(inviteData);
                        if (TextUtils.isEmpty(inviteData)) {
                            callback.onFinished(0, MyCommon.failCallback(msg));
                            return;
                        }
                        // Without a limit, split drops trailing empty pieces, so "a_^u1,5,1000_^b"
                        // gives three parts while "a_^u1,5,1000_^" gives two and fails.
                        String[] datas = inviteData.split("_\\^");
                        if (datas.length != 3) {
                            callback.onFinished(0, MyCommon.failCallback(msg));
                            return;
                        }
                        String realInfo = datas[1];
                        // realInfo 格式：uid,邀请人数,请求时间戳
                        String[] realInfos = realInfo.split(",", 3);
                        String uid = realInfos[0];
                        String realSize = realInfos[1];
                        String timeStamp = realInfos[2];

                        // An empty count becomes "0"; a value MyCommon.stringIsNumber rejects is
                        // logged and stored as 0.
                        if (TextUtils.isEmpty(realSize)) {
                            realSize = "0";
                        }

                        if (MyCommon.stringIsNumber(realSize)) {
                            resultJson.put("count", Integer.parseInt(realSize));
                        } else {
                            LogUtil.printErrMsg(TAG + "获取邀请人数解析失败", new Throwable("返回的数据无法转为int类型 data：" + inviteData));
                            resultJson.put("count", 0);
                        }

                        // Success needs both checks to pass: the uid must equal the stored login
                        // uid, and the echoed timestamp must equal requestTime written as a
                        // decimal string.
                        if (!uid.equals(SpUtil.getInstance()
                                .getSpData(QualetorApplication.getApp(), "login_uid", "login_uid"))) {
                            callback.onFinished(0, MyCommon.failCallback("different user"));
                        } else if (!timeStamp.equals(requestTime + "")) {
                            callback.onFinished(0, MyCommon.failCallback("service err"));
                        } else {
                            // count was put in resultJson earlier, so the success object carries
                            // count, ret and msg; the failure branches above send a separate
                            // failure object instead.
                            resultJson.put("ret", ret);
                            resultJson.put("msg", msg);
                            callback.onFinished(ret, resultJson);
                        }

                    }

                } catch (Throwable t) {
                    callback.onFinished(0, MyCommon.failCallback("parse err"));
                }
            }

            @Override
            public void onFailure(int code, Call call, String msg) {
                LogUtil.e("getInvites err", new Throwable(msg));

                // Same failure shape as validInvite: ret 0 with the transport message.
                try {
                    JSONObject object = new JSONObject();
                    object.put("ret", 0);
                    object.put("msg", msg);
                    callback.onFinished(0, object);
                } catch (Throwable t) {

                }
            }
        });
    }
}
