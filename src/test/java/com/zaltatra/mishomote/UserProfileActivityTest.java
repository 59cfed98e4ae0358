package com.zaltatra.mishomote;

import static com.zaltatra.mishomote.NotificationsActivityTest.row;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 15: someone's profile, from a feed author name and from a comment row. */
public class UserProfileActivityTest extends AppTestBase {

    private String sipho, lerato, me;

    private static CollectionReference users() {
        return FirebaseFirestore.getInstance().collection("users");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Object field(String uid, String field) {
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        users().document(uid).get().addOnSuccessListener(s -> out[0] = s);
        idle();
        return out[0].get(field);
    }

    private static List<QueryDocumentSnapshot> docs(String uid, String sub) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        users().document(uid).collection(sub).get().addOnSuccessListener(s -> s.forEach(out::add));
        idle();
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Thandi (signed in) follows Lerato, who has one post that Sipho commented on. */
    private MainActivity openFeed() {
        sipho = addUser("sipho@example.com", "Sipho", "user account (default)");
        lerato = addUser("lerato@example.com", "Lerato", "artist account");
        me = addUser("thandi@example.com", "Thandi", "user account (default)");
        users().document(me).collection("following_map").document().set(map("user_id", lerato));
        users().document(lerato).collection("follower_map").document().set(map("user_id", me));
        users().document(me).update("following", 1L);
        users().document(lerato).update("followers", 1L);
        FirebaseFirestore.getInstance().collection("posts").document("p1").set(map("user_id", lerato,
                "artwork", true, "artwork_type", "Painting", "caption", "Sunset", "comment_count", 1L,
                "like_count", 0L, "share_count", 0L, "post_date", new Date(), "image_url", "file:///p1.jpg"));
        FirebaseFirestore.getInstance().collection("posts").document("p1").collection("comments").document()
                .set(map("post_id", "p1", "user_id", sipho, "description", "Lovely", "date", new Date()));
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void authorNameOpensProfileWithPostsAndFollowToggle() {
        MainActivity main = openFeed();
        row(main.findViewById(R.id.homeRecyclerView), 0).findViewById(R.id.txtUsername).performClick();
        UserProfileActivity profile = next(main, UserProfileActivity.class);

        assertEquals("Lerato", profile.getSupportActionBar().getTitle());
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals(age + ", Male", text(profile, R.id.txtAgeGender));
        assertEquals("Kwazulu-Natal, Durban", text(profile, R.id.txtCity));
        assertEquals("0", text(profile, R.id.txtFollowing));
        assertEquals("1", text(profile, R.id.txtFollowers));
        assertEquals("Following", text(profile, R.id.txtEdit));

        View toggle = profile.findViewById(R.id.linearFollow);
        toggle.performClick();
        idle();
        assertEquals("0", text(profile, R.id.txtFollowers));
        assertEquals("Follow", text(profile, R.id.txtEdit));
        assertEquals(0L, field(lerato, "followers"));
        assertEquals(0L, field(me, "following"));
        assertEquals(0, docs(me, "following_map").size());
        assertEquals(0, docs(lerato, "follower_map").size());

        toggle.performClick();
        idle();
        assertEquals("1", text(profile, R.id.txtFollowers));
        assertEquals("Following", text(profile, R.id.txtEdit));
        assertEquals(1L, field(lerato, "followers"));
        assertEquals(1L, field(me, "following"));
        assertEquals(lerato, docs(me, "following_map").get(0).get("user_id"));
        assertEquals(me, docs(lerato, "follower_map").get(0).get("user_id"));
        List<QueryDocumentSnapshot> sent = docs(lerato, "notifications");
        assertEquals(1, sent.size());
        assertEquals("follow", sent.get(0).get("type"));
        assertEquals(me, sent.get(0).get("user_id"));

        RecyclerView grid = profile.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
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
        row(post.findViewById(R.id.commentRecyclerView), 0).performClick();
        UserProfileActivity profile = next(post, UserProfileActivity.class);

        assertEquals("Sipho", profile.getSupportActionBar().getTitle());
        assertEquals("Follow", text(profile, R.id.txtEdit));
        assertEquals("0", text(profile, R.id.txtFollowers));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linear_prompt).getVisibility());
    }
}
