package com.cocos.analytics.a;

import android.content.Context;

/**
 * Heartbeat event, queued every 60 s while the heartbeat is on.
 */
public class e extends c {

    public e(Context context) {
        super(context, "heartbeat");
    }
}
