// Stand-in for Firebase core (Google's servers can't be had): the default app and its options.
// As with the real one, it must be initialized with a Context before getInstance(); the Firebase
// stand-ins that need it do so. The project id is the app's string resource "project_id" when it
// has one, else made from the package name (never empty).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            String pkg = context.getPackageName();
            int id = context.getResources().getIdentifier("project_id", "string", pkg);
            String projectId = id != 0 ? context.getString(id) : "";
            instance = new FirebaseApp(new FirebaseOptions(projectId.isEmpty() ? pkg.replace('.', '-') : projectId));
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
