package com.qualetor.sdk.netword;

import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.manager.FlowHwSdkManager;
import com.qualetor.sdk.statistics.FlowFirebaseRemoteConfig;

/**
 * The API region (a bare name such as "eu", no "-") and the API host.
 */
public class IntenetUtil {

    private static final String SP_NAME = "api_region";
    private static final String SP_KEY = "api_region";

    /**
     * The stored region, else the region field of APP_PARAM_1, else "".
     */
    public static String getApiRegion() {
        String region = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), SP_NAME, SP_KEY);
        if (TextUtils.isEmpty(region)) {
            try {
                region = FlowHwSdkManager.getInstance().getFlowAppParamEntity().getDefApiRegionParam();
            } catch (Throwable ignored) {
            }
        }
        return region == null ? "" : region;
    }

    public static void setApiRegion(String region) {
        SpUtil.getInstance().saveSp(QualetorApplication.getApp(), SP_NAME, SP_KEY, region == null ? "" : region);
    }

    /**
     * API host without scheme: remote config api_url, else SdkUrlApi.SDK_DOMAIN.
     */
    public static String getApiUrl() {
        String apiUrl = FlowFirebaseRemoteConfig.getInstance().getApiUrl();
        return TextUtils.isEmpty(apiUrl) ? SdkUrlApi.SDK_DOMAIN : apiUrl;
    }
}
