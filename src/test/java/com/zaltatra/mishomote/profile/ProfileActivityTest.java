package com.zaltatra.mishomote.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.DrawerTest;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/** Job 13: the own profile, from the drawer, and the actions on its posts. */
public class ProfileActivityTest extends AppTestBase {

    private String uid, postId;

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    private static int count(Query query) {
        int n = 0;
        for (QueryDocumentSnapshot ignored : query.get().getResult()) n++;
        return n;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the profile of Ann (signed in) from the drawer; Ann has one post that Bob commented on. */
    private ProfileActivity openProfile() {
        String bob = addUser("bob@example.com", "Bob", "user account (default)");
        MainActivity main = DrawerTest.openMain();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> post = new HashMap<>();
        post.put("user_id", uid);
        post.put("caption", "Sunset");
        post.put("artwork", false);
        post.put("artwork_type", null);
        post.put("comment_count", 1);
        post.put("like_count", 0);
        post.put("share_count", 0);
        post.put("post_date", new Date());
        post.put("image_url", "file:///sunset.jpg");
        postId = "p1";
        DocumentReference ref = db().collection("posts").document(postId);
        ref.set(post);
        Map<String, Object> comment = new HashMap<>();
        comment.put("post_id", postId);
        comment.put("user_id", bob);
        comment.put("description", "lovely");
        comment.put("date", new Date());
        ref.collection("comments").document().set(comment);

        DrawerTest.tapDrawer(main, R.id.drawerProfile);
        return next(main, ProfileActivity.class);
    }

    /** The first row of a list, laid out. */
    private static View firstRow(RecyclerView list) {
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static ViewPostActivity openPost(ProfileActivity profile) {
        RecyclerView grid = profile.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        firstRow(grid).findViewById(R.id.imgProfile).performClick();
        return next(profile, ViewPostActivity.class);
    }

    @Test
    public void headerIsLiveAndPostsOpenWithComments() {
        ProfileActivity profile = openProfile();
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals(age + ", Male", text(profile, R.id.txtAgeGender));
        assertEquals("Kwazulu-Natal, Durban", text(profile, R.id.txtCity));
        assertEquals("0", text(profile, R.id.txtFollowers));

        db().collection("users").document(uid).update("followers", 3L);
        db().collection("users").document(uid).update("following", 2L);
        idle();
        assertEquals("3", text(profile, R.id.txtFollowers));
        assertEquals("2", text(profile, R.id.txtFollowing));

        ViewPostActivity view = openPost(profile);
        assertEquals("Sunset", text(view, R.id.txtCaption));
        assertEquals("1", text(view, R.id.txtComment1));
        assertEquals("Durban, Kwazulu-Natal", text(view, R.id.txtLocation));
        RecyclerView comments = view.findViewById(R.id.commentRecyclerView);
        assertEquals("Bob lovely", ((TextView) firstRow(comments).findViewById(R.id.txtComment)).getText().toString());

        ((EditText) view.findViewById(R.id.editComment)).setText("thanks");
        view.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("2", text(view, R.id.txtComment1));
        assertEquals(2L, db().collection("posts").document(postId).get().getResult().get("comment_count"));
        assertEquals(2, count(db().collection("posts").document(postId).collection("comments")));
        assertEquals(1, count(db().collection("users").document(uid).collection("comments")));
        assertEquals(2, comments.getAdapter().getItemCount());
    }

    @Test
    public void ageCountsBirthYearsOnlyAndNoPostsShowsThePrompt() {
        uid = addUser("ann@example.com", "Ann", "user account (default)");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        db().collection("users").document(uid).update("dob", new GregorianCalendar(year - 20, Calendar.DECEMBER, 31).getTime());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        assertEquals("20, Male", text(profile, R.id.txtAgeGender));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linear_prompt).getVisibility());

        db().collection("users").document(uid).update("dob", new GregorianCalendar(year - 21, Calendar.JANUARY, 1).getTime());
        idle();
        assertEquals("21, Male", text(profile, R.id.txtAgeGender));
    }

    private static void confirm(Activity a, String tag) {
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void ownPostCanBeEditedPausedAndDeleted() {
        ViewPostActivity view = openPost(openProfile());
        // Its menu as the action bar builds it (it does not pass onCreateOptionsMenu to super).
        Menu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);

        view.onOptionsItemSelected(menu.findItem(R.id.itemEditPost));
        EditPostActivity edit = next(view, EditPostActivity.class);
        ((EditText) edit.findViewById(R.id.editCaption)).setText("Sunset, oils");
        edit.findViewById(R.id.radioArtwork).performClick();
        idle();
        AlertDialog types = (AlertDialog) ((DialogFragment) edit.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        types.getListView().performItemClick(null, 0, 0);
        idle();
        shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.itemSave, 0);
        idle();
        confirm(edit, "tag");
        DocumentReference post = db().collection("posts").document(postId);
        assertEquals("Sunset, oils", post.get().getResult().get("caption"));
        assertEquals("Painting", post.get().getResult().get("artwork_type"));
        assertEquals(true, post.get().getResult().get("artwork"));

        view.onOptionsItemSelected(menu.findItem(R.id.itemPauseNotifications));
        idle();
        confirm(view, "tag");
        assertEquals(true, post.get().getResult().get("paused"));
        assertEquals("notifications paused", lastToast());

        view.onOptionsItemSelected(menu.findItem(R.id.itemDeletePost));
        idle();
        confirm(view, "tag");
        assertFalse(post.get().getResult().exists());
        assertTrue(view.isFinishing());
    }
}
