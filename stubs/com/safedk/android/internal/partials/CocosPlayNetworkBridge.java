// Stand-in for SafeDK (ad-review instrumentation): wrappers it puts around network calls. Each
// passes straight through to the call it wraps.
package com.safedk.android.internal.partials;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class CocosPlayNetworkBridge {
    public static OutputStream urlConnectionGetOutputStream(URLConnection conn) throws IOException {
        return conn.getOutputStream();
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode();
    }

    public static InputStream urlConnectionGetInputStream(URLConnection conn) throws IOException {
        return conn.getInputStream();
    }
}
