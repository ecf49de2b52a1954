package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

/**
 * Periodic check: it opens the database if needed and flushes buffered events. It starts an upload
 * only when rows exist and no earlier upload is still running.
 */
final class b implements Runnable {
    private a a_4;

    b(a uploader) {
        this.a_4 = uploader;
    }

    public final void run() {
        com.cocos.analytics.c.b.c("checkAndUploadLog");
        if (!CAAgent.isInited()) {
            return;
        }

        // One reopen attempt, then give up until the next run.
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
