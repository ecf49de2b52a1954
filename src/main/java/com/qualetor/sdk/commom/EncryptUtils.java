/*
 * Wraps text encoding and decoding around an Encrypt1 object that getEncryptUtils creates lazily;
 * both methods return an empty string on any failure.
 */
package com.qualetor.sdk.commom;

import android.util.Base64;

import com.Encrypt1;
import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.analytics.AnalyticsUtils;

public class EncryptUtils {

    private static EncryptUtils instance = new EncryptUtils();
    private static Encrypt1 encrypt = null;

    public static EncryptUtils getEncryptUtils() {
        // encrypt is assigned only here, so encode and decode work only after this method has run;
        // otherwise they throw inside their try and return an empty string.
        if (encrypt == null) {
            encrypt = new Encrypt1();
        }
        return instance;
    }


    public String encode(String input) {
        String result = "";
        try {
            // Passes the AnalyticsUtils class name in slash form,
            // "com/qualetor/sdk/analytics/AnalyticsUtils", along with the current time in
            // milliseconds as text.
            String className = AnalyticsUtils.class.getName().replace(".", "/");
            result = encrypt.textEncode(
                    QualetorApplication.getApp(),
                    input,
                    System.currentTimeMillis() + "",
                    className
            );
        } catch (Throwable e) {
        }
        return result;
    }


    public String decode(String result) {
        String decoded = "";
        try {
            // The first two characters of the input are skipped before decoding, so a string
            // shorter than two characters fails and gives an empty string.
            decoded = encrypt.textDecode(
                    QualetorApplication.getApp(),
                    result.substring(2, result.length())
            );
            // The decoded text is Base64, so it is decoded again here and read with the platform
            // default charset.
            decoded = new String(Base64.decode(decoded, Base64.NO_WRAP));
        } catch (Throwable ignored) {
        }
        return decoded;
    }

}
