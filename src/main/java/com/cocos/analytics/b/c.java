package com.cocos.analytics.b;

import android.content.Context;

import com.cocos.analytics.CAAgent;

final class c implements Runnable {
    private a a_4;

    c(a uploader) {
        this.a_4 = uploader;
    }

    public final void run() {
        // The heartbeat is queued only while the flag set by a.c() is on, at most once per 60 s
        // cycle.
        if (a_4.f_3) {
            com.cocos.analytics.c.b.c("send heartbeat event");

            Context context = CAAgent.sharedInstance().getContext();
            if (null != context) {
                a_4.a(new com.cocos.analytics.a.e(context));
            }
        }
    }
}
