/*
 * Loads Firebase Remote Config values and turns them into state that other SDK code reads through
 * this shared instance. init saves the first-open time as a user property, sets a 720-second
 * minimum fetch interval and starts a fetch. Its listener then applies the update rule, api_url,
 * login_types and the merged A/B JSON, and reports completion through the callback. getAbConfig
 * needs init to have created the Remote Config instance first. After an init fetch has succeeded
 * it answers from the cached merged JSON, and until then it fetches again.
 */
package com.qualetor.sdk.statistics;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.qualetor.sdk.analytics.AnalyticsModel.FlowFirebaseAnalytics;
import com.qualetor.sdk.commom.ApkInfo;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.fragment.UpdateDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * FirebaseRemoteConfig 模块
 */
public class FlowFirebaseRemoteConfig {

    /**
     * Created eagerly as one instance, so values set by init are the ones every getter returns.
     */
    private static FlowFirebaseRemoteConfig instance = new FlowFirebaseRemoteConfig();
    private static final String TAG = "[FlowFirebaseRemoteConfig]";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Merged A/B JSON text written by setAbTestConfig. It is "" until a merge succeeds or after
     * one fails, and getAbConfig then sends an empty object.
     */
    private String ab_content = "";
    public String ab_id = "";
    private String initConfig = "";
    private String apiUrl = "";
    private String loginTypes = "";
    /**
     * Set only by init's listener. getAbConfig's own fetch never sets it, so until an init fetch
     * succeeds every getAbConfig call fetches again.
     */
    private boolean configIsSuccessful = false; // firebase配置是否成功
    /**
     * Stays "0" until a successful fetch replaces it with the raw skip_third_adrevenue string.
     * That string is "" when the key is unset.
     */
    private String skipThirdAdRevenue = "0";//是否跳过三方广告收入上报
    /**
     * Only ever set to true. Once one fetch delivers an empty api_url, the flag stays true even if
     * a later fetch supplies a URL.
     */
    private boolean apiIsEmpty = false;//firebase后台设置的api_url是否为空
    //后台下发的登录方式
    private ArrayList<String> loginList = new ArrayList<>();

    public static FlowFirebaseRemoteConfig getInstance() {
        return instance;
    }

    public String getSkipThirdAdRevenue() {
        return skipThirdAdRevenue;
    }

    public String getLoginTypes() {
        return loginTypes;
    }

