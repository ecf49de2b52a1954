// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthUserCollisionException):
// the provider account being linked already belongs to another user.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
