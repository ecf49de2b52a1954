/*
 * Checks for stored logs and starts their upload. It stops before the agent is inited or while
 * store f stays closed; otherwise the uploader flushes and task d is submitted if f still holds
 * rows.
 */
package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

final class PeriodicUploadCheck implements Runnable {
    private Uploader uploader;

    PeriodicUploadCheck(Uploader uploader) {
        this.uploader = uploader;
    }

    public final void run() {
        com.cocos.analytics.c.b.debug("checkAndUploadLog");
        if (!CAAgent.isInited()) {
            return;
        }

        if (!f.isOpen()) {
            f.open();
        }

        // The second check is needed because open() can fail quietly, with db left unset or no
        // agent context.
        if (!f.isOpen()) {
            com.cocos.analytics.c.b.error("checkAndUploadLog, database is not open!");
            return;
        }

        uploader.flushEvents();

        // With zero rows, no task is submitted.
        int logCount = f.count();
        if (logCount != 0) {
            if (null == uploader.uploadFuture || uploader.uploadFuture.isDone()) {
                uploader.uploadFuture = uploader.uploadExecutor.submit(new d(uploader));
            }
        }
    }
}
