// Stand-in for Firebase Auth (com.google.firebase.auth.AuthCredential): a provider's token.
// The stand-in reads the token as "<kind>:<provider uid>[:<display name>]"; a token without
// ":" is the provider uid itself.
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;
    final String providerUid;
    final String displayName;

    AuthCredential(String providerId, String token) {
        this.providerId = providerId;
        String[] parts = token == null ? new String[]{""} : token.split(":", 3);
        this.providerUid = parts.length > 1 ? parts[1] : parts[0];
        this.displayName = parts.length > 2 ? parts[2] : null;
    }
}
