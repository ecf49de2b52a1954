// Stand-in for Firebase Installations (com.google.firebase.installations.FirebaseInstallations):
// this app installation's id, made once and kept in the app's SharedPreferences (in memory
// when no application is there yet).
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * The id is a random string made locally rather than registered with the Installations server, and
 * getToken's result holds no token string.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private String id;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return Tasks.forResult(id());
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forResult(new InstallationTokenResult());
    }

    private synchronized String id() {
        if (id != null) {
            return id;
        }
        Application app = ActivityThread.currentApplication();
        SharedPreferences sp = app == null ? null : app.getSharedPreferences("firebase_installations_stub", Context.MODE_PRIVATE);
        id = sp == null ? null : sp.getString("fid", null);
        if (id == null) {
            id = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 21);
            if (sp != null) {
                sp.edit().putString("fid", id).apply();
            }
        }
        return id;
    }
}
