package com.cocos.analytics.c;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cocos.analytics.CAAgent;

/**
 * The app's analytics id and secret, from the application meta-data COCOS_APP_ID and
 * COCOS_APP_SECRET ("" when absent).
 */
public class a {

    public static String a() {
        return b("COCOS_APP_ID");
    }

    // the app secret, part of the checksum of each post
    public static String appSecret() {
        return b("COCOS_APP_SECRET");
    }

    private static String b(String name) {
        Context context = CAAgent.sharedInstance().getContext();
        if (context == null) {
            return "";
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get(name) != null) {
                return String.valueOf(metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            b.error(e);
        }
        return "";
    }
}
