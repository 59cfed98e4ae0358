// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served here).
// Written from the app's callers: only getUser() is used.
package com.google.firebase.auth;

/**
 * The outcome of an account creation or a sign-in: the account now signed in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
