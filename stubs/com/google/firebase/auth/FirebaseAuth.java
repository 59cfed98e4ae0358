// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here).
// Written from the app's callers: accounts are kept in memory, keyed by email, for as long as
// the FirebaseApp instance lives.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Email/password accounts held in memory. Creating an account signs it in. Every task returned
 * is already complete; its listeners run on the main thread. A failed task holds a plain
 * Exception with a message (the FirebaseAuthException family is not reproduced).
 */
public class FirebaseAuth {

    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * The instance of the default FirebaseApp. A new FirebaseApp instance (a new process, or a
     * test that cleared the apps) gets a new, empty FirebaseAuth.
     */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in account, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Fails when the email already has an account; otherwise creates it and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return Tasks.forException(
                    new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(newUid(), email);
        users.put(email, user);
        passwords.put(email, password);
        return signIn(user);
    }

    /** Fails for an unknown email or a wrong password; otherwise signs the account in. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null) {
            return Tasks.forException(
                    new Exception("There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(email).equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        return signIn(user);
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
