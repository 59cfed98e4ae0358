/*
 * Covers the home screen. It checks which followed posts the feed lists and in what order, and
 * when the follow prompt and the one-time welcome dialog appear. It also covers the two suggestion
 * pages with their follow buttons, and liking and unliking from a feed row. Each test builds its
 * accounts, follows and posts through AppTestBase. The account added last is the one signed in
 * when openMain builds MainActivity, and results are read back from Firestore and the laid-out
 * rows.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.follow.FollowActivity;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The home feed and welcome, the follow suggestions on home, and like / unlike from the feed. */
public class MainActivityTest extends AppTestBase {

    /** What a follow card shows: its followers count, then " following" if the label shows. */
    private static String card(RecyclerView list, int position) {
        // For example, a card with one follower whose label shows reads "1 following". With the
        // label hidden it reads "0".
        View card = row(list, position);
        return text(card, R.id.txtFollowers) + (card.findViewById(R.id.txtFollowingLabel).getVisibility() == View.VISIBLE ? " following" : "");
    }

    /**
     * The welcome is a dialog fragment tagged "tag". Null means it was not shown on this open.
     */
    private static DialogFragment welcome(MainActivity main) {
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("tag");
    }

    @Test
    public void feedShowsFollowedPostsNewestFirst() {
        String sipho = addUser("sipho@example.com", "Sipho", USER);
        String lerato = addUser("lerato@example.com", "Lerato", ARTIST);
        String zola = addUser("zola@example.com", "Zola", USER);
        String me = addUser("thandi@example.com", "Thandi", USER);
        // Post times 1000, 3000 and 2000: Zola is not followed and is left out, so Lerato's 3000
        // comes before Sipho's 1000.
        addPost(sipho, "old photo", null, 1000, 0, false);
        addPost(lerato, "new painting", "Painting", 3000, 0, false);
        addPost(zola, "not followed", null, 2000, 0, false);
        addFollow(me, sipho);
        addFollow(me, lerato);

        MainActivity main = openMain();
        RecyclerView feed = main.findViewById(R.id.homeRecyclerView);
        assertEquals(2, feed.getAdapter().getItemCount());
        View first = row(feed, 0);
        assertEquals("Lerato", text(first, R.id.txtUsername));
        assertEquals("Durban, Kwazulu-Natal", text(first, R.id.txtLocation));
        assertEquals("new painting", text(first, R.id.txtCaption));
        assertEquals("Painting", text(first, R.id.txtArtworkType));
        assertEquals("0", text(first, R.id.txtLike));
        assertEquals("0", text(first, R.id.txtComment1));
        View second = row(feed, 1);
        assertEquals("Sipho", text(second, R.id.txtUsername));
        assertEquals("old photo", text(second, R.id.txtCaption));
        // A post with no artwork type is labelled "Photo".
        assertEquals("Photo", text(second, R.id.txtArtworkType));
        // The follow prompt hides once the user follows anyone.
        assertEquals(View.GONE, main.findViewById(R.id.linearFollowUsers).getVisibility());
        assertNull(welcome(main));
    }

