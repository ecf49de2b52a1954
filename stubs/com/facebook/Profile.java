// Stand-in for the Facebook SDK (sign-in): the logged-in user's profile.
package com.facebook;

public class Profile {

    private final String id;

    private Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : new Profile(token.getUserId());
    }
}
