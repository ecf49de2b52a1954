// Stand-in for the Facebook SDK (sign-in): logs in the device's local user, whose id is made once
// and kept in SharedPreferences, and posts onSuccess to the registered callback on the main
// thread. The token is "fb:<user id>:<name>" (the form the Firebase Auth stand-in reads), the same
// for the same user. logOut clears the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String userId = localUserId(activity);
        final AccessToken token = new AccessToken("fb:" + userId + ":FB User " + userId.substring(userId.length() - 4), userId, permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String localUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String userId = sp.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + Math.abs(new SecureRandom().nextLong() % 900000000000000L));
            sp.edit().putString("user_id", userId).apply();
        }
        return userId;
    }
}
