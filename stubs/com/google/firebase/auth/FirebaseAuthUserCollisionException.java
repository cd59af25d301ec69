// Stand-in for Firebase Auth's failure for an e-mail address that another account already uses.
package com.google.firebase.auth;

/**
 * Extends Exception directly; Firebase's extends FirebaseAuthException.
 */
public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
