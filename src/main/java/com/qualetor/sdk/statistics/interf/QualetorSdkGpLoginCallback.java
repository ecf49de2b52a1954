/*
 * Google sign-in outcome: a code and the signed-in account, or an exception.
 */
package com.qualetor.sdk.statistics.interf;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface QualetorSdkGpLoginCallback {
    void onSuccess(int code, GoogleSignInAccount gpToken);
    void onFail(Exception err);
}
