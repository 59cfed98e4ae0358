/*
 * Robolectric tests for the signed-in user's own profile screen and the post screen opened from
 * its grid. openProfile seeds a second user, Bob, signs in as Ann, adds one post of hers with
 * Bob's comment, and opens the profile from the drawer. It stores Ann's uid and the post id in
 * fields so tests can read Firestore afterwards. The tests check that the header follows document
 * changes while shown, that posting comments updates counts and subcollections, that age counts
 * whole years, and that a post's menu can edit it, pause its notifications and delete it.
 */
package com.zaltatra.mishomote.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;

/** The own profile, from the drawer, and the actions on its posts. */
public class ProfileActivityTest extends AppTestBase {

    /**
     * Set by openProfile, or directly by the age test: the signed-in user's id and the id of her
     * single post.
     */
    private String uid, postId;

    /** Opens the profile of Ann (signed in) from the drawer; Ann has one post that Bob commented on. */
    private ProfileActivity openProfile() {
        // Bob is added before Ann signs in; his returned id is used as the commenter.
        String bob = addUser("bob@example.com", "Bob", USER);
        MainActivity main = openMainAsAnn();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        postId = addPost(uid, "Sunset", null, 1000, 1, false);
        comment(postId, bob, "lovely", 1000);

        tapDrawer(main, R.id.drawerProfile);
        return next(main, ProfileActivity.class);
    }

    /**
     * Expects exactly one post in the grid, then opens it by clicking its image.
     */
    private static ViewPostActivity openPost(ProfileActivity profile) {
        RecyclerView grid = profile.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        row(grid, 0).findViewById(R.id.imgProfile).performClick();
        return next(profile, ViewPostActivity.class);
    }

    @Test
    public void headerIsLiveAndPostsOpenWithComments() {
        ProfileActivity profile = openProfile();
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals(age + ", Male", text(profile, R.id.txtAgeGender));
        assertEquals("Kwazulu-Natal, Durban", text(profile, R.id.txtCity));
        assertEquals("0", text(profile, R.id.txtFollowers));

        // Changed while the profile is shown; after idle() the counters change without reopening
        // the screen.
        users().document(uid).update("followers", 3L);
        users().document(uid).update("following", 2L);
        idle();
        assertEquals("3", text(profile, R.id.txtFollowers));
        assertEquals("2", text(profile, R.id.txtFollowing));

        ViewPostActivity view = openPost(profile);
        assertEquals("Sunset", text(view, R.id.txtCaption));
        // txtComment1 holds the comment count: 1 for Bob's comment, then 2 and 3 after each post.
        assertEquals("1", text(view, R.id.txtComment1));
        // The post shows "city, province", while the profile header shows "province, city".
        assertEquals("Durban, Kwazulu-Natal", text(view, R.id.txtLocation));
        RecyclerView comments = view.findViewById(R.id.commentRecyclerView);
        assertEquals("Bob lovely", text(row(comments, 0), R.id.txtComment));

        ((EditText) view.findViewById(R.id.editComment)).setText("thanks");
        view.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("2", text(view, R.id.txtComment1));
        // One posted comment raises comment_count on the post, adds a second comment under the
        // post, adds one entry under Ann's own comments, and writes a notification that carries
        // the text.
        assertEquals(2L, doc("posts", postId).get("comment_count"));
        assertEquals(2, docs(db().collection("posts").document(postId).collection("comments")).size());
        assertEquals(1, docs(users().document(uid).collection("comments")).size());
        assertEquals("thanks", userDocs(uid, "notifications").get(0).get("description"));
        assertEquals(2, comments.getAdapter().getItemCount());

        ((EditText) view.findViewById(R.id.editComment)).setText("again");
        view.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("3", text(view, R.id.txtComment1));
    }

    @Test
    public void ageCountsFullYearsAndNoPostsShowsThePrompt() {
        // Ann is added with the USER helper and no home screen; the profile is then built
        // directly.
        uid = addUser("ann@example.com", "Ann", USER);
        Calendar birthday = Calendar.getInstance();
        // Tomorrow twenty years ago: the 20th birthday has not come yet, so the age is 19.
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        birthday.add(Calendar.YEAR, -20);
        users().document(uid).update("dob", birthday.getTime());
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = screen.get();
        idle();
        assertEquals("19, Male", text(profile, R.id.txtAgeGender));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linear_prompt).getVisibility());

        // Away from the screen, changes do not reach it; back on it, the header shows them.
        screen.pause().stop();
        // One day and one year earlier makes the birthday today, 21 years ago, so an age that
        // counts the birthday itself reads 21.
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        birthday.add(Calendar.YEAR, -1);
        users().document(uid).update("dob", birthday.getTime());
        idle();
        assertEquals("19, Male", text(profile, R.id.txtAgeGender));
        // Restart, start and resume bring the screen back, and only then does the header reload.
        screen.restart().start().resume();
        idle();
        assertEquals("21, Male", text(profile, R.id.txtAgeGender));
    }

    @Test
    public void ownPostCanBeEditedPausedAndDeleted() {
        ViewPostActivity view = openPost(openProfile());
        // Its menu as the action bar builds it (it does not pass onCreateOptionsMenu to super).
        Menu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);

        // The edit item opens EditPostActivity for this post.
        view.onOptionsItemSelected(menu.findItem(R.id.itemEditPost));
        EditPostActivity edit = next(view, EditPostActivity.class);
        ((EditText) edit.findViewById(R.id.editCaption)).setText("Sunset, oils");
        // Choosing artwork opens a type dialog tagged "TAG"; list position 0 is stored as
        // "Painting".
        edit.findViewById(R.id.radioArtwork).performClick();
        idle();
        AlertDialog types = (AlertDialog) ((DialogFragment) edit.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        types.getListView().performItemClick(null, 0, 0);
        idle();
        shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.itemSave, 0);
        // Saving asks for confirmation in a dialog tagged "tag", and confirm answers it before the
        // post fields are read.
        confirm(edit, "tag");
        assertEquals("Sunset, oils", doc("posts", postId).get("caption"));
        assertEquals("Painting", doc("posts", postId).get("artwork_type"));
        assertEquals(true, doc("posts", postId).get("artwork"));
        // Back on the post, it shows the edit.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(view);
        assertEquals("Sunset, oils", text(view, R.id.txtCaption));
        assertEquals("Painting", view.getSupportActionBar().getSubtitle());

        // Pausing needs the same confirmation; it sets paused on the post and shows a toast.
        view.onOptionsItemSelected(menu.findItem(R.id.itemPauseNotifications));
        confirm(view, "tag");
        assertEquals(true, doc("posts", postId).get("paused"));
        assertEquals("notifications paused", lastToast());

        // Deleting removes the post document and closes the post screen.
        view.onOptionsItemSelected(menu.findItem(R.id.itemDeletePost));
        confirm(view, "tag");
        assertFalse(doc("posts", postId).exists());
        assertTrue(view.isFinishing());
    }
}
