// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served
// here). Written from the app's callers: they iterate over it and ask whether it is empty.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/**
 * The documents a query matched, in the query's order.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
