package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What each test starts from, as a device gives it: a new process (FirebaseInitProvider starts a
 * new FirebaseApp, so the stores start empty) and a player for like_sound. Helpers add accounts
 * and follow the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startProcess() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zaltatra.mishomote.firebaseinitprovider");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /** Runs what is posted to the main thread: Firebase callbacks and UI work. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds an account with a complete profile, as registration leaves it, and leaves it signed
     * in. Returns its uid.
     */
    protected static String addUser(String email, String name, String accType) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(email, "secret1");
        idle();
        String uid = auth.getCurrentUser().getUid();
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        Map<String, Object> user = new HashMap<>();
        user.put("username", name);
        user.put("surname", "Surname");
        user.put("display_name", name);
        user.put("dob", new Date(90, 0, 1));
        user.put("gender", "Male");
        user.put("city", "Durban");
        user.put("province", "Kwazulu-Natal");
        user.put("acc_type", accType);
        user.put("followers", 0L);
        user.put("following", 0L);
        user.put("image_url", null);
        user.put("join_date", new Date());
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        idle();
        return uid;
    }

    /** Opens the activity that {@code from} started last, checking that it is of the given class. */
    protected static <T extends Activity> T next(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
