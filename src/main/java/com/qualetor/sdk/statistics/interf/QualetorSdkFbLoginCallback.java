/*
 * Facebook login outcome: a code and access token, or an exception.
 */
package com.qualetor.sdk.statistics.interf;

import com.facebook.AccessToken;

public interface QualetorSdkFbLoginCallback {
    void onSuccess(int code, AccessToken fbToken);
    void onFail(Exception e);
}
