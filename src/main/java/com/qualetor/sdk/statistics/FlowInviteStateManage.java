/*
 * Tracks the share/invite deep-link flow and tells a registered callback where the user came from.
 * setState combines two flags with bitwise OR, and only when both are set (state 3) is the
 * deep-link map processed. At that point media_source, af_sub1, campaign and af_sub2 are saved to
 * shared preferences, and FlowInviteCallback reports them. setInviteCallBack and setState can be
 * called in either order, because registering a callback once state is already 3 fires it
 * immediately.
 */
package com.qualetor.sdk.statistics;

import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 管理 分享邀请流程的状态
 */
public class FlowInviteStateManage {

    private static final String TAG = MyCommon.getClassTag(FlowInviteStateManage.class);

    private FlowInviteStateManage() {
    }

    public static FlowInviteStateManage getInstacne() {

        return FlowInviteStateManageHolder.instance;
    }

    public static final String spKey ="FlowInviteStateManageSpKey" ;

    private static class FlowInviteStateManageHolder {
        /**
         * The holder class is loaded on the first getInstacne call, and class initialization
         * creates exactly one instance.
         */
        private static FlowInviteStateManage instance = new FlowInviteStateManage();
    }


    /**
     * The flags accumulate and nothing resets them. Once the state reaches 3, every further
     * setState or setInviteCallBack call reports again.
     */
    private volatile int state = 0;//当前流程状态
    private volatile QualetorDefCallback callback;//流程结束后的回调
    /**
     * Filled from the map, or, when the map has no media_source, from the value saved earlier
     * under spKey.
     */
    private static volatile String mediaSource = "";//数据来源 share or invite
    /**
     * setState replaces this map with any non-null map it receives. A null argument keeps the
     * previous map, so its data can be processed again.
     */
    private Map<String, Object> map = new ConcurrentHashMap<>();

    /**
     * 设置 回调
     *
     * @param callback
     */
    public void setInviteCallBack(QualetorDefCallback callback) {
        this.callback = callback;
        //如果收到过deeplink 开始处理回调
        if (state == 3) {
            FlowInviteCallback();
        }
    }

    /**
     * 设置 状态
     *
     * @param appState
     * @param map      deeplink传输的 数据
     */
    public void setState(int appState, Map<String, Object> map) {
        LogUtil.d(TAG + "-setState state:" + appState);
        // For example, setState(1, null) followed by setState(2, m) gives 1|2 = 3 and processes m.
        // A single setState(3, m) does the same.
        FlowInviteStateManage.this.state = state | appState;

        //如果此时 Map 不为空
        if (map != null) {
            this.map = map;
        }

        if (this.map == null) return;

        //两个状态位都已设置
        if (state == 3) {
            LogUtil.d(TAG + "map data:" + this.map.toString());
            if (this.map.containsKey("media_source")) {
                mediaSource = this.map.get("media_source").toString();
                SpUtil.getInstance().saveSp(QualetorApplication.getApp(), spKey, "media_source", mediaSource);
            } else {
                mediaSource = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), spKey, "media_source");
            }

            // Without a media source nothing more is saved, but the callback still fires and
            // reports from 0.
            if (!TextUtils.isEmpty(mediaSource)) {

                if (this.map.containsKey("af_sub1")) {
                    // Only af_sub1 is URL-decoded, using the platform default charset. campaign
                    // and af_sub2 are stored as received, and so is an af_sub1 that does not decode.
                    String sub1 = this.map.get("af_sub1").toString();
                    try {
                        sub1 = URLDecoder.decode(sub1);
                    } catch (IllegalArgumentException e) {
                    }
                    SpUtil.getInstance().saveSp(QualetorApplication.getApp(), spKey,
                            "af_sub1", sub1);
                }

                if (this.map.containsKey("campaign")) {
                    String campaign = this.map.get("campaign").toString();
                    SpUtil.getInstance().saveSp(QualetorApplication.getApp(), spKey, "campaign",
                            campaign);
                }
                if (this.map.containsKey("af_sub2")) {
                    String sub2 = this.map.get("af_sub2").toString();
                    if (TextUtils.isEmpty(sub2))
                        sub2 = "";
                    SpUtil.getInstance().saveSp(QualetorApplication.getApp(), spKey
                            , "af_sub2", sub2);
                }
            }

            //触发回调
            FlowInviteCallback();
        }
    }

    public void FlowInviteCallback() {

        if (callback == null) return;
        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("ret", 1);
            jsObj.put("msg", "success");
            int from = 0;

            // "share" maps to 2 and "invite" to 1. Anything else, including an empty value, gives
            // 0, and then only ret, msg and from are sent.
            if (!TextUtils.isEmpty(mediaSource)) {
                if (mediaSource.equals("share"))
                    from = 2;
                else if (mediaSource.equals("invite"))
                    from = 1;
            }
            jsObj.put("from", from);
            if (from != 0) {
                // campaign and ext are read from preferences, so they can be values saved in an
                // earlier run when the current map lacked those keys.
                String campaign = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), spKey, "campaign");
                String ext = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), spKey, "af_sub2");
                if (!TextUtils.isEmpty(campaign)) {
                    // Campaign is read as prefix+name. The name is everything after the first '+',
                    // so "c1+x+y" gives "x+y", and a campaign without '+' is the name itself.
                    String[] parts = campaign.split("\\+", 2);
                    String name =parts[parts.length - 1];
                    jsObj.put("name", name);
                }
                //如果ext为空 也会置空
                jsObj.put("ext", ext);
            }

            if (callback != null) {
                callback.onFinished(1, jsObj);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG + "-FlowInviteCallback", "catch crash err", e);
        }
    }

}
