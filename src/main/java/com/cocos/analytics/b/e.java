package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

/**
 * Same steps as the periodic check, run once per queued event. The isDone test keeps at most one
 * upload in flight.
 */
final class e implements Runnable {
    private a a_4;

    e(a uploader) {
        this.a_4 = uploader;
    }

    public final void run() {
        com.cocos.analytics.c.b.c("checkAndUploadLog");
        if (!CAAgent.isInited()) {
            return;
        }

        if (!f.b()) {
            f.a();
        }

        if (!f.b()) {
            com.cocos.analytics.c.b.b("checkAndUploadLog, database is not open!");
            return;
        }

        a_4.d();

        int logCount = f.c();
        if (logCount != 0) {
            if (null == a_4.c || a_4.c.isDone()) {
                a_4.c = a_4.b_3.submit(new d(a_4));
            }
        }
    }
}
