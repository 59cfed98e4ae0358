// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore is
// not served here). Written from the app's callers: the error passed to an EventListener, and the
// failure of an update to a missing document.
package com.google.firebase.firestore;

/**
 * A failed Firestore operation.
 */
public class FirebaseFirestoreException extends Exception {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
