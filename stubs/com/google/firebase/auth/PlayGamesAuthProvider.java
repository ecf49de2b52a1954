// Stand-in for Firebase Auth (com.google.firebase.auth.PlayGamesAuthProvider): a credential
// from a Play Games server auth code.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential("playgames.google.com", serverAuthCode);
    }
}
