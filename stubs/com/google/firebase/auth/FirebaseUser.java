// Stand-in for Firebase Auth FirebaseUser: an in-memory user (anonymous when it has no e-mail).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String email;
    private String password;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (email == null || !email.equalsIgnoreCase(credential.email) || !credential.password.equals(password)) {
            // Firebase reports this as FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        // Firebase raises FirebaseAuthWeakPasswordException here, and may also require a recent
        // sign-in, which this stub never checks.
        if (newPassword.length() < 6) {
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        password = newPassword;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().deleteUser(this);
        return Tasks.forResult(null);
    }
}
