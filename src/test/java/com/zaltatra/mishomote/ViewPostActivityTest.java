package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 11 (view, like, comment) and job 12 from ViewPostActivity's overflow. */
public class ViewPostActivityTest extends AppTestBase {

    static final String USER = "user account (default)";

    static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /** A follow as the app writes it: following_map under the follower, follower_map under the other. */
    static void follow(String me, String other) {
        Map<String, Object> following = new HashMap<>();
        following.put("user_id", other);
        db().collection("users").document(me).collection("following_map").document().set(following);
        Map<String, Object> follower = new HashMap<>();
        follower.put("user_id", me);
        db().collection("users").document(other).collection("follower_map").document().set(follower);
    }

    /** A post as CompletePostActivity writes it, with PauseNotificationsDialog's flag when paused. */
    static String post(String uid, String caption, String artworkType, int comments, boolean paused) {
        Map<String, Object> post = new HashMap<>();
        post.put("comment_count", comments);
        post.put("like_count", 0);
        post.put("share_count", 0);
        post.put("post_date", new Date());
        post.put("caption", caption);
        post.put("artwork", artworkType != null);
        post.put("artwork_type", artworkType);
        post.put("image_url", "file:///posts/" + uid + "/a1");
        post.put("user_id", uid);
        if (paused) post.put("paused", true);
        String id = "post-" + caption;
        db().collection("posts").document(id).set(post);
        return id;
    }

