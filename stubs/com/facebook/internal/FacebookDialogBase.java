// Stand-in for the Facebook SDK (sharing, game requests): what its dialogs share. The stand-in can
// always show; show prints the content and posts onSuccess to the registered callback on the main
// thread.
package com.facebook.internal;

import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {

    private FacebookCallback<RESULT> callback;

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
    }

    public boolean canShow(CONTENT content) {
        return true;
    }

    public void show(CONTENT content) {
        System.out.println("[Facebook] " + getClass().getSimpleName() + " " + content);
        final RESULT result = result();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    protected abstract RESULT result();
}
