// Stand-in for the Facebook SDK (app events): prints each event on one line.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.TreeMap;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> params = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                params.put(key, parameters.get(key));
            }
        }
        System.out.println("[Facebook] event " + eventName + " " + params);
    }
}
