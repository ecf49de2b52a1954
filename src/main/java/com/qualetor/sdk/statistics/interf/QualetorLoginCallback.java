/*
 * Reports login and charge results separately, each as a code with a JSON payload.
 */
package com.qualetor.sdk.statistics.interf;

import org.json.JSONObject;

public interface QualetorLoginCallback {
    void onLoginFinished(int code, JSONObject jsonObject);

    void onChargeFinished(int code, JSONObject jsonObject);
}