    static void comment(String postId, String uid, String text, long time) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("post_id", postId);
        comment.put("user_id", uid);
        comment.put("description", text);
        comment.put("date", new Date(time));
        db().collection("posts").document(postId).collection("comments").document().set(comment);
    }

    static List<DocumentSnapshot> docs(Query query) {
        List<DocumentSnapshot> list = new ArrayList<>();
        query.get().getResult().forEach(list::add);
        return list;
    }

    static DocumentSnapshot post(String id) {
        return db().collection("posts").document(id).get().getResult();
    }

    /** The row a RecyclerView shows at position, laid out as on a screen. */
    static View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static MainActivity openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Opens the feed's post at position through its comment area. */
    static ViewPostActivity openFromFeed(MainActivity main, int position) {
        row(main, R.id.homeRecyclerView, position).findViewById(R.id.linearComment).performClick();
        return next(main, ViewPostActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void confirm(Activity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String bo, me, postId;

    private void bosPostWithComments() {
        bo = addUser("bo@example.com", "Bo", USER);
        me = addUser("me@example.com", "Me", USER);
        follow(me, bo);
        postId = post(bo, "Sunset", null, 2, false);
        comment(postId, me, "second", 2000);
        comment(postId, bo, "first", 1000);
    }

    @Test
    public void postFromTheFeedShowsAuthorCommentsAndTakesALikeAndUnlike() {
        bosPostWithComments();
        ViewPostActivity view = openFromFeed(openFeed(), 0);

        assertEquals("Bo", view.getSupportActionBar().getTitle());
        assertEquals("PHOTO", view.getSupportActionBar().getSubtitle());
        assertEquals("Sunset", text(view, R.id.txtCaption));
        assertEquals("Durban, Kwazulu-Natal", text(view, R.id.txtLocation));
        assertEquals("2", text(view, R.id.txtComment1));
        assertEquals("Bo first", ((TextView) row(view, R.id.commentRecyclerView, 0)).getText().toString());
        assertEquals("Me second", ((TextView) row(view, R.id.commentRecyclerView, 1)).getText().toString());

        view.findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals("1", text(view, R.id.txtLike));
        assertEquals(1L, post(postId).get("like_count"));
        assertEquals(postId, docs(db().collection("users/" + me + "/likes")).get(0).get("post_id"));
        DocumentSnapshot note = docs(db().collection("users/" + bo + "/notifications")).get(0);
        assertEquals("like", note.get("type"));
        assertEquals(me, note.get("user_id"));

        view.findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals(0L, post(postId).get("like_count"));
        assertTrue(docs(db().collection("users/" + me + "/likes")).isEmpty());
    }

    @Test
    public void commentIsCountedCopiedAndNotifiedAndAnEmptyOneIsRefused() {
        bosPostWithComments();
        ViewPostActivity view = openFromFeed(openFeed(), 0);
        view.findViewById(R.id.btnPost).performClick();
        idle();
        assertEquals("comment must be atleast one character long", lastToast());
        assertEquals(2, docs(db().collection("posts/" + postId + "/comments")).size());

        ((EditText) view.findViewById(R.id.editComment)).setText("!");
        view.findViewById(R.id.btnPost).performClick();
        idle();

        assertEquals("3", text(view, R.id.txtComment1));
        assertEquals(3L, post(postId).get("comment_count"));
        assertEquals("!", docs(db().collection("posts/" + postId + "/comments").orderBy("date")).get(2).get("description"));
        DocumentSnapshot copy = docs(db().collection("users/" + me + "/comments")).get(0);
        assertEquals(postId, copy.get("post_id"));
        assertEquals("!", copy.get("description"));
        DocumentSnapshot note = docs(db().collection("users/" + bo + "/notifications")).get(0);
        assertEquals("comment", note.get("type"));
        assertEquals("!", note.get("description"));
        assertEquals(false, note.get("viewed"));
        assertEquals("Me !", ((TextView) row(view, R.id.commentRecyclerView, 2)).getText().toString());
    }

    @Test
    public void postFromTheGridOfSomeoneNotFollowedCanBeLiked() {
        String cy = addUser("cy@example.com", "Cy", USER);
        String cysPost = post(cy, "Harbour", "Painting", 0, false);
        bosPostWithComments();
        comment(postId, cy, "hello", 3000);
        ViewPostActivity bosPost = openFromFeed(openFeed(), 0);

        ((TextView) row(bosPost, R.id.commentRecyclerView, 2)).performClick();
        UserProfileActivity profile = next(bosPost, UserProfileActivity.class);
        row(profile, R.id.recyclerView, 0).findViewById(R.id.imgProfile).performClick();
        ViewPostActivity view = next(profile, ViewPostActivity.class);
        assertEquals("Harbour", text(view, R.id.txtCaption));

        view.findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals("1", text(view, R.id.txtLike));
        assertEquals(1L, post(cysPost).get("like_count"));
        assertEquals("like", docs(db().collection("users/" + cy + "/notifications")).get(0).get("type"));
    }

    private ViewPostActivity openOwnPost(boolean paused) {
        bo = addUser("bo@example.com", "Bo", USER);
        me = addUser("me@example.com", "Me", USER);
        follow(me, bo);
        postId = post(me, "Mine", "Drawing", 0, paused);
        return openFromFeed(openFeed(), 0);
    }

    private static void overflow(ViewPostActivity view, int itemId) {
        Menu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        assertNotNull("no overflow on one's own post", menu.findItem(itemId));
        view.onOptionsItemSelected(menu.findItem(itemId));
    }

    @Test
    public void pauseToggleOfAPausedPostResumesThenPauses() {
        ViewPostActivity view = openOwnPost(true);

        overflow(view, R.id.itemPauseNotifications);
        confirm(view, "tag");
        assertEquals("notifications resumed", lastToast());
        assertEquals(false, post(postId).get("paused"));

        overflow(view, R.id.itemPauseNotifications);
        confirm(view, "tag");
        assertEquals("notifications paused", lastToast());
        assertEquals(true, post(postId).get("paused"));
    }

    @Test
    public void ownPostOverflowOpensEditAndDeletes() {
        ViewPostActivity view = openOwnPost(false);

        overflow(view, R.id.itemEditPost);
        EditPostActivity edit = next(view, EditPostActivity.class);
        assertEquals("Mine", text(edit, R.id.editCaption));
        assertEquals("Drawing", text(edit, R.id.txtArtworkType));

        overflow(view, R.id.itemDeletePost);
        confirm(view, "tag");
        assertFalse(post(postId).exists());
        assertTrue(view.isFinishing());
        assertEquals("post deleted", lastToast());
    }
}
