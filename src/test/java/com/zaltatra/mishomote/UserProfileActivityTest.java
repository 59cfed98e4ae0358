/*
 * Checks the profile screen reached from two places: a feed post's author name and a comment row
 * on a post. A shared setup seeds three users, one follow, one post and one comment, then opens
 * the feed. The tests then tap through to UserProfileActivity. They compare the header, counters
 * and follow label on screen with the users' documents, their follow subcollections and the
 * notification written on a follow. One test also removes and restores an account between taps to
 * check a failed follow leaves the state as it was.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Someone's profile, from a feed author name and from a comment row. */
public class UserProfileActivityTest extends AppTestBase {

    /**
     * Document ids of the three users, set by openFeed so each test can read their fields back.
     */
    private String sipho, lerato, me;

    /** Thandi (signed in) follows Lerato, who has one post that Sipho commented on. */
    private MainActivity openFeed() {
        sipho = addUser("sipho@example.com", "Sipho", USER);
        lerato = addUser("lerato@example.com", "Lerato", ARTIST);
        me = addUser("thandi@example.com", "Thandi", USER);
        addFollow(me, lerato);
        // The counters are written alongside addFollow so Lerato starts with one follower and
        // Thandi with one following.
        users().document(me).update("following", 1L);
        users().document(lerato).update("followers", 1L);
        // comment_count is 1 to match the single comment Sipho adds on the next line.
        db().collection("posts").document("p1").set(map("user_id", lerato,
                "artwork", true, "artwork_type", "Painting", "caption", "Sunset", "comment_count", 1L,
                "like_count", 0L, "share_count", 0L, "post_date", new Date(), "image_url", "file:///p1.jpg"));
        comment("p1", sipho, "Lovely", System.currentTimeMillis());
        // Lets the seeded writes settle before the feed loads them.
        idle();
        return openMain();
    }

    @Test
    public void authorNameOpensProfileWithPostsAndFollowToggle() {
        MainActivity main = openFeed();
        // Row 0 is Lerato's only post, and its author name leads to her profile.
        row(main.findViewById(R.id.homeRecyclerView), 0).findViewById(R.id.txtUsername).performClick();
        UserProfileActivity profile = next(main, UserProfileActivity.class);

        assertEquals("Lerato", profile.getSupportActionBar().getTitle());
        // The expected age is the current year minus 1990, so the assertion still holds as years
        // pass.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals(age + ", Male", text(profile, R.id.txtAgeGender));
        assertEquals("Kwazulu-Natal, Durban", text(profile, R.id.txtCity));
        assertEquals("0", text(profile, R.id.txtFollowing));
        assertEquals("1", text(profile, R.id.txtFollowers));
        assertEquals("Following", text(profile, R.id.txtEdit));

        View toggle = profile.findViewById(R.id.linearFollow);
        // Thandi already follows Lerato, so the first tap unfollows. Both counters drop to 0 and
        // both follow-map subcollections empty.
        toggle.performClick();
        idle();
        assertEquals("0", text(profile, R.id.txtFollowers));
        assertEquals("Follow", text(profile, R.id.txtEdit));
        assertEquals(0L, field(lerato, "followers"));
        assertEquals(0L, field(me, "following"));
        assertEquals(0, userDocs(me, "following_map").size());
        assertEquals(0, userDocs(lerato, "follower_map").size());

        // The second tap follows again. It restores the counters and map entries and sends Lerato
        // exactly one notification of type "follow".
        toggle.performClick();
        idle();
        assertEquals("1", text(profile, R.id.txtFollowers));
        assertEquals("Following", text(profile, R.id.txtEdit));
        assertEquals(1L, field(lerato, "followers"));
        assertEquals(1L, field(me, "following"));
        assertEquals(lerato, userDocs(me, "following_map").get(0).get("user_id"));
        assertEquals(me, userDocs(lerato, "follower_map").get(0).get("user_id"));
        List<QueryDocumentSnapshot> sent = userDocs(lerato, "notifications");
        assertEquals(1, sent.size());
        assertEquals("follow", sent.get(0).get("type"));
        assertEquals(me, sent.get(0).get("user_id"));

        RecyclerView grid = profile.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        // The profile grid holds Lerato's one post. Tapping it opens ViewPostActivity with that
        // post's id as the post_id extra.
        row(grid, 0).performClick();
        ViewPostActivity post = next(profile, ViewPostActivity.class);
        assertEquals("p1", post.getIntent().getStringExtra("post_id"));
        assertEquals("Sunset", text(post, R.id.txtCaption));
    }

    @Test
    public void commentRowOpensCommenterProfileNotFollowedWithoutPosts() {
        MainActivity main = openFeed();
        row(main.findViewById(R.id.homeRecyclerView), 0).findViewById(R.id.linearComment).performClick();
        ViewPostActivity post = next(main, ViewPostActivity.class);
        // Row 0 of the comment list is Sipho's comment, and tapping it opens his profile.
        row(post.findViewById(R.id.commentRecyclerView), 0).performClick();
        UserProfileActivity profile = next(post, UserProfileActivity.class);

        assertEquals("Sipho", profile.getSupportActionBar().getTitle());
        assertEquals("Follow", text(profile, R.id.txtEdit));
        assertEquals("0", text(profile, R.id.txtFollowers));
        // Sipho has no posts, so the profile shows its prompt area instead of a grid.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linear_prompt).getVisibility());

        // Sipho's account is gone for a moment, so the follow fails; once it is back, a tap follows.
        users().document(sipho).delete();
        profile.findViewById(R.id.linearFollow).performClick();
        idle();
        assertEquals("unable to follow user", lastToast());
        assertEquals("Follow", text(profile, R.id.txtEdit));
        // Restored with zero counters, so the successful follow raises his followers from 0 to 1.
        users().document(sipho).set(map("username", "Sipho", "followers", 0L, "following", 0L));
        profile.findViewById(R.id.linearFollow).performClick();
        idle();
        assertEquals("Following", text(profile, R.id.txtEdit));
        assertEquals("1", text(profile, R.id.txtFollowers));
        assertEquals(1L, field(sipho, "followers"));
    }
}
