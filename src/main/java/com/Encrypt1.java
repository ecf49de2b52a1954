package com;

import android.content.Context;
import android.util.Base64;

import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's field encoding: RC4 keyed with the FLOW_APP_KEY meta-data, through commom.RC4.
 */
public class Encrypt1 {

    /**
     * Base64 of RC4(plain). time and className are accepted as the callers pass them.
     */
    public String textEncode(Context context, String plain, String time, String className) {
        return RC4.encodeRC4(plain, MyCommon.getAppKey(context));
    }

    /**
     * Base64 (NO_WRAP) of the UTF-8 text that RC4 decoding of s gives.
     */
    public String textDecode(Context context, String s) {
        String plain = RC4.decodeRC4(s, MyCommon.getAppKey(context));
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
