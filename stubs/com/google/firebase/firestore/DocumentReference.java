// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served
// here). Written from the app's callers: collection, set, update (map or one field), delete, get
// and addSnapshotListener.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * A document, by path. Every task returned is already complete (the store is in memory); its
 * listeners run on the main thread.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    /** Such as "users/{uid}" or "posts/{postId}/comments/{commentId}". */
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** A subcollection of this document. */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** Replaces the whole document, creating it if needed. */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.write(path, data, false);
    }

    /** Changes the given fields; fails with FirebaseFirestoreException if the document is missing. */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(path, data, true);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    /** Removes the document; its subcollections stay. */
    public Task<Void> delete() {
        return firestore.delete(path);
    }

    /** A snapshot whose exists() is false when the document is missing. */
    public Task<DocumentSnapshot> get() {
        return firestore.get(path);
    }

    /** The listener gets the document now and again after every change to it, until removed. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.addSnapshotListener(path, listener);
    }
}