    @Test
    public void followingNobodyShowsThePromptAndTheWelcomeAtMostOnce() {
        addUser("thandi@example.com", "Thandi", USER);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("mishomote_preferences", Context.MODE_PRIVATE);
        // With the preference off, following nobody shows the prompt but no welcome.
        prefs.edit().putBoolean("show_welcome_dialog", false).commit();
        MainActivity main = openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearFollowUsers).getVisibility());
        assertNull(welcome(main));

        prefs.edit().putBoolean("show_welcome_dialog", true).commit();
        main = openMain();
        // Showing the welcome turns the preference off, so the third open below shows none.
        assertEquals("Welcome, Thandi!", shadowOf((AlertDialog) welcome(main).getDialog()).getTitle().toString());
        assertFalse(prefs.getBoolean("show_welcome_dialog", true));

        main = openMain();
        assertNull(welcome(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearFollowUsers).getVisibility());
        main.findViewById(R.id.linearFollowUsers).performClick();
        next(main, FollowActivity.class);
    }

    @Test
    public void followSuggestionsShowSixCardsAndFollowFromACard() {
        // Seven user accounts plus one artist. Page 0 shows six user cards and page 1 the single
        // artist. FollowActivity later lists all seven, so Thandi is not among them.
        String[] uids = new String[7];
        for (int i = 0; i < 7; i++) {
            uids[i] = addUser("u" + i + "@example.com", "User" + i, USER);
        }
        addUser("lerato@example.com", "Lerato", ARTIST);
        String me = addUser("thandi@example.com", "Thandi", USER);

        MainActivity main = openMain();
        RecyclerView users = tab(main, R.id.viewPager, 0);
        assertEquals(6, users.getAdapter().getItemCount());
        assertEquals(1, tab(main, R.id.viewPager, 1).getAdapter().getItemCount());

        // The card order is not assumed. A name such as "User3" gives substring(4) = "3", which
        // selects uids[3].
        String other = uids[Integer.parseInt(text(row(users, 0), R.id.txtDisplayname).substring(4))];
        row(users, 0).findViewById(R.id.imgFollow).performClick();
        idle();
        // One tap updates both counters, both map entries and a "follow" notification.
        assertEquals("1 following", card(users, 0));
        assertEquals(1L, field(me, "following"));
        assertEquals(1L, field(other, "followers"));
        assertEquals(other, userDocs(me, "following_map").get(0).get("user_id"));
        assertEquals(me, userDocs(other, "follower_map").get(0).get("user_id"));
        assertEquals("follow", userDocs(other, "notifications").get(0).get("type"));

        // A second tap on the same card unfollows and returns every count and map to empty.
        row(users, 0).findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals("0", card(users, 0));
        assertEquals(0L, field(me, "following"));
        assertEquals(0L, field(other, "followers"));
        assertTrue(userDocs(me, "following_map").isEmpty());
        assertTrue(userDocs(other, "follower_map").isEmpty());

        row(users, 1).findViewById(R.id.imgFollow).performClick();
        idle();
        ((View) users.getParent()).findViewById(R.id.txtSeeMore).performClick();
        FollowActivity follow = next(main, FollowActivity.class);
        RecyclerView all = tab(follow, R.id.view_pager, 0);
        assertEquals(7, all.getAdapter().getItemCount());
        // The user followed from row 1 shows as followed in the full list's row 1, and row 0 does
        // not.
        assertTrue(card(all, 1).endsWith("following"));
        assertFalse(card(all, 0).endsWith("following"));
    }

    /**
     * Set by feedOfSiphosPost or directly by a test, then read by its assertions.
     */
    private String sipho, me, postId;

    /** Thandi's feed, following Sipho, who has one photo post (paused or not). */
    private RecyclerView feedOfSiphosPost(boolean paused) {
        sipho = addUser("sipho@example.com", "Sipho", USER);
        me = addUser("thandi@example.com", "Thandi", USER);
        postId = addPost(sipho, "sunset", null, 1000, 0, paused);
        addFollow(me, sipho);
        return openMain().findViewById(R.id.homeRecyclerView);
    }

    @Test
    public void likeThenUnlikeFromTheFeed() {
        RecyclerView feed = feedOfSiphosPost(false);
        // A one-slot array, because the lambda cannot assign a local. The listener stores the
        // shadow of every player created.
        ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);

        row(feed, 0).findViewById(R.id.imgLike).performClick();
        // The sound starts at the tap, before idle runs the Firestore callbacks.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound[0].getState());
        idle();
        assertEquals("1", text(row(feed, 0), R.id.txtLike));
        assertEquals(1L, doc("posts", postId).get("like_count"));
        assertEquals(postId, userDocs(me, "likes").get(0).get("post_id"));
        DocumentSnapshot note = userDocs(sipho, "notifications").get(0);
        assertEquals("like", note.get("type"));
        assertEquals(me, note.get("user_id"));
        assertEquals(postId, note.get("post_id"));

        // Cleared so that, if unliking created a player, the null check below would fail.
        sound[0] = null;
        row(feed, 0).findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals("0", text(row(feed, 0), R.id.txtLike));
        assertEquals(0L, doc("posts", postId).get("like_count"));
        assertTrue(userDocs(me, "likes").isEmpty());
        // Unliking leaves the earlier like notification in place.
        assertEquals(1, userDocs(sipho, "notifications").size());
        assertNull(sound[0]);
    }

    @Test
    public void unlikeWithNothingLeftToRemoveAndALikeOfAPausedPostEachLetTheNextTapThrough() {
        sipho = addUser("sipho@example.com", "Sipho", USER);
        me = addUser("thandi@example.com", "Thandi", USER);
        // "gone" at 2000 is row 0, and the paused "sunset" at 1000 is row 1.
        String gone = addPost(sipho, "gone", null, 2000, 0, false);
        postId = addPost(sipho, "sunset", null, 1000, 0, true);
        addFollow(me, sipho);
        // Stored before the feed loads, so row 0 appears liked. Deleting it afterwards makes the
        // tap on row 0 an unlike with nothing to remove.
        users().document(me).collection("likes").document("l1").set(map("post_id", gone));
        RecyclerView feed = openMain().findViewById(R.id.homeRecyclerView);
        // The like of "gone" was removed elsewhere after the feed loaded.
        users().document(me).collection("likes").document("l1").delete();

        row(feed, 0).findViewById(R.id.imgLike).performClick();
        idle();
        row(feed, 1).findViewById(R.id.imgLike).performClick();
        idle();
        // Row 1's like still counts after that failed unlike, and its unlike counts after a like
        // of a paused post.
        assertEquals(1L, doc("posts", postId).get("like_count"));
        row(feed, 1).findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals(0L, doc("posts", postId).get("like_count"));
        assertTrue(userDocs(me, "likes").isEmpty());
    }

    @Test
    public void likingAPausedPostSendsNoNotification() {
        RecyclerView feed = feedOfSiphosPost(true);

        row(feed, 0).findViewById(R.id.imgLike).performClick();
        idle();
        assertEquals(1L, doc("posts", postId).get("like_count"));
        assertEquals(1, userDocs(me, "likes").size());
        // A paused post still takes the like and the likes entry, but sends its owner no
        // notification.
        assertTrue(userDocs(sipho, "notifications").isEmpty());
    }
}
