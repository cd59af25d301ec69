// Stand-in for Firebase Auth: in-memory users per process, no network.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<FirebaseUser> users = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Forgets all users and signs out (for tests). */
    public static void reset() {
        INSTANCE.users.clear();
        INSTANCE.currentUser = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findUser(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            // A plain Exception here; Firebase fails with FirebaseAuthWeakPasswordException.
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        // The address format is never checked; Firebase rejects malformed ones with
        // FirebaseAuthInvalidCredentialsException.
        return signIn(new FirebaseUser(email, password));
    }

    public Task<AuthResult> signInAnonymously() {
        // Always a new user; Firebase returns the already signed-in anonymous user instead.
        return signIn(new FirebaseUser(null, null));
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || email.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        if (findUser(email) == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        users.add(user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private FirebaseUser findUser(String email) {
        for (FirebaseUser user : users) {
            if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    void deleteUser(FirebaseUser user) {
        users.remove(user);
        if (currentUser == user) {
            currentUser = null;
        }
    }
}
