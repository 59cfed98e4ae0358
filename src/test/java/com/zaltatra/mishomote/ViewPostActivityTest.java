/*
 * Covers the single-post screen, reached from the feed through a post's comment area. It checks
 * the header, caption and comment list against seeded data. It also tests likes and comments
 * against the post, the liker's or commenter's own subcollections and the author's notifications.
 * The owner-only overflow items are tested too: pausing notifications, editing and deleting.
 * Overflow items are reached by inflating a fresh menu and calling the activity's handlers
 * directly, and confirmation dialogs are accepted through confirm.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** Viewing a post (view, like, comment), and own post actions from ViewPostActivity's overflow. */
public class ViewPostActivityTest extends AppTestBase {

    /** Opens the feed's post at position through its comment area. */
    private static ViewPostActivity openFromFeed(MainActivity main, int position) {
        // The comment area of a feed row opens ViewPostActivity for that post.
        row(main.findViewById(R.id.homeRecyclerView), position).findViewById(R.id.linearComment).performClick();
        return next(main, ViewPostActivity.class);
    }

    /**
     * Ids set by the seeding helpers and read back by the assertions.
     */
    private String bo, me, postId;

    private void bosPostWithComments() {
        bo = addUser("bo@example.com", "Bo", USER);
        me = addUser("me@example.com", "Me", USER);
        addFollow(me, bo);
        // No artwork type is given, so the screen shows the post as "PHOTO". The 2 matches the two
        // comments added next.
        postId = addPost(bo, "Sunset", null, 1000, 2, false);
        // Added out of time order (2000 before 1000). The list assertions therefore show comments
        // are sorted by their timestamps, not by the order they were written.
        comment(postId, me, "second", 2000);
        comment(postId, bo, "first", 1000);
    }

    @Test
    public void postFromTheFeedShowsAuthorCommentsAndTakesALikeAndUnlike() {
        bosPostWithComments();
        ViewPostActivity view = openFromFeed(openMain(), 0);

        assertEquals("Bo", view.getSupportActionBar().getTitle());
        assertEquals("PHOTO", view.getSupportActionBar().getSubtitle());
        assertEquals("Sunset", text(view, R.id.txtCaption));
        assertEquals("Durban, Kwazulu-Natal", text(view, R.id.txtLocation));
        assertEquals("2", text(view, R.id.txtComment1));
        assertEquals("Bo first", text(row(view.findViewById(R.id.commentRecyclerView), 0), R.id.txtComment));
        assertEquals("Me second", text(row(view.findViewById(R.id.commentRecyclerView), 1), R.id.txtComment));

        // The first tap likes the post: the counter becomes 1, a likes entry is written under the
        // liker, and a "like" notification goes to Bo. The second tap reverses the counter and the
        // likes entry.
        view.findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals("1", text(view, R.id.txtLike));
        assertEquals(1L, doc("posts", postId).get("like_count"));
        assertEquals(postId, userDocs(me, "likes").get(0).get("post_id"));
        DocumentSnapshot note = userDocs(bo, "notifications").get(0);
        assertEquals("like", note.get("type"));
        assertEquals(me, note.get("user_id"));

        view.findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals("0", text(view, R.id.txtLike));
        assertEquals(0L, doc("posts", postId).get("like_count"));
        assertTrue(userDocs(me, "likes").isEmpty());
    }

    @Test
    public void commentIsCountedCopiedAndNotifiedAndAnEmptyOneIsRefused() {
        bosPostWithComments();
        ViewPostActivity view = openFromFeed(openMain(), 0);
        // An empty comment is refused with a toast, and the post keeps its two comments.
        view.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("comment must be atleast one character long", lastToast());
        assertEquals(2, docs(db().collection("posts/" + postId + "/comments")).size());

        ((EditText) view.findViewById(R.id.editComment)).setText("!");
        view.findViewById(R.id.btnPost).performClick();
        idle();

        assertEquals("3", text(view, R.id.txtComment1));
        assertEquals(3L, doc("posts", postId).get("comment_count"));
        // Sorted by date, the new comment comes third, after the two seeded at 1000 and 2000.
        assertEquals("!", docs(db().collection("posts/" + postId + "/comments").orderBy("date")).get(2).get("description"));
        // Each comment is also copied under the commenter's own comments subcollection, with the
        // post id.
        DocumentSnapshot copy = userDocs(me, "comments").get(0);
        assertEquals(postId, copy.get("post_id"));
        assertEquals("!", copy.get("description"));
        DocumentSnapshot note = userDocs(bo, "notifications").get(0);
        assertEquals("comment", note.get("type"));
        assertEquals("!", note.get("description"));
        assertEquals(false, note.get("viewed"));
        assertEquals("Me !", text(row(view.findViewById(R.id.commentRecyclerView), 2), R.id.txtComment));

        ((EditText) view.findViewById(R.id.editComment)).setText("again");
        view.findViewById(R.id.btnPost).performClick();
        idle();
        // A further comment moves the count from 3 to 4, so it builds on the updated count, not
        // the seeded 2.
        assertEquals("4", text(view, R.id.txtComment1));
    }

