package com.cocos.analytics.a;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its name, the time it was made (seconds), the device and the session.
 */
public class c {

    private final String name;
    private final long time;
    private final String deviceId;
    private final String sessionId;

    public c(Context context, String name) {
        this.name = name;
        this.time = System.currentTimeMillis() / 1000;
        this.deviceId = com.cocos.analytics.c.d.deviceId(context);
        this.sessionId = new com.cocos.analytics.c.e(context).get("session_id", "");
    }

    /**
     * The event as JSON, the form it is queued and stored in.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", name);
            json.put("time", time);
            json.put("device_id", deviceId);
            json.put("session_id", sessionId);
        } catch (JSONException e) {
            com.cocos.analytics.c.b.error(e);
        }
        return json;
    }
}
