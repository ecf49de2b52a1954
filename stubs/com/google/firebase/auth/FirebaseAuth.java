// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): the sign-in service, with
// its users kept in memory. Anonymous sign-in makes a new uid; a custom token ("ct:" + uid, as
// the server stand-in mints it) signs in that uid; a provider credential signs in the user that
// provider account belongs to, or a new one. Listeners are told on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the real service, users and the signed-in user live only in memory, so nothing survives a
 * process restart, and no token is checked with any server.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Map<String, FirebaseUser> users = new HashMap<>();
    // "<providerId>/<provider uid>" -> uid of the user it belongs to
    private final Map<String, String> providerOwners = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    /**
     * The real class hands back the current user when one is already signed in anonymously; this
     * stub always makes a new user.
     */
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user;
        synchronized (this) {
            user = newUser(null, null);
        }
        return signedIn(user);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        // Custom tokens are not verified signed JWTs here: any "ct:" followed by at least one
        // character signs in that uid, creating the user if unknown.
        if (token == null || !token.startsWith("ct:") || token.length() == 3) {
            TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
            source.setException(new IllegalArgumentException("The custom token format is incorrect."));
            return source.getTask();
        }
        String uid = token.substring(3);
        FirebaseUser user;
        synchronized (this) {
            user = users.get(uid);
            if (user == null) {
                user = newUser(uid, null);
            }
        }
        return signedIn(user);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        synchronized (this) {
            String owner = providerOwners.get(key(credential.providerId, credential.providerUid));
            user = owner == null ? null : users.get(owner);
            if (user == null) {
                user = newUser(null, credential.displayName);
                user.addProvider(credential);
                providerOwners.put(key(credential.providerId, credential.providerUid), user.getUid());
            }
        }
        return signedIn(user);
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            currentUser = null;
        }
        notifyListeners();
    }

    synchronized void link(FirebaseUser user, AuthCredential credential) throws Exception {
        String k = key(credential.providerId, credential.providerUid);
        String owner = providerOwners.get(k);
        if (owner != null && !owner.equals(user.getUid())) {
            throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.");
        }
        if (user.findProvider(credential.providerId) != null) {
            throw new IllegalStateException("User has already been linked to the given provider.");
        }
        user.addProvider(credential);
        providerOwners.put(k, user.getUid());
    }

    synchronized void unlink(FirebaseUser user, String providerId, String providerUid) {
        user.removeProvider(user.findProvider(providerId));
        providerOwners.remove(key(providerId, providerUid));
    }

    private FirebaseUser newUser(String uid, String displayName) {
        if (uid == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            }
            uid = sb.toString();
        }
        FirebaseUser user = new FirebaseUser(uid, displayName);
        users.put(uid, user);
        return user;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        synchronized (this) {
            currentUser = user;
        }
        notifyListeners();
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    private void notifyListeners() {
        final List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener l : copy) {
                    l.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String key(String providerId, String providerUid) {
        return providerId + "/" + providerUid;
    }
}
