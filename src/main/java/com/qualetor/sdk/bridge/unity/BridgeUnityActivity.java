/*
 * Runs the Unity player inside a host activity and hands each lifecycle, permission,
 * activity-result, new-intent and window-focus event to the QualetorPlatform singleton. Each
 * platform call receives this activity as its first argument.
 */
package com.qualetor.sdk.bridge.unity;

import android.content.Intent;
import android.os.Bundle;

import com.qualetor.sdk.QualetorPlatform;
import com.qualetor.sdk.api.QualetorDefCallback;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

/**
 * Forwards every Activity lifecycle callback to the QualetorPlatform singleton, always after the
 * UnityPlayerActivity super call, so the Unity player has handled each event before the platform
 * sees it.
 */
public class BridgeUnityActivity extends UnityPlayerActivity {
    /**
     * The platform is set up only after the Unity player has built its view, so the platform can
     * use an activity that is already initialised.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QualetorPlatform.getInstance().onCreate(this);
    }

    /**
     * Permission results reach the platform with the original request code, so the platform can
     * match them to the requests it made itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QualetorPlatform.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        QualetorPlatform.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback ignores its result, so any ret code or message that the platform reports on
        // resume is dropped here.
        QualetorPlatform.getInstance().onResume(this,new QualetorDefCallback() {
            @Override
            public void onFinished(int ret, JSONObject msg) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        QualetorPlatform.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        QualetorPlatform.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QualetorPlatform.getInstance().onDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        QualetorPlatform.getInstance().onRestart(this);
    }

    /**
     * Activity results, such as those from a store or sign-in screen, are passed on unchanged with
     * their request and result codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QualetorPlatform.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        QualetorPlatform.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        QualetorPlatform.getInstance().onWindowFocusChanged(this, hasFocus);
    }
}
