package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Jobs 8 (notification badge) and 9 (notifications list). */
public class NotificationsActivityTest extends AppTestBase {

    /** A notification as MainActivity.sendLikeNotification, ViewPostActivity and the follow chains write it. */
    static void notify(String to, String from, String type, Date date, boolean viewed) {
        Map<String, Object> n = new HashMap<>();
        n.put("post_id", "follow".equals(type) ? "placeholder" : "post1");
        n.put("user_id", from);
        n.put("type", type);
        n.put("description", "placeholder");
        n.put("date", date);
        n.put("viewed", viewed);
        FirebaseFirestore.getInstance().collection("users").document(to).collection("notifications").document().set(n);
        idle();
    }

    static QuerySnapshot notifications(String uid) {
        QuerySnapshot[] out = new QuerySnapshot[1];
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("notifications").get()
                .addOnSuccessListener(s -> out[0] = s);
        idle();
        return out[0];
    }

    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static TextView badge(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.itemNotifications).getActionView().findViewById(R.id.txtBadge);
    }

    @Test
    public void badgeCountsUnviewedNotificationsAndHidesAtZero() {
        String sipho = addUser("sipho@example.com", "Sipho", "user account (default)");
        String me = addUser("thandi@example.com", "Thandi", "user account (default)");
        notify(me, sipho, "like", new Date(1000), false);
        notify(me, sipho, "follow", new Date(2000), false);
        notify(me, sipho, "comment", new Date(3000), true);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        idle();
        TextView badge = badge(main);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // Tapping the badge opens the list, which stores them as viewed; back home, the badge hides.
        ((View) badge.getParent()).performClick();
        next(main, NotificationsActivity.class);
        home.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void listShowsSenderAndDateMarksViewedAndOpensSenderProfile() {
        String sipho = addUser("sipho@example.com", "Sipho", "user account (default)");
        String lerato = addUser("lerato@example.com", "Lerato", "artist account");
        String me = addUser("thandi@example.com", "Thandi", "user account (default)");
        Date follow = new Date(1_600_000_000_000L), like = new Date(1_600_000_100_000L), comment = new Date(1_600_000_200_000L);
        notify(me, sipho, "follow", follow, false);
        notify(me, lerato, "like", like, false);
        notify(me, sipho, "comment", comment, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView drawer = main.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.drawerNotifications, 0);
        NotificationsActivity list = next(main, NotificationsActivity.class);

        RecyclerView rows = list.findViewById(R.id.mRecyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        String[][] expected = {{"Sipho", "commented on your post", comment.toString()},
                {"Lerato", "liked your post", like.toString()}, {"Sipho", "followed you", follow.toString()}};
        for (int i = 0; i < 3; i++) {
            View row = row(rows, i);
            assertEquals(expected[i][0], text(row, R.id.txtUsername));
            assertEquals(expected[i][1], text(row, R.id.txtAction));
            assertEquals(expected[i][2], text(row, R.id.txtDate));
        }
        for (QueryDocumentSnapshot n : notifications(me)) {
            assertTrue(n.getBoolean("viewed"));
        }

        row(rows, 1).findViewById(R.id.imageView).performClick();
        UserProfileActivity profile = next(list, UserProfileActivity.class);
        assertEquals("Lerato", profile.getSupportActionBar().getTitle());
    }
}
