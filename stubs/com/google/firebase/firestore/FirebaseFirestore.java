// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served
// here). Written from the app's callers: getInstance() and collection(path); the rest is the
// in-memory store behind the references.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An in-memory document store, one per FirebaseApp instance. Documents are kept by full path, so
 * subcollections live beside their parent. It may be called from any thread (the store is
 * guarded by this object); snapshot listeners are called on the main thread.
 * <p>
 * Values are stored as Firestore stores them: Date becomes Timestamp, Integer/Short/Byte/Long
 * become Long, Float becomes Double, and a null value stays a field holding null. A stored fields
 * map is never changed afterwards (each write stores a new map), so snapshots share it.
 */
public class FirebaseFirestore {

    private static FirebaseApp instanceApp;
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore() {
    }

    /**
     * The instance of the default FirebaseApp. A new FirebaseApp instance (a new process, or a
     * test that cleared the apps) gets a new, empty store.
     */
    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The value as the store keeps it. */
    static Object normalize(Object value) {
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    /** set (merge false) or update (merge true, which fails for a missing document). */
    synchronized Task<Void> write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> before = documents.get(path);
        if (merge && before == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        Map<String, Object> fields = new HashMap<>();
        if (merge) {
            fields.putAll(before);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof FieldValue) {
                value = ((FieldValue) value).applyTo(fields.get(entry.getKey()));
            } else {
                value = normalize(value);
            }
            fields.put(entry.getKey(), value);
        }
        documents.put(path, fields);
        if (!fields.equals(before)) {
            notifyListeners(path, fields);
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> delete(String path) {
        if (documents.remove(path) != null) {
            notifyListeners(path, null);
        }
        return Tasks.forResult(null);
    }

    synchronized Task<DocumentSnapshot> get(String path) {
        return Tasks.forResult(new DocumentSnapshot(idOf(path), documents.get(path)));
    }

    /** The documents directly inside the collection at collectionPath, in id order. */
    synchronized List<QueryDocumentSnapshot> documentsIn(String collectionPath) {
        String prefix = collectionPath + "/";
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.add(new QueryDocumentSnapshot(idOf(path), entry.getValue()));
            }
        }
        return result;
    }

    synchronized ListenerRegistration addSnapshotListener(String path, EventListener<DocumentSnapshot> listener) {
        List<EventListener<DocumentSnapshot>> pathListeners = listeners.get(path);
        if (pathListeners == null) {
            pathListeners = new ArrayList<>();
            listeners.put(path, pathListeners);
        }
        pathListeners.add(listener);
        post(path, listener, new DocumentSnapshot(idOf(path), documents.get(path)));
        final List<EventListener<DocumentSnapshot>> registered = pathListeners;
        return () -> {
            synchronized (FirebaseFirestore.this) {
                registered.remove(listener);
            }
        };
    }

    /** Called with the lock held, so events are posted in the order of the changes. */
    private void notifyListeners(String path, Map<String, Object> fields) {
        List<EventListener<DocumentSnapshot>> pathListeners = listeners.get(path);
        if (pathListeners != null) {
            for (EventListener<DocumentSnapshot> listener : pathListeners) {
                post(path, listener, new DocumentSnapshot(idOf(path), fields));
            }
        }
    }

    /** An event still on its way when the listener is removed is not delivered. */
    private void post(final String path, final EventListener<DocumentSnapshot> listener, final DocumentSnapshot snapshot) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseFirestore.this) {
                    if (!listeners.get(path).contains(listener)) {
                        return;
                    }
                }
                listener.onEvent(snapshot, null);
            }
        });
    }

    private static String idOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
