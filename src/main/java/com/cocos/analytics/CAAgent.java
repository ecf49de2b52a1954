package com.cocos.analytics;

import android.content.Context;

/**
 * Entry of the analytics: init(Context) keeps the application context, opens a new session and
 * starts the event pipeline with its heartbeat.
 */
public class CAAgent {

    private static final CAAgent instance = new CAAgent();
    private static volatile boolean inited = false;
    private volatile Context context;

    private CAAgent() {
    }

    public static CAAgent sharedInstance() {
        return instance;
    }

    public static boolean isInited() {
        return inited;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Only the first call starts the agent.
     */
    public static synchronized void init(Context context) {
        if (inited) {
            return;
        }
        instance.context = context.getApplicationContext();
        com.cocos.analytics.c.c.newSessionId(instance.context);
        // The pipeline's scheduler keeps it running: stored logs are uploaded every 30 s and a
        // heartbeat is queued every 60 s.
        new com.cocos.analytics.b.Uploader().startHeartbeat();
        inited = true;
    }
}
