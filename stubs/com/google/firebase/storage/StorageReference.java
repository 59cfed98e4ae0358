// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served
// here). Written from the app's callers: child(path), putFile(Uri) and getDownloadUrl().
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object path in FirebaseStorage, such as "posts/{uid}/{imageId}".
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Copies the bytes behind uri (file:// or content://, read through the ContentResolver) to
     * this path, replacing what was there. The copy is done before this returns; the task's
     * listeners run on the main thread. A read or write error fails the task.
     */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = storage.fileFor(path);
        file.getParentFile().mkdirs();
        try (InputStream in = storage.context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** A file:// Uri of the stored bytes; fails for a path never uploaded. */
    public Task<Uri> getDownloadUrl() {
        File file = storage.fileFor(path);
        if (!file.exists()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
