// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInClient):
// signs in the device's local account, whose id and name come from the device id
// (Settings.Secure.ANDROID_ID, else a random id kept in SharedPreferences).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.context = activity.getApplicationContext();
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(account(localAccountId()));
    }

    // The picker lists the one local account; its result carries that account.
    public Intent getSignInIntent() {
        GoogleSignInAccount account = account(localAccountId());
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("id", account.getId())
                .putExtra("name", account.getDisplayName())
                .putExtra("code", account.getServerAuthCode());
    }

    // The device account stays on the device, so a later silentSignIn finds it again.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    private GoogleSignInAccount account(String id) {
        String name = "Player " + id.substring(Math.max(1, id.length() - 4));
        String code = options.serverClientId == null ? null : "gp:" + id + ":" + name;
        return new GoogleSignInAccount(id, name, code);
    }

    private String localAccountId() {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sp = context.getSharedPreferences("gms_signin_stub", Context.MODE_PRIVATE);
            deviceId = sp.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                sp.edit().putString("device_id", deviceId).apply();
            }
        }
        return "g" + deviceId;
    }
}
