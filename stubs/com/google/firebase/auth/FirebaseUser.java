// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here).
// Written from the app's callers: uid, display name, email, photo and updateProfile.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * One account kept in memory by FirebaseAuth. The profile may be changed from a background
 * thread (profile.EditProfileActivity saves from an AsyncTask), so its fields are guarded.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Applies only what the request set. The returned task is already complete; its listeners
     * run on the main thread.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (this) {
            if (request.displayNameSet) {
                displayName = request.displayName;
            }
            if (request.photoUriSet) {
                photoUrl = request.photoUri;
            }
        }
        return Tasks.forResult(null);
    }
}
