/*
 * Result callback with a code and JSON; leaderboard queries report their failures with code 0.
 */
package com.qualetor.sdk.statistics.interf;

import org.json.JSONObject;

public interface QualetorSdkCallback {
    void onFinished(int code, JSONObject jsonObject);
}
