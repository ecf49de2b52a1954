package com.cocos.analytics.b;

import android.content.Context;

import com.cocos.analytics.CAAgent;

final class HeartbeatTask implements Runnable {
    private Uploader uploader;

    HeartbeatTask(Uploader uploader) {
        this.uploader = uploader;
    }

    public final void run() {
        // The heartbeat is queued only while the flag set by startHeartbeat() is on, at most once per 60 s
        // cycle.
        if (uploader.heartbeatOn) {
            com.cocos.analytics.c.b.debug("send heartbeat event");

            Context context = CAAgent.sharedInstance().getContext();
            if (null != context) {
                uploader.addEvent(new com.cocos.analytics.a.e(context));
            }
        }
    }
}
