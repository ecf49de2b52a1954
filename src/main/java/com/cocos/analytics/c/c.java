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

/**
 * Holds the status of one server reply. The static helpers post logs and keep session values in
 * preferences.
 */
public class c {
    private int a_4 = 0;

    /**
     * Throws JSONException when the reply is not a JSON object with an integer "status". Only 101
     * to 104 are logged; other codes pass silently.
     */
    public c(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        a_4 = jsonObject.getInt("status");
        String errorMessage = "";
        switch (a_4) {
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
            b.b("response failed: " + errorMessage);
        }
    }

    /**
     * Returns null on any non-200 reply or any exception. The body is the 32-character checksum
     * followed directly by the Base64 text, with no separator.
     */
    public static c b(String content) {
        b.c("post log: " + content);
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL("https://reportlog.cocos.com");
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // Waits up to 10 s to connect and 5 s per read.
            httpConn.setReadTimeout(5000);
            httpConn.setConnectTimeout(10000);
            httpConn.setDoOutput(true);
            httpConn.connect();

            DataOutputStream out = new DataOutputStream(CocosPlayNetworkBridge.urlConnectionGetOutputStream(httpConn));
            // getBytes() uses the platform default charset. Base64.DEFAULT wraps lines every 76
            // characters and appends a newline, and the checksum covers those breaks too.
            String encryptContent = Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
            // A SHA-1 hex string is 40 characters, and only the first 32 are sent. If hashing
            // fails, a() returns "", substring throws and the post returns null.
            String checkSum = a(encryptContent + a.c()).substring(0, 32);
            out.writeBytes(checkSum + encryptContent);
            out.flush();
            out.close();

            int responseCode = CocosPlayNetworkBridge.httpUrlConnectionGetResponseCode(httpConn);
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(CocosPlayNetworkBridge.urlConnectionGetInputStream(httpConn), "UTF-8"));
                String line;
                StringBuilder response = new StringBuilder();
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();
                return new c(response.toString());
            } else {
                b.b("response code = " + responseCode);
            }

        } catch (Exception e) {
            b.a(e);
        } finally {
            // also closes the streams an exception left open
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return null;
    }

    /**
     * True only when a pause time is saved and more than 3600 s have passed, counted in seconds.
     * For example, paused at 1000 and now 4601 gives 3601, which is expired; exactly 3600 is not.
     */
    public static boolean b(Context context) {
        long previ = System.currentTimeMillis() / 1000;
        e preferencesHelper = new e(context);
        long prev_time = preferencesHelper.b("pause_time", 0L);
        // no pause time saved, so the session cannot have expired
        if (0 == prev_time) {
            return false;
        }

        long length = previ - prev_time;
        if (length > 3600L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The session id is the MD5 hex of the device id followed by d.c(). It is stored, and the save
     * time is refreshed.
     */
    public static String c(Context context) {
        String deviceId = d.d(context);
        String str = c(deviceId + d.c());
        e preferencesHelper = new e(context);
        preferencesHelper.a("session_id", str);
        d(context);

        return str;
    }

    /**
     * Lowercase hex MD5, 32 characters on success because of the zero padding: byte 0x0A gives
     * "0a", not "a". Returns "" if hashing fails.
     */
    private static String c(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(value.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte item : digest) {
                int ch = item & 0xFF;
                if (ch < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(ch));
            }

            return sb.toString();
        } catch (Exception e) {
            b.a(e);
        }

        return "";
    }

    /**
     * Lowercase hex SHA-1 of 40 characters, or "" if SHA-1 is unavailable.
     */
    static String a(String token) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(token.getBytes());
            byte[] digest = md.digest();
            StringBuilder stringBuffer = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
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

    public static void d(Context context) {
        long previ = System.currentTimeMillis() / 1000;
        e preferencesHelper = new e(context);
        // Stored in seconds, matching the seconds used by the expiry check.
        preferencesHelper.a("session_save_time", previ);
    }

    /**
     * Checks run in order: context, INTERNET permission, connectivity service, then
     * ACCESS_NETWORK_STATE. The last must pass before getActiveNetworkInfo, which requires it.
     */
    public static boolean a(Context context) {
        if (null == context) {
            b.b("context is null");
            return false;
        }

        // Check for access to the internet
        if (!a(context, "android.permission.INTERNET")) {
            b.b("android.permission.INTERNET permission should be added into AndroidManifest.xml.");
            return false;
        }

        // Check that we can access network information
        ConnectivityManager gConnectivityMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (gConnectivityMgr == null) {
            return false;
        }

        if (!a(context, "android.permission.ACCESS_NETWORK_STATE")) {
            b.b("android.permission.ACCESS_NETWORK_STATE permission should be added into AndroidManifest.xml.");
            return false;
        }

        // If we can access network state, verify connection
        NetworkInfo gNetworkInfo = gConnectivityMgr.getActiveNetworkInfo();
        if (gNetworkInfo == null || !gNetworkInfo.isAvailable()) {
            b.d("Network is not available.");
            return false;
        }

        return true;
    }

    static boolean a(Context context, String permission) {
        if (context == null || permission.equals("")) {
            b.d("Incorrect permission");
            return false;
        }

        PackageManager pm = context.getPackageManager();
        int result = pm.checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * a() is true only for status 0. b() is false only for the four known error codes, so an
     * unknown non-zero status fails a() but passes b().
     */
    public boolean a() {
        return (a_4 == 0);
    }

    public boolean b() {
        return !(a_4 == 101 || a_4 == 102 || a_4 == 103 || a_4 == 104);
    }
}