    @Test
    public void postFromTheGridOfSomeoneNotFollowedTakesALikeAndAFirstComment() {
        String cy = addUser("cy@example.com", "Cy", USER);
        // Cy is not followed, so Cy's post is not in the feed. It is reached through Cy's comment,
        // then Cy's profile, then its grid.
        String cysPost = addPost(cy, "Harbour", "Painting", 1000, 0, false);
        bosPostWithComments();
        // At time 3000 Cy's comment sorts after the two seeded ones, at row 2.
        comment(postId, cy, "hello", 3000);
        ViewPostActivity bosPost = openFromFeed(openMain(), 0);

        row(bosPost.findViewById(R.id.commentRecyclerView), 2).performClick();
        UserProfileActivity profile = next(bosPost, UserProfileActivity.class);
        // The grid cell is opened through its imgProfile view.
        row(profile.findViewById(R.id.recyclerView), 0).findViewById(R.id.imgProfile).performClick();
        ViewPostActivity view = next(profile, ViewPostActivity.class);
        assertEquals("Harbour", text(view, R.id.txtCaption));

        view.findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals("1", text(view, R.id.txtLike));
        assertEquals(1L, doc("posts", cysPost).get("like_count"));
        assertEquals("like", userDocs(cy, "notifications").get(0).get("type"));

        ((EditText) view.findViewById(R.id.editComment)).setText("first!");
        view.findViewById(R.id.btnPost).performClick();
        idle();
        // The post started with no comments, so the empty-list label is hidden once the first one
        // is posted.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.txtNoComments).getVisibility());
        assertEquals("Me first!", text(row(view.findViewById(R.id.commentRecyclerView), 0), R.id.txtComment));
    }

    private ViewPostActivity openOwnPost(boolean paused) {
        bo = addUser("bo@example.com", "Bo", USER);
        me = addUser("me@example.com", "Me", USER);
        addFollow(me, bo);
        // The signed-in user owns this post, so its overflow offers the owner actions; the
        // argument sets whether it starts paused.
        postId = addPost(me, "Mine", "Drawing", 1000, 0, paused);
        return openFromFeed(openMain(), 0);
    }

    private static void overflow(ViewPostActivity view, int itemId) {
        // The screen's menu is inflated into a fresh RoboMenu, and the item is dispatched straight
        // to onOptionsItemSelected. The assertNotNull fails with its message when the item is not
        // offered.
        Menu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        assertNotNull("no overflow on one's own post", menu.findItem(itemId));
        view.onOptionsItemSelected(menu.findItem(itemId));
    }

    @Test
    public void pauseToggleOfAPausedPostResumesThenPauses() {
        ViewPostActivity view = openOwnPost(true);
        // A comment on the paused post shows in the list, though no notification is sent.
        ((EditText) view.findViewById(R.id.editComment)).setText("quiet");
        view.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("Me quiet", text(row(view.findViewById(R.id.commentRecyclerView), 0), R.id.txtComment));
        assertTrue(userDocs(me, "notifications").isEmpty());

        // Each pass flips the stored flag after the dialog under "tag" is confirmed. The post
        // started paused, so the first pass resumes and the second pauses again.
        overflow(view, R.id.itemPauseNotifications);
        confirm(view, "tag");
        assertEquals("notifications resumed", lastToast());
        assertEquals(false, doc("posts", postId).get("paused"));

        overflow(view, R.id.itemPauseNotifications);
        confirm(view, "tag");
        assertEquals("notifications paused", lastToast());
        assertEquals(true, doc("posts", postId).get("paused"));
    }

    @Test
    public void ownPostOverflowOpensEditAndDeletes() {
        ViewPostActivity view = openOwnPost(false);

        overflow(view, R.id.itemEditPost);
        EditPostActivity edit = next(view, EditPostActivity.class);
        // The edit screen opens pre-filled with the post's caption and artwork type.
        assertEquals("Mine", text(edit, R.id.editCaption));
        assertEquals("Drawing", text(edit, R.id.txtArtworkType));

        // Starting the edit screen did not finish this one, so it still handles the delete. After
        // confirmation, the post document is gone and the screen finishes.
        overflow(view, R.id.itemDeletePost);
        confirm(view, "tag");
        assertFalse(doc("posts", postId).exists());
        assertTrue(view.isFinishing());
        assertEquals("post deleted", lastToast());
    }
}
