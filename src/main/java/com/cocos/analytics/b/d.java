package com.cocos.analytics.b;

import android.content.Context;

import com.cocos.analytics.CAAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload task: posts the stored logs in batches, oldest first, as {"appID":..,"logs":[..]}. A
 * batch is deleted when the reply has status 0, or one of the codes (101-104) that say the app id
 * or sign is refused, since a retry cannot pass those. Otherwise the rows stay for the next run.
 */
final class d implements Runnable {

    private static final int BATCH = 50;

    // the uploader's executor runs this task; nothing else of it is needed
    d(Uploader uploader) {
    }

    public final void run() {
        Context context = CAAgent.sharedInstance().getContext();
        if (!com.cocos.analytics.c.c.isNetworkAvailable(context)) {
            return;
        }
        while (true) {
            JSONArray logs = new JSONArray();
            long lastId = f.a(logs, BATCH);
            if (lastId < 0) {
                return;
            }
            JSONObject content = new JSONObject();
            try {
                content.put("appID", com.cocos.analytics.c.a.a());
                content.put("logs", logs);
            } catch (JSONException e) {
                com.cocos.analytics.c.b.error(e);
                return;
            }
            com.cocos.analytics.c.c reply = com.cocos.analytics.c.c.postLog(content.toString());
            if (reply == null || (!reply.isSuccess() && reply.isRetryable())) {
                return;
            }
            f.a(lastId);
        }
    }
}
