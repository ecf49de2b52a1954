/*
 * Wraps Firebase Auth in one eagerly created instance. Each sign-in or link method builds a
 * Firebase Task and hands it to finish, which reports the task's outcome to the caller's
 * QualetorFirebaseAuthCallback. Linking needs a user already signed in through one of the sign-in
 * methods, and logOut clears that user so a later link fails.
 */
package com.qualetor.sdk.login.model;

import android.app.Activity;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.statistics.interf.QualetorFirebaseAuthCallback;

/**
 * Firebase Auth sign-in and account linking. Results reach the callback on the main thread; a
 * failure passes the task's own exception.
 */
public class FlowFirebaseAuth {

    private static final String TAG = "[FlowFirebaseAuth]";
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static FlowFirebaseAuth instance = new FlowFirebaseAuth();

    private FlowFirebaseAuth() {
    }

    public static FlowFirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseAuth getFirebaseAuth() {
        // Looked up on each call rather than cached, so it always follows the default Firebase
        // app.
        return FirebaseAuth.getInstance();
    }

    /**
     * May be null when nobody is signed in.
     */
    public FirebaseUser getFirebaseUser() {
        return getFirebaseAuth().getCurrentUser();
    }

    /**
     * Logs each change of the signed-in user.
     */
    public void addAuthStateListener() {
        // Each call registers one more listener, so calling it twice logs every change twice.
        // Firebase also calls a new listener right after it is registered.
        getFirebaseAuth().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                LogUtil.d(TAG + "onAuthStateChanged uid:" + (user == null ? "null" : user.getUid()));
            }
        });
    }

    public void firebaseSignInAnonymously(Activity activity, QualetorFirebaseAuthCallback callback) {
        LogUtil.d(TAG + "signInAnonymously");
        // Completes through finish like every other sign-in, so the callback sees the same success
        // and failure shapes.
        finish(activity, getFirebaseAuth().signInAnonymously(), callback);
    }

    /**
     * Signs in with the custom token the server minted.
     */
    public void testLogin(Activity activity, String customToken, QualetorFirebaseAuthCallback callback) {
        LogUtil.d(TAG + "signInWithCustomToken");
        finish(activity, getFirebaseAuth().signInWithCustomToken(customToken), callback);
    }

    public void firebaseAuthWithPlayGames(Activity activity, GoogleSignInAccount acct, QualetorFirebaseAuthCallback callback) {
        LogUtil.d(TAG + "firebaseAuthWithPlayGames");
        // Play Games credentials are built from the account's server auth code, not from an ID
        // token.
        AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());
        finish(activity, getFirebaseAuth().signInWithCredential(credential), callback);
    }

    public void firebaseAuthWithFb(Activity activity, AccessToken token, QualetorFirebaseAuthCallback callback) {
        LogUtil.d(TAG + "firebaseAuthWithFb");
        // The credential wraps the Facebook access token string.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        finish(activity, getFirebaseAuth().signInWithCredential(credential), callback);
    }

    /**
     * Links a provider to the current user.
     *
     * @param type        "2" Play Games (server auth code), "3" Facebook (access token)
     * @param tokenOrCode the code or token of that provider
     */
    public void firebaseLink(Activity activity, String type, String tokenOrCode, QualetorFirebaseAuthCallback callback) {
        LogUtil.d(TAG + "firebaseLink type:" + type);
        // The user is read before the credential is built, so a sign-out between these lines is
        // not noticed.
        FirebaseUser user = getFirebaseUser();
        // "2" is Play Games; the callers pass only "2" and "3" (Facebook)
        AuthCredential credential = "2".equals(type)
                ? PlayGamesAuthProvider.getCredential(tokenOrCode)
                : FacebookAuthProvider.getCredential(tokenOrCode);
        if (user == null) {
            // This failure is reported at once on the caller's thread, unlike the Task results
            // that finish delivers.
            callback.onFail(new IllegalStateException("no signed-in user to link"));
            return;
        }
        // Linking adds the provider to the current user instead of switching to another account.
        finish(activity, user.linkWithCredential(credential), callback);
    }

    public void logOut() {
        // After this, getFirebaseUser returns null and firebaseLink fails at once until someone
        // signs in again.
        getFirebaseAuth().signOut();
    }

    private void finish(Activity activity, Task<AuthResult> task, final QualetorFirebaseAuthCallback callback) {
        // The Activity-scoped overload drops the listener when the activity stops, so no callback
        // is delivered after that.
        task.addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // getResult is called only after isSuccessful, so it does not throw here.
                    callback.onSuccess(task.getResult().getUser());
                } else {
                    LogUtil.d(TAG + "failed: " + task.getException());
                    callback.onFail(task.getException());
                }
            }
        });
    }
}
