// Stand-in for Firebase Crashlytics (Google's servers can't be had): the user id and each
// recorded exception are printed, one line each.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        print("userId " + id);
    }

    public void recordException(Throwable throwable) {
        print("exception " + throwable);
    }

    private static void print(String line) {
        System.out.println("FirebaseCrashlytics " + line);
        System.out.flush();
    }
}
