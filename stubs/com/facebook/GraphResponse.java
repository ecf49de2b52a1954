// Stand-in for the Facebook SDK (Graph API): a request's answer, a JSON body or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject body;
    private final String error;

    GraphResponse(JSONObject body, String error) {
        this.body = body;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error=" + error : body) + "}";
    }
}
