// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served
// here). Written from the app's callers: exists(), getId(), get(field) and getBoolean(field).
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document's fields as they were when the snapshot was taken. The fields map is one the store
 * never changes after storing it, so it is shared, not copied.
 */
public class DocumentSnapshot {

    private final String id;
    /** Null when the document does not exist. */
    private final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getId() {
        return id;
    }

    /** The stored value: whole numbers as Long, dates as Timestamp; null when missing. */
    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    /** Whether the field is present, even with a null value. */
    boolean contains(String field) {
        return fields != null && fields.containsKey(field);
    }
}
