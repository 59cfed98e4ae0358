// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not
// served here). Written from the app's callers: collection(...) gives one, and the callers query
// it or call document() / document(id) on it.
package com.google.firebase.firestore;

import java.security.SecureRandom;

/**
 * A collection, by path. As a Query it holds every document directly inside it.
 */
public class CollectionReference extends Query {

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A document with a new random 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return document(id.toString());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }
}
