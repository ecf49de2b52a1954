// Stand-in for Firebase Auth (com.google.firebase.auth.UserInfo): one identity of a user, the
// "firebase" one or a linked provider's.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getProviderId();

    String getUid();

    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();

    boolean isEmailVerified();

    String getPhoneNumber();
}
