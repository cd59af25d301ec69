// Stand-in for Firebase Auth AuthCredential: an e-mail and password to reauthenticate with.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