    /**
     * 初始化 获取firebase后台的设置
     */
    public void init(final Activity mainActivity, final QualetorSdkCallback callback) {
        // A null activity returns without invoking the callback, so the caller gets no completion
        // for this call.
        if (mainActivity == null) {
            LogUtil.e(TAG + "init err", new Throwable("FirebaseRemoteConfig init fail , activity is null"));
            return;
        }
        try {
            if (mFirebaseRemoteConfig == null) {
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            }
            /**
             * 统计用户分类,放在init里,且优先执行此处
             */
            setUserType(mainActivity);
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()

                    //12 分钟获取一次
                    .setMinimumFetchIntervalInSeconds(720L)
                    .build();
            // The fetch, activate and getAll calls start work without waiting on their tasks. The
            // values used below come only from the fetchAndActivate listener.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.fetch();
            /*
             应用已获取的 Remote Config 参数值
             */
            mFirebaseRemoteConfig.activate();
            /*
             参数值会存储在内存中，您可以使用 getAll() 或 getValue(String) 获取设备上缓存的这些值
             */
            mFirebaseRemoteConfig.getAll();

            /*获取之前设置的默认值和 inapp 值并激活远程配置数据 ,添加获取结果的监听器*/
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(mainActivity, new OnCompleteListener<Boolean>() {
                        // The listener is registered against the activity, so the Tasks API drops
                        // it if the activity stops first. In that case neither the config handling
                        // nor the callback runs.
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            try {
                                // This result decides whether later getAbConfig calls answer from
                                // ab_content without fetching.
                                configIsSuccessful = task.isSuccessful();
                                if (configIsSuccessful) {
                                    // This is a local variable, so the initConfig field is not
                                    // written here. Its expected form is "min,max,url", which
                                    // setUpdateConfig parses.
                                    String initConfig = mFirebaseRemoteConfig.getString("update");
                                    String apiUrlConfig = mFirebaseRemoteConfig.getString("api_url");
                                    loginTypes = mFirebaseRemoteConfig.getString("login_types");
                                    String defaultAbcontent = mFirebaseRemoteConfig.getString("js_content");
                                    skipThirdAdRevenue = mFirebaseRemoteConfig.getString("skip_third_adrevenue");
                                    LogUtil.d(TAG + "skip_third_adrevenue:" + skipThirdAdRevenue);

                                    LogUtil.d(TAG + "initConfig:" + initConfig);
                                    LogUtil.d(TAG + "apiUrl:" + apiUrlConfig);
                                    LogUtil.d(TAG + "loginTypes:" + loginTypes);
                                    LogUtil.d(TAG + "js_content:" + defaultAbcontent);

                                    //如果当前版本在配置的版本区间内 则display dialog
                                    setUpdateConfig(mainActivity, initConfig);
                                    //设置Api Url
                                    setApiUrlConfig(apiUrlConfig);
                                    //设置 login types
                                    setLoginTypesConfig(loginTypes);
                                    //设置 ab_test
                                    ab_id = mFirebaseRemoteConfig.getString("ab_id");
                                    String abContent = mFirebaseRemoteConfig.getString("ab_content");
                                    //设置ab 配置
                                    setAbTestConfig(abContent, defaultAbcontent);

                                    LogUtil.d(TAG + "ab_id:" + ab_id);
                                    LogUtil.d(TAG + "abcontent:" + abContent);

                                } else {
                                    Exception exception = task.getException();
                                    if (exception == null) {
                                        LogUtil.e(TAG + "remoteConfigException", new Throwable("remoteConfig exception 並且exception為null"));
                                    } else {
                                        LogUtil.e(TAG + "remoteConfigException", exception);
                                    }

                                }
                            } catch (Throwable e) {
                                LogUtil.e(TAG + "init onComplete", "catch crash err", e);
                            }
                            // Runs after success, after failure and after caught errors alike,
                            // always with code 1 and an empty object. The callback therefore
                            // signals completion, not success, and callers read results through
                            // the getters.
                            JSONObject jsObj = new JSONObject();
                            callback.onFinished(1, jsObj);
                        }
                    });

        } catch (Throwable e) {
            // The same completion is reported if setting up the fetch throws.
            JSONObject jsObj = new JSONObject();
            callback.onFinished(1, jsObj);
            LogUtil.e(TAG + "init", "catch crash err", e);
        }

    }

    /**
     * 设置用 统计信息
     *
     * @param mainActivity
     */
    private void setUserType(Activity mainActivity) {
        SpUtil spUtil = SpUtil.getInstance();
        // The first-open time is saved once and reused on later inits, so the user property always
        // carries the first value.
        String spStr = spUtil.getSpData(mainActivity, "userdefaults", "flow_fopen_time");
        if (TextUtils.isEmpty(spStr)) {
            spStr = TimeUtil.unixTimeString();
            spUtil.saveSp(mainActivity, "userdefaults", "flow_fopen_time", spStr);
        }
        FlowFirebaseAnalytics.getInstance().setFirebaseUserProperty("flow_fopen_time", spStr);

    }

    /**
     * 获取ab test 配置
     */
    public void getAbConfig(final Activity appActivity, final QualetorSdkCallback callback) {
        //配置已获取成功时 直接返回
        if (configIsSuccessful) {
            // The response has the shape {"ret":1,"msg":"success","content":merged object or {}}.
            // If building it throws, the error is swallowed and the callback is not invoked.
            try {
                JSONObject resultObj = new JSONObject();
                resultObj.put("ret", 1);
                resultObj.put("msg", "success");
                if (TextUtils.isEmpty(ab_content)) {
                    resultObj.put("content", new JSONObject());
                } else {
                    resultObj.put("content", new JSONObject(ab_content));
                }

                callback.onFinished(1, resultObj);
            } catch (Throwable e) {

            }
            return;
        }
        // Needs init to have run, because mFirebaseRemoteConfig is only created there.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(appActivity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Values are read whether or not the task succeeded. A failed fetch
                        // therefore yields previously activated or default values, and ab_id and
                        // ab_content are overwritten either way.
                        ab_id = mFirebaseRemoteConfig.getString("ab_id");
                        String abContent = mFirebaseRemoteConfig.getString("ab_content");
                        setAbTestConfig(abContent, mFirebaseRemoteConfig.getString("js_content"));
                        try {
                            JSONObject resultObj = new JSONObject();
                            resultObj.put("ret", 1);
                            resultObj.put("msg", "success");
                            if (TextUtils.isEmpty(ab_content)) {
                                resultObj.put("content", new JSONObject());
                            } else {
                                resultObj.put("content", new JSONObject(ab_content));
                            }
                            callback.onFinished(1, resultObj);
                        } catch (Throwable e) {

                        }
                    }
                });
    }


    /**
     * Merges the remote ab_content over js_content. Keys from the remote value win, and defaults
     * only fill keys it lacks. Example: ab {"a":1} with default {"a":0,"b":2} gives {"a":1,"b":2}.
     * An empty abContent takes the defaults alone, and an unparsable default then gives {}. An
     * unparsable abContent leaves ab_content empty.
     */
    private void setAbTestConfig(String abContent, String defaultAbcontent) {
        try {
            // An empty value takes the defaults alone.
            if (TextUtils.isEmpty(abContent)) {
                abContent = "{}";
            }
            JSONObject jsObj = new JSONObject(abContent);
            //默认的js值
            JSONObject defaultObj = null;
            if (!defaultAbcontent.isEmpty()) {
                try {
                    defaultObj = new JSONObject(defaultAbcontent);
                } catch (Throwable e) {

                }
            }
            //取默认配置内有,后台没有的值
            if (defaultObj != null) {
                Iterator<String> it = defaultObj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // has() also counts a key whose remote value is JSON null, so such a key is
                    // not replaced by its default.
                    if (!jsObj.has(key)) {
                        jsObj.put(key, defaultObj.get(key));
                    }
                }
            }
            ab_content = jsObj.toString();
        } catch (Throwable e) {
            LogUtil.e("setAbTestConfig", "catch crash err", e);
            ab_content = "";
        }
    }


    /**
     * 设置 更新dialog config
     *
     * @param updateConfig
     */
    private void setUpdateConfig(Activity appActivity, String updateConfig) {
        if (updateConfig.isEmpty()) return;
        try {
            // The limit of 3 keeps commas inside the URL in the third part, so "1.0,2.0,a,b" gives
            // URL "a,b". An empty first part is allowed and parses to min 0.
            String[] updateArr = updateConfig.split(",", 3);
            if (updateArr.length != 3) {
                throw new Exception("updateConfig 不能分割成长度为3的数组 updateConfig:" + updateConfig);
            }
            if (updateArr[1].isEmpty() || updateArr[2].isEmpty()) {
                throw new Exception("updateConfig max 或 url 为空 updateConfig:" + updateConfig);
            }
            //Firebase下发的 最低版本号
            int minApk = parseVer(updateArr[0]);
            //Firebase下发的 最高版本号
            int maxApk = parseVer(updateArr[1]);
            //当前APK版本
            int apkVer = parseVer(ApkInfo.getApkVersion(appActivity));
            // Catches a max that is all zeros or fails at its first part.
            if (maxApk == 0) {
                throw new Exception("updateConfig max 解析后为0 updateConfig:" + updateConfig);
            }
            // Both bounds are exclusive. With "1.0,2.0,u", versions 1.0 and 2.0 show no dialog,
            // while 1.5 does.
            if (minApk < apkVer && apkVer < maxApk) {
                showUpdateFragment(appActivity, updateArr[2]);
            }
        } catch (Throwable e) {
            LogUtil.e(TAG + "updateConfig", "catch crash err", e);
        }

    }

    /**
     * 解析版本数字
     *
     * @param ver
     * @return
     */
    private int parseVer(String ver) {
        if (ver.isEmpty()) return 0;
        int r = 0;
        try {
            // Each dotted part acts as one base-100 digit, so parts of 100 or more spill into the
            // next place: "1.100" and "2.0" both give 200.
            String[] ss = ver.split("\\.");
            for (int i = 0; i < ss.length; i++) {
                r += Integer.parseInt(ss[i]) * Math.pow(100, ss.length - 1 - i);
            }
            LogUtil.d(TAG + "parseVer:" + r);
        } catch (Throwable e) {
            // A part that fails to parse stops the loop but keeps the sum so far, so "1.x" returns
            // 100.
            LogUtil.e(TAG + "parseVer_err", e);
        }
        return r;
    }

    /**
     * 设置 初始配置
     */
    private void setInitConfig(String initConfig, Activity appActivity) {
        if (!TextUtils.isEmpty(initConfig)) {
            //分割配置 v用
            String[] param = initConfig.split(",");
            if (!TextUtils.isEmpty(param[1])) {
                String apkVer = ApkInfo.getApkVersion(appActivity);
                try {
                    // Here dots are simply dropped, so "1.10" becomes 110 and "1.2.0" becomes 120.
                    // With an empty min, any version below max shows the dialog.
                    int max = Integer.parseInt(param[1].replace(".", ""));
                    int current = Integer.parseInt(apkVer.replace(".", ""));
                    //如果没设置最小值
                    if (TextUtils.isEmpty(param[0])) {
                        if (max > current) {
                            showUpdateFragment(appActivity, param[2]);
                        }
                        return;
                    }
                    int min = Integer.parseInt(param[0].replace(".", ""));
                    if (min < current && current < max) {
                        showUpdateFragment(appActivity, param[2]);
                    }

                } catch (Throwable e) {
                    LogUtil.e("setInitConfig", e);
                }

            }
        }
    }

    /**
     * 弹出 update界面
     *
     * @param appActivity
     * @param url
     */
    private void showUpdateFragment(Activity appActivity, String url) {
        try {
            UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
            // Back is disabled, so the dialog cannot be dismissed with the back button.
            updateDialogFragment.setBackPressEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            updateDialogFragment.setBundleInfo(bundle);
            FragmentManager manager = appActivity.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // Added without a container view and with an empty tag, so the fragment is shown only
            // as a dialog.
            ft.add(updateDialogFragment, "");
            // commitAllowingStateLoss commits even after the activity has saved its state, instead
            // of throwing IllegalStateException. In exchange, the dialog may not come back after
            // the activity is restored.
            ft.commitAllowingStateLoss();
        } catch (Throwable e) {
            LogUtil.e(TAG + "showUpdateFragment", "catch crash err", e);
        }

    }

    /**
     * 后台设置的 api_url 是否为空
     */

    public boolean getIsApiEmpty() {
        return apiIsEmpty;
    }

    /**
     * 返回Url Config 设置的url
     *
     * @return
     */
    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * 设置 ApiUrlConfig
     */

    public void setApiUrlConfig(String apiUrl) {
        try {
            // A non-empty value replaces apiUrl. An empty value leaves the previous URL in place
            // and sets apiIsEmpty.
            if (!TextUtils.isEmpty(apiUrl)) {
                LogUtil.d(TAG + "setApiUrlConfig start apiUrlConfig:" + apiUrl);
                this.apiUrl = apiUrl;
            } else {
                apiIsEmpty = true;
            }
        } catch (Throwable e) {
            LogUtil.e("setApiUrlConfig", "catch crash err", e);
        }
    }

    public ArrayList<String> getLoginList() {
        // Returns the live list, not a copy, so callers see later additions.
        return loginList;
    }

    /**
     * 设置login types
     */

    public void setLoginTypesConfig(String loginTypesConfig) {
        try {
            if (!TextUtils.isEmpty(loginTypesConfig)) {
                String[] loginTypeList = loginTypesConfig.split(",");
                // Appends without clearing or removing duplicates, so two fetches of "a,b" give
                // [a, b, a, b]. Entries are not trimmed, so "a, b" yields "a" and " b".
                loginList.addAll(Arrays.asList(loginTypeList));
            }
        } catch (Throwable e) {
            LogUtil.e("setLoginTypesConfig", "catch crash err", e);
        }
    }
}
