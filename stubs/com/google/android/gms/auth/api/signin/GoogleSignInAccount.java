// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount): the
// signed-in Play Games account. Its server auth code is "gp:<id>:<name>", which the Firebase
// Auth stand-in reads as the Play Games identity.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String displayName, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return null;
    }

    public String getFamilyName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public String getIdToken() {
        return null;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
