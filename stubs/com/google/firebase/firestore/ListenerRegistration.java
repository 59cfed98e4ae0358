// Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not
// served here). Written from the app's callers: addSnapshotListener returns one, and a screen
// removes it when it stops.
package com.google.firebase.firestore;

/** A snapshot listener that is added; after remove() it gets no more events. */
public interface ListenerRegistration {

    void remove();
}
