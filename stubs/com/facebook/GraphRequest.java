// Stand-in for the Facebook SDK (Graph API): "me" answers the local user's id; "me/friends"
// answers the friends the stand-in holds, which are none. Answers are posted on the main thread;
// a token that is not the current one is refused.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONArrayCallback arrayCallback;
    private final GraphJSONObjectCallback objectCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback arrayCallback, GraphJSONObjectCallback objectCallback) {
        this.accessToken = accessToken;
        this.arrayCallback = arrayCallback;
        this.objectCallback = objectCallback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, callback, null);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, null, callback);
    }

    /**
     * The parameters are stored but never read, so requested fields change nothing here; the real
     * SDK sends them with the request.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing and makes no network call here, unlike the real method, which returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject body = null;
                String error = null;
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    error = "invalid access token";
                } else {
                    try {
                        body = arrayCallback != null
                                ? new JSONObject().put("data", new JSONArray())
                                : new JSONObject().put("id", accessToken.getUserId());
                    } catch (JSONException e) {
                        error = e.getMessage();
                    }
                }
                GraphResponse response = new GraphResponse(body, error);
                if (arrayCallback != null) {
                    arrayCallback.onCompleted(body == null ? null : body.optJSONArray("data"), response);
                } else {
                    objectCallback.onCompleted(body, response);
                }
            }
        });
    }
}
