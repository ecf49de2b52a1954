// Stand-in for Firebase Analytics (Google's servers can't be had): user id, user properties and
// events are printed, one line each. The app instance id is made once and kept in
// SharedPreferences; its task is already complete.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Unlike the real class, events, user id and user properties are only printed to standard output
 * and never sent to Analytics; the app instance id is a random hex string kept in
 * SharedPreferences.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            FirebaseApp.initializeApp(context);
            instance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        print("userProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        print("userId " + id);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("event ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : params.keySet()) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        print(sb.append('}').toString());
    }

    public synchronized Task<String> getAppInstanceId() {
        SharedPreferences sp = context.getSharedPreferences("stub_firebase_analytics", Context.MODE_PRIVATE);
        String id = sp.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("app_instance_id", id).commit();
        }
        return Tasks.forResult(id);
    }

    private static void print(String line) {
        System.out.println("FirebaseAnalytics " + line);
        System.out.flush();
    }
}
