/*
 * Tests FollowActivity, opened from the main screen's drawer, with Users and Artists tabs that
 * list accounts with follow buttons. One test follows, unfollows and follows again from an artist
 * card. It checks the card, both users' counters and their follow maps after each tap. Then it
 * returns to the feed to see the artist's post. Another test checks that follow and unfollow taps
 * run one chain at a time, and that a failed follow ends its chain. The last rebinds a card to a
 * different artist and checks its icon and background are reset.
 */
package com.zaltatra.mishomote.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The full Users and Artists lists, opened from the drawer. */
public class FollowActivityTest extends AppTestBase {

    @Test
    public void followAndUnfollowFromTheFullListsThenTheFeedShowsTheirPosts() {
        addUser("sipho@example.com", "Sipho", USER);
        String lerato = addUser("lerato@example.com", "Lerato", ARTIST);
        // Lerato's post is what the feed should show once she is followed.
        addPost(lerato, "mural", "Mural", 1000, 0, false);
        String me = addUser("thandi@example.com", "Thandi", USER);
        // The controller is kept so the main screen can be paused and stopped here and restarted
        // and resumed later. That background-and-return is what makes the feed show the new
        // follow.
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
        // After the tab switch and idle, page 1's list holds exactly one artist, Lerato.
        RecyclerView artists = tab(follow, R.id.view_pager, 1);
        assertEquals(1, artists.getAdapter().getItemCount());
        View card = row(artists, 0);
        assertEquals("Lerato", text(card, R.id.txtDisplayName));

        // The first tap follows: her count shows 1, the following label appears, and both users'
        // counters and map entries are written.
        card.findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals("1", text(card, R.id.txtFollowers));
        assertEquals(View.VISIBLE, card.findViewById(R.id.txtFollowingLabel).getVisibility());
        assertEquals(1L, field(me, "following"));
        assertEquals(1L, field(lerato, "followers"));
        assertEquals(lerato, userDocs(me, "following_map").get(0).get("user_id"));
        assertEquals(me, userDocs(lerato, "follower_map").get(0).get("user_id"));

        // The second tap unfollows with a toast, hides the label with GONE, and empties both maps.
        card.findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals("user unfollowed", lastToast());
        assertEquals("0", text(card, R.id.txtFollowers));
        assertEquals(View.GONE, card.findViewById(R.id.txtFollowingLabel).getVisibility());
        assertEquals(0L, field(me, "following"));
        assertEquals(0L, field(lerato, "followers"));
        assertTrue(userDocs(me, "following_map").isEmpty());
        assertTrue(userDocs(lerato, "follower_map").isEmpty());

        // A third tap follows again, so the feed has Lerato's post when the main screen comes
        // back.
        card.findViewById(R.id.imgFollow).performClick();
        idle();
        follow.finish();
        home.restart().resume();
        idle();
        RecyclerView feed = main.findViewById(R.id.homeRecyclerView);
        assertEquals("mural", text(row(feed, 0), R.id.txtCaption));
        // With someone followed, the feed hides its prompt to follow users.
        assertEquals(View.GONE, main.findViewById(R.id.linearFollowUsers).getVisibility());
    }

    @Test
    public void aChainBlocksOtherTapsUntilItEndsOrFails() {
        String sipho = addUser("sipho@example.com", "Sipho", USER);
        String zola = addUser("zola@example.com", "Zola", USER);
        String gone = addUser("gone@example.com", "Gone", USER);
        String me = addUser("thandi@example.com", "Thandi", USER);
        addFollow(me, sipho);
        MainActivity main = openMain();
        tapDrawer(main, R.id.drawerFollow);
        // Rows of the Users tab keyed by display name, so taps can name the account rather than a
        // position.
        Map<String, View> users = rows(tab(next(main, FollowActivity.class), R.id.view_pager, 0), R.id.txtDisplayname);

        // A follow tapped while an unfollow runs is refused.
        users.get("Sipho").findViewById(R.id.imgFollow).performClick();
        users.get("Zola").findViewById(R.id.imgFollow).performClick();
        idle();
        // After idle the unfollow of Sipho has finished and Zola's follow never ran.
        assertTrue(userDocs(me, "following_map").isEmpty());
        assertEquals(0L, field(zola, "followers"));

        // A follow that fails (the account is gone) ends its chain, so the next one goes through.
        users().document(gone).delete();
        users.get("Gone").findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals("unable to follow user", lastToast());
        // The failed follow ended its chain, so this tap is accepted and Zola's followers become
        // 1.
        users.get("Zola").findViewById(R.id.imgFollow).performClick();
        idle();
        assertEquals(1L, field(zola, "followers"));
    }

    @Test
    public void aReusedArtistCardShowsTheFollowStateOfItsNewArtist() {
        String lerato = addUser("lerato@example.com", "Lerato", ARTIST);
        addUser("naledi@example.com", "Naledi", ARTIST);
        addFollow(addUser("thandi@example.com", "Thandi", USER), lerato);
        MainActivity main = openMain();
        tapDrawer(main, R.id.drawerFollow);
        FollowActivity follow = next(main, FollowActivity.class);
        ((TabLayout) follow.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        RecyclerView artists = tab(follow, R.id.view_pager, 1);
        Map<String, View> cards = rows(artists, R.id.txtDisplayName);

        // Binds Lerato's followed card to Naledi's position, as RecyclerView does when it reuses a
        // view. Naledi is not followed, so the card must show the add-person icon and outline
        // background, not Lerato's state.
        RecyclerView.ViewHolder reused = artists.getChildViewHolder(cards.get("Lerato"));
        artists.getAdapter().bindViewHolder(reused, artists.getChildAdapterPosition(cards.get("Naledi")));
        assertEquals(R.drawable.ic_person_add_white_24dp,
                shadowOf(((ImageView) reused.itemView.findViewById(R.id.imgFollow)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_outline_white,
                shadowOf(reused.itemView.findViewById(R.id.linearFollow).getBackground()).getCreatedFromResId());
    }
}
