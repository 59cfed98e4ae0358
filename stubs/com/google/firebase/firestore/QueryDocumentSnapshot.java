// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore is not
// served here). Written from the app's callers: the element type of a QuerySnapshot.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document returned by a query; it always exists.
 */
public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String id, Map<String, Object> fields) {
        super(id, fields);
    }
}
