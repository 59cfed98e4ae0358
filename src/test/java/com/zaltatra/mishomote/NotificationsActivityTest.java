/*
 * Tests the toolbar's notification badge on home and the list that NotificationsActivity shows.
 * Notifications are written straight into the signed-in user's notifications subcollection, with
 * chosen dates and viewed flags. Home is then paused and resumed through its ActivityController,
 * so the badge is checked on each return. The list checks row order, text, the viewed flags
 * written back, and the tap through to the sender's profile.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** The notification badge and the notifications list. */
public class NotificationsActivityTest extends AppTestBase {

    /** A notification as MainActivity.sendLikeNotification, ViewPostActivity and the follow chains write it. */
    static void notify(String to, String from, String type, Date date, boolean viewed) {
        // Follow notifications get post_id "placeholder" and the others "post1". The idle lets the
        // write finish before the screen reads it.
        users().document(to).collection("notifications").document().set(map("post_id",
                "follow".equals(type) ? "placeholder" : "post1", "user_id", from, "type", type,
                "description", "placeholder", "date", date, "viewed", viewed));
        idle();
    }

    private static TextView badge(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The badge is a view inside the action view of the toolbar's notifications item.
        return toolbar.getMenu().findItem(R.id.itemNotifications).getActionView().findViewById(R.id.txtBadge);
    }

    @Test
    public void badgeCountsUnviewedNotificationsAndHidesAtZero() {
        String sipho = addUser("sipho@example.com", "Sipho", USER);
        String me = addUser("thandi@example.com", "Thandi", USER);
        notify(me, sipho, "like", new Date(1000), false);
        notify(me, sipho, "follow", new Date(2000), false);
        // Two of the three are unviewed, so the badge reads "2".
        notify(me, sipho, "comment", new Date(3000), true);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        idle();
        TextView badge = badge(main);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // A third arrives while away; back home, the badge counts it.
        home.pause().stop();
        notify(me, sipho, "like", new Date(4000), false);
        // The badge is recounted when home starts again, picking up the new unviewed notification:
        // 2 becomes 3.
        home.restart().start().resume();
        idle();
        assertEquals("3", badge(main).getText().toString());

        // Tapping the badge opens the list, which stores them as viewed; back home, the badge hides.
        ((View) badge.getParent()).performClick();
        next(main, NotificationsActivity.class);
        // Returning home after the list has stored every notification as viewed gives a count of
        // zero, and the badge hides.
        home.pause().stop().restart().start().resume();
        idle();
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void listShowsSenderAndDateMarksViewedAndOpensSenderProfile() {
        String sipho = addUser("sipho@example.com", "Sipho", USER);
        String lerato = addUser("lerato@example.com", "Lerato", ARTIST);
        String me = addUser("thandi@example.com", "Thandi", USER);
        // Newest first these are comment, like, follow. The one from "gone" at 1.5e12 is oldest
        // and so lands in row 3.
        Date follow = new Date(1_600_000_000_000L), like = new Date(1_600_000_100_000L), comment = new Date(1_600_000_200_000L);
        notify(me, sipho, "follow", follow, false);
        notify(me, lerato, "like", like, false);
        notify(me, sipho, "comment", comment, true);
        // from an account that is gone
        notify(me, "gone", "like", new Date(1_500_000_000_000L), false);

        MainActivity main = openMain();
        tapDrawer(main, R.id.drawerNotifications);
        NotificationsActivity list = next(main, NotificationsActivity.class);

        RecyclerView rows = list.findViewById(R.id.mRecyclerView);
        assertEquals(4, rows.getAdapter().getItemCount());
        // A sender with no users document gets an empty name, but the action text still shows.
        assertEquals("", text(row(rows, 3), R.id.txtUsername));
        assertEquals("liked your post", text(row(rows, 3), R.id.txtAction));
        String[][] expected = {{"Sipho", "commented on your post", comment.toString()},
                {"Lerato", "liked your post", like.toString()}, {"Sipho", "followed you", follow.toString()}};
        for (int i = 0; i < 3; i++) {
            View row = row(rows, i);
            assertEquals(expected[i][0], text(row, R.id.txtUsername));
            assertEquals(expected[i][1], text(row, R.id.txtAction));
            // The date is shown as Date.toString gives it.
            assertEquals(expected[i][2], text(row, R.id.txtDate));
        }
        for (QueryDocumentSnapshot n : userDocs(me, "notifications")) {
            // Every notification is now stored as viewed, including the one that already was.
            assertTrue(n.getBoolean("viewed"));
        }

        // Row 1 is Lerato's like. Tapping its image opens her profile, titled with her display
        // name.
        row(rows, 1).findViewById(R.id.imageView).performClick();
        UserProfileActivity profile = next(list, UserProfileActivity.class);
        assertEquals("Lerato", profile.getSupportActionBar().getTitle());
    }
}
