// Stand-in for Firebase Auth (com.google.firebase.auth.GetTokenResult): the user's ID token, an
// unsigned JWT whose claims the server stand-in reads back.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
