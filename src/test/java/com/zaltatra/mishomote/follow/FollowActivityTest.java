package com.zaltatra.mishomote.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 6: the full Users and Artists lists, opened from the drawer. */
public class FollowActivityTest extends AppTestBase {

    @Test
    public void followAndUnfollowFromTheFullListsThenTheFeedShowsTheirPosts() {
        addUser("sipho@example.com", "Sipho", USER);
        String lerato = addUser("lerato@example.com", "Lerato", ARTIST);
        addPost(lerato, "mural", "Mural", 1000, 0, false);
        String me = addUser("thandi@example.com", "Thandi", USER);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = home.get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.drawerFollow, 0);
        home.pause().stop();
        FollowActivity follow = next(main, FollowActivity.class);

        TabLayout tabs = follow.findViewById(R.id.tabs);
        assertEquals("Users", tabs.getTabAt(0).getText().toString());
        assertEquals("Sipho", text(row(tab(follow, R.id.view_pager, 0), 0), R.id.txtDisplayname));
        assertEquals("Artists", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        idle();
        RecyclerView artists = tab(follow, R.id.view_pager, 1);
        assertEquals(1, artists.getAdapter().getItemCount());
        View card = row(artists, 0);
        assertEquals("Lerato", text(card, R.id.txtDisplayName));

        card.findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals("1", text(card, R.id.txtFollowers));
        assertEquals(View.VISIBLE, card.findViewById(R.id.txtFollowingLabel).getVisibility());
        assertEquals(1L, field(me, "following"));
        assertEquals(1L, field(lerato, "followers"));
        assertEquals(lerato, userDocs(me, "following_map").get(0).get("user_id"));
        assertEquals(me, userDocs(lerato, "follower_map").get(0).get("user_id"));

        card.findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals("user unfollowed", lastToast());
        assertEquals("0", text(card, R.id.txtFollowers));
        assertEquals(View.GONE, card.findViewById(R.id.txtFollowingLabel).getVisibility());
        assertEquals(0L, field(me, "following"));
        assertEquals(0L, field(lerato, "followers"));
        assertTrue(userDocs(me, "following_map").isEmpty());
        assertTrue(userDocs(lerato, "follower_map").isEmpty());

        card.findViewById(R.id.imgFollow).performClick();
        idle();
        follow.finish();
        home.restart().resume();
        idle();
        RecyclerView feed = main.findViewById(R.id.homeRecyclerView);
        assertEquals("mural", text(row(feed, 0), R.id.txtCaption));
        assertEquals(View.GONE, main.findViewById(R.id.linearFollowUsers).getVisibility());
    }
}
