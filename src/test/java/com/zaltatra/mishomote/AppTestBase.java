package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What each test starts from, as a device gives it: a new process (FirebaseInitProvider starts a
 * new FirebaseApp, so the stores start empty) and a player for like_sound. Helpers add accounts
 * and follow the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The two values of a users document's acc_type. */
    protected static final String USER = "user account (default)", ARTIST = "artist account";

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

    protected static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    protected static CollectionReference users() {
        return db().collection("users");
    }

    /** A map of the given keys and values: {@code map("k1", v1, "k2", v2, ...)}. */
    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    protected static DocumentSnapshot doc(String collection, String id) {
        return db().collection(collection).document(id).get().getResult();
    }

    /** A field of a users document. */
    protected static Object field(String uid, String field) {
        return doc("users", uid).get(field);
    }

    protected static List<QueryDocumentSnapshot> docs(Query query) {
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        query.get().getResult().forEach(list::add);
        return list;
    }

    /** The documents of a user's subcollection. */
    protected static List<QueryDocumentSnapshot> userDocs(String uid, String collection) {
        return docs(users().document(uid).collection(collection));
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
        users().document(uid).set(map("username", name, "surname", "Surname", "display_name", name,
                "dob", new Date(90, 0, 1), "gender", "Male", "city", "Durban", "province", "Kwazulu-Natal",
                "acc_type", accType, "followers", 0L, "following", 0L, "image_url", null, "join_date", new Date()));
        idle();
        return uid;
    }

    /** A follow as the app writes it: following_map under the follower, follower_map under the other. */
    protected static void addFollow(String uid, String otherUid) {
        users().document(uid).collection("following_map").document().set(map("user_id", otherUid));
        users().document(otherUid).collection("follower_map").document().set(map("user_id", uid));
    }

    /**
     * A posts document as CompletePostActivity writes it (with a real image file; time in ms), with
     * PauseNotificationsDialog's flag when paused. Returns its id.
     */
    protected static String addPost(String uid, String caption, String artworkType, long time, int comments,
                                    boolean paused) {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> post = map("comment_count", comments, "like_count", 0, "share_count", 0,
                "post_date", new Date(time), "caption", caption, "artwork", artworkType != null,
                "artwork_type", artworkType, "image_url", Uri.fromFile(png).toString(), "user_id", uid);
        if (paused) post.put("paused", true);
        String id = "post-" + caption;
        db().collection("posts").document(id).set(post);
        return id;
    }

    /** A comment as ViewPostActivity writes it under the post; time in ms. */
    protected static void comment(String postId, String uid, String text, long time) {
        db().collection("posts").document(postId).collection("comments").document()
                .set(map("post_id", postId, "user_id", uid, "description", text, "date", new Date(time)));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row a RecyclerView shows at position, laid out as on a screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows a RecyclerView shows, by the text of their view {@code nameId}; none without an adapter. */
    protected static Map<String, View> rows(RecyclerView list, int nameId) {
        Map<String, View> rows = new TreeMap<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            rows.put(text(row, nameId), row);
        }
        return rows;
    }

    /** The RecyclerView on page {@code position} of a FragmentPagerAdapter in {@code pager}. */
    protected static RecyclerView tab(AppCompatActivity activity, int pager, int position) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
        return page.getView().findViewById(R.id.recyclerView);
    }

    /** Opens the home screen (of whoever is signed in). */
    protected static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Adds Ann, a user account, and opens her home screen. */
    protected static MainActivity openMainAsAnn() {
        addUser("ann@example.com", "Ann", USER);
        return openMain();
    }

    /**
     * Starts MainActivity with {@code intent} as a device does for a screen that finishes itself
     * in onStart (it is not resumed then), and checks that it did finish.
     */
    protected static MainActivity startHome(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().start().get();
        idle();
        assertTrue(main.isFinishing());
        return main;
    }

    /** Taps a drawer item, as its android:onClick wires it. */
    protected static void tapDrawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigationView);
        assertTrue(nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Clicks the positive button of the dialog shown under {@code tag}. */
    protected static void confirm(Activity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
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
