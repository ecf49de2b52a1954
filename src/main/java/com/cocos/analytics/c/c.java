/*
 * Posts log content to the analytics server and wraps its reply, with session and network helpers
 * alongside. postLog Base64-encodes the content and prefixes a 32-character SHA-1 checksum of the
 * encoded text plus a.appSecret(). It POSTs the result, and on HTTP 200 builds a c from the JSON
 * body, whose status then drives isSuccess and isRetryable; every other outcome gives null. The
 * session helpers keep their values through e under the keys pause_time, session_id and
 * session_save_time; the times are in seconds. isNetworkAvailable and hasPermission check granted
 * permissions and the active network.
 */
package com.cocos.analytics.c;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.safedk.android.internal.partials.CocosPlayNetworkBridge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class c {
    /**
     * Set from the reply in the constructor. getInt throws JSONException when status is missing or
     * not a number, so a c is never built with a guessed status.
     */
    private int status = 0;

    public c(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        status = jsonObject.getInt("status");
        String errorMessage = "";
        // The four known codes only choose a log message; any other status, including 0, logs
        // nothing here.
        switch (status) {
            case 102:
                errorMessage = "app not exist";
                break;
            case 103:
                errorMessage = "app sign error";
                break;
            case 101:
                errorMessage = "missing appID";
                break;
            case 104:
                errorMessage = "json format invalid";
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            b.error("response failed: " + errorMessage);
        }
    }

    /**
     * Callers get null for a non-200 reply, a network or stream failure, or a body that is not
     * valid JSON with an int status. A returned c can still hold an error status.
     */
    public static c postLog(String content) {
        b.debug("post log: " + content);
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL("https://reportlog.cocos.com");
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // Read timeout 5 s, connect timeout 10 s; hitting either throws, which lands in the
            // catch and yields null.
            httpConn.setReadTimeout(5000);
            httpConn.setConnectTimeout(10000);
            httpConn.setDoOutput(true);
            httpConn.connect();

            DataOutputStream out = new DataOutputStream(CocosPlayNetworkBridge.urlConnectionGetOutputStream(httpConn));
            // getBytes() uses the platform default charset. Base64.DEFAULT breaks the output into
            // lines, so those newlines are sent and are also part of the hashed text.
            String encodedContent = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
            // A SHA-1 hex string is 40 characters, and only the first 32 are sent. If hashing
            // fails, sha1() returns "", substring throws and the post returns null.
            String checkSum = sha1(encodedContent + a.appSecret()).substring(0, 32);
            // No separator: the body is 32 hex characters followed directly by the Base64 text.
            // writeBytes keeps only the low byte of each char, which is enough here because both
            // parts are ASCII.
            out.writeBytes(checkSum + encodedContent);
            out.flush();
            out.close();

            int responseCode = CocosPlayNetworkBridge.httpUrlConnectionGetResponseCode(httpConn);
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(CocosPlayNetworkBridge.urlConnectionGetInputStream(httpConn), "UTF-8"));
                String line;
                StringBuilder response = new StringBuilder();
                // readLine drops line breaks, so a reply spread over several lines is joined into
                // one string before parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();
                return new c(response.toString());
            } else {
                b.error("response code = " + responseCode);
            }

        } catch (Exception e) {
            b.error(e);
        } finally {
            // also closes the streams an exception left open
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return null;
    }

    /**
     * Expired means more than 3600 s since pause_time. Example: pause_time 1000 and now 4600 give
     * elapsed 3600, not expired; now 4601 expires. A clock set back gives a negative elapsed and
     * false.
     */
    public static boolean isSessionExpired(Context context) {
        long now = System.currentTimeMillis() / 1000;
        e preferencesHelper = new e(context);
        long pauseTime = preferencesHelper.get("pause_time", 0L);
        // no pause time saved, so the session cannot have expired
        if (0 == pauseTime) {
            return false;
        }

        long elapsed = now - pauseTime;
        if (elapsed > 3600L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The session id is the MD5 hex of the device id followed by d.now(). It is stored, and the save
     * time is refreshed.
     */
    public static String newSessionId(Context context) {
        String deviceId = d.deviceId(context);
        String sessionId = md5(deviceId + d.now());
        e preferencesHelper = new e(context);
        preferencesHelper.put("session_id", sessionId);
        saveSessionTime(context);

        return sessionId;
    }

    private static String md5(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(value.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte item : digest) {
                // Masking turns a signed byte into 0..255 (-1 becomes 255, "ff"); without it
                // toHexString would give "ffffffff". Values under 16 get a leading 0 (10 becomes
                // "0a"), so the result is always 32 hex characters, or "" if hashing fails.
                int ch = item & 0xFF;
                if (ch < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(ch));
            }

            return sb.toString();
        } catch (Exception e) {
            b.error(e);
        }

        return "";
    }

    static String sha1(String token) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(token.getBytes());
            byte[] digest = md.digest();
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Same conversion as md5: 20 bytes, each written as two hex digits, give 40
                // characters. Byte 0x0f gives "f", which is padded to "0f".
                int v = digest[i] & 0xFF;
                String hx = Integer.toHexString(v);
                if (hx.length() < 2) {
                    stringBuffer.append(0);
                }

                stringBuffer.append(hx);
            }

            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {

        }

        return "";
    }

    public static void saveSessionTime(Context context) {
        long now = System.currentTimeMillis() / 1000;
        e preferencesHelper = new e(context);
        preferencesHelper.put("session_save_time", now);
    }

    public static boolean isNetworkAvailable(Context context) {
        if (null == context) {
            b.error("context is null");
            return false;
        }

        // Check for access to the internet
        if (!hasPermission(context, "android.permission.INTERNET")) {
            b.error("android.permission.INTERNET permission should be added into AndroidManifest.xml.");
            return false;
        }

        // Check that we can access network information
        ConnectivityManager gConnectivityMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (gConnectivityMgr == null) {
            return false;
        }

        // Checked before getActiveNetworkInfo, which needs ACCESS_NETWORK_STATE; a missing
        // permission returns false with a log line instead of reaching that call.
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            b.error("android.permission.ACCESS_NETWORK_STATE permission should be added into AndroidManifest.xml.");
            return false;
        }

        // If we can access network state, verify connection
        NetworkInfo gNetworkInfo = gConnectivityMgr.getActiveNetworkInfo();
        // Only isAvailable is tested; whether the network is connected is not checked.
        if (gNetworkInfo == null || !gNetworkInfo.isAvailable()) {
            b.warn("Network is not available.");
            return false;
        }

        return true;
    }

    static boolean hasPermission(Context context, String permission) {
        // False for a null context or an empty name. Otherwise the answer is the package manager's
        // grant check against this app's own package.
        if (context == null || permission.equals("")) {
            b.warn("Incorrect permission");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        int result = pm.checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * isSuccess() is true only for status 0. isRetryable() is false only for the four known error
     * codes, so an unknown non-zero status fails isSuccess() but passes isRetryable().
     */
    public boolean isSuccess() {
        return (status == 0);
    }

    public boolean isRetryable() {
        return !(status == 101 || status == 102 || status == 103 || status == 104);
    }
}
