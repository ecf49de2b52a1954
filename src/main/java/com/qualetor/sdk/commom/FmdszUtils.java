package com.qualetor.sdk.commom;

import android.util.Base64;

import com.Encrypt1;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsUtils;

public class FmdszUtils {

    private static FmdszUtils instance = new FmdszUtils();
    private static Encrypt1 bnFmdsz = null;

    /**
     * Creates the shared Encrypt1 on first call. encode and decode depend on this having run.
     */
    public static FmdszUtils getFmdszUtils() {
        if (bnFmdsz == null) {
            bnFmdsz = new Encrypt1();
        }
        return instance;
    }


    public String encode(String input) {
        String result = "";
        try {
            // Passes the AnalyticsUtils class name in slash form,
            // "com/qualetor/sdk/analytics/AnalyticsUtils", along with the current time in
            // milliseconds as text.
            String methodName = AnalyticsUtils.class.getName().replace(".", "/");
            result = bnFmdsz.textEncode(
                    QualetorApplication.getApp(),
                    input,
                    System.currentTimeMillis() + "",
                    methodName
            );
        } catch (Throwable e) {
        }
        return result;
    }


    public String decode(String result) {
        String baseDate = "";
        try {
            // Skips the first two characters before textDecode, then Base64-decodes the output.
            // Any failure, including short or null input, returns "".
            baseDate = bnFmdsz.textDecode(
                    QualetorApplication.getApp(),
                    result.substring(2, result.length())
            );
            baseDate = new String(Base64.decode(baseDate, Base64.NO_WRAP));
        } catch (Throwable ignored) {
        }
        return baseDate;
    }

}
