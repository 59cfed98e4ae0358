// Stand-in for com.google.firebase.firestore.EventListener (firebase-firestore is not served
// here). Written from the app's callers: DocumentReference.addSnapshotListener takes one.
package com.google.firebase.firestore;

/**
 * Receives a snapshot when a listener is added and again after every change. Runs on the main
 * thread.
 */
public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
