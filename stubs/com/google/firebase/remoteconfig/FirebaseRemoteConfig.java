// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig):
// a fetch reads the template /remote_config.json from the class path (at most once per minimum
// fetch interval); activate makes the fetched values the ones getString answers ("" when a key
// is missing); a system property remote_config.<key> set by the run takes the place of that key's
// template value. Task listeners run on the main thread.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Values come from /remote_config.json on the class path instead of the Remote Config server, each
 * overridable by a system property, and a failed read fails the fetch task.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private long minimumFetchIntervalMillis = 12 * 60 * 60 * 1000L;
    private long lastFetchTime;
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000L;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch() {
        try {
            long now = System.currentTimeMillis();
            if (fetched == null || now - lastFetchTime >= minimumFetchIntervalMillis) {
                fetched = readTemplate();
                lastFetchTime = now;
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Boolean> activate() {
        return Tasks.forResult(activateFetched());
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch();
        if (!fetch.isSuccessful()) {
            return Tasks.forException(fetch.getException());
        }
        return Tasks.forResult(activateFetched());
    }

    public synchronized Map<String, String> getAll() {
        return new HashMap<>(active);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    private boolean activateFetched() {
        if (fetched == null || fetched.equals(active)) {
            return false;
        }
        active = new HashMap<>(fetched);
        return true;
    }

    private static Map<String, String> readTemplate() throws Exception {
        InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.json");
        if (in == null) {
            throw new IllegalStateException("remote_config.json is not on the class path");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // Non-string template values become their JSON text, so nested objects come back as
            // JSON strings.
            values.put(key, System.getProperty("remote_config." + key, String.valueOf(json.get(key))));
        }
        return values;
    }
}
