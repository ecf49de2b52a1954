package com.qualetor.sdk.statistics.interf;

import com.google.firebase.auth.FirebaseUser;

/**
 * FirebaseAuth登录回调接口
 */

public interface QualetorFirebaseAuthCallback {

    /**
     * 登录成功
     *
     * @param firebaseUser 用户信息
     */
    void onSuccess(FirebaseUser firebaseUser);

    /**
     * 登录失败
     *
     * @param e 错误信息
     */
    void onFail(Exception e);
}
