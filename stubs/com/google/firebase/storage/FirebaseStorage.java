// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served here).
// Written from the app's callers: getInstance() and getReference(). Objects are kept as files in
// the app's own files dir, under "firebase-storage/" + the object's path.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * File storage, one per FirebaseApp instance. The Context is the FirebaseApp's application
 * context, as the real library's is.
 */
public class FirebaseStorage {

    private static FirebaseApp instanceApp;
    private static FirebaseStorage instance;

    final Context context;
    private final File root;

    private FirebaseStorage(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "firebase-storage");
    }

    /**
     * The instance of the default FirebaseApp; a new FirebaseApp instance gets a new one (the
     * files of the old one stay on disk).
     */
    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseStorage(app.getApplicationContext());
        }
        return instance;
    }

    /** The root of the bucket; child(path) leads to an object. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Where the object at path is kept. */
    File fileFor(String path) {
        return new File(root, path);
    }
}
