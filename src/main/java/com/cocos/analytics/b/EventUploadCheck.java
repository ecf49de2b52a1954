/*
 * Runnable that starts an upload of stored logs. It does nothing until the agent is inited and
 * store f is open, then has the uploader flush and submits task d when rows remain.
 */
package com.cocos.analytics.b;

import com.cocos.analytics.CAAgent;

final class EventUploadCheck implements Runnable {
    private Uploader uploader;

    EventUploadCheck(Uploader uploader) {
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

        // open() catches and logs its own failure and returns early with no context, so the store
        // may still be closed here.
        if (!f.isOpen()) {
            com.cocos.analytics.c.b.error("checkAndUploadLog, database is not open!");
            return;
        }

        uploader.flushEvents();

        int logCount = f.count();
        if (logCount != 0) {
            // Only one upload task runs at a time: a new one starts only when none was submitted
            // or the last has finished.
            if (null == uploader.uploadFuture || uploader.uploadFuture.isDone()) {
                uploader.uploadFuture = uploader.uploadExecutor.submit(new d(uploader));
            }
        }
    }
}
