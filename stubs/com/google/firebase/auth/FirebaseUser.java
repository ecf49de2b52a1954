// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): a user kept in memory by
// the FirebaseAuth stand-in. The user is itself the "firebase" entry that starts providerData;
// linked providers follow in the order they were added.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Unlike the real class, email and phone number are always null and email verification always
 * false.
 */
public class FirebaseUser implements UserInfo {
    private final String uid;
    private final FirebaseUserMetadata metadata;
    private final List<UserInfo> providers = new ArrayList<>();
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
        this.metadata = new FirebaseUserMetadata(System.currentTimeMillis());
        providers.add(this);
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public synchronized String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public synchronized Uri getPhotoUrl() {
        return photoUrl;
    }

    @Override
    public boolean isEmailVerified() {
        return false;
    }

    @Override
    public String getPhoneNumber() {
        return null;
    }

    public synchronized List<? extends UserInfo> getProviderData() {
        return new ArrayList<>(providers);
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (this) {
            if (request.displayNameSet) {
                displayName = request.displayName;
            }
            if (request.photoUriSet) {
                photoUrl = request.photoUri;
            }
        }
        return Tasks.forResult(null);
    }

    /** An unsigned JWT-shaped ID token: claims user_id and sub, and name and picture when the user has them. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored, and the token is unsigned (alg none) with no exp or iat claim,
        // so it never expires as real ID tokens do.
        JSONObject claims = new JSONObject();
        try {
            claims.put("user_id", uid).put("sub", uid);
            synchronized (this) {
                claims.putOpt("name", displayName);
                claims.putOpt("picture", photoUrl == null ? null : photoUrl.toString());
            }
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        return Tasks.forResult(new GetTokenResult(token));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            FirebaseAuth.getInstance().link(this, credential);
            source.setResult(new AuthResult(this));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<AuthResult> unlink(String providerId) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Provider linked = findProvider(providerId);
        if (linked == null) {
            source.setException(new IllegalStateException("User was not linked to an account with the given provider."));
        } else {
            FirebaseAuth.getInstance().unlink(this, linked.providerId, linked.uid);
            source.setResult(new AuthResult(this));
        }
        return source.getTask();
    }

    synchronized Provider findProvider(String providerId) {
        for (UserInfo info : providers) {
            if (info instanceof Provider && info.getProviderId().equals(providerId)) {
                return (Provider) info;
            }
        }
        return null;
    }

    synchronized void addProvider(AuthCredential credential) {
        providers.add(new Provider(credential.providerId, credential.providerUid, credential.displayName));
    }

    synchronized void removeProvider(Provider provider) {
        providers.remove(provider);
    }

    /** A linked provider's identity. */
    static class Provider implements UserInfo {
        private final String providerId;
        private final String uid;
        private final String displayName;

        Provider(String providerId, String uid, String displayName) {
            this.providerId = providerId;
            this.uid = uid;
            this.displayName = displayName;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmail() {
            return null;
        }

        @Override
        public Uri getPhotoUrl() {
            return null;
        }

        @Override
        public boolean isEmailVerified() {
            return false;
        }

        @Override
        public String getPhoneNumber() {
            return null;
        }
    }
}
