/*
 * Tests the actions on one's own post in the home feed. The setup gives Me a paused post that is
 * newer than the post of Bo, whom Me follows, so Me's post is row 0. Each action goes through the
 * row's overflow popup and is confirmed in a dialog tagged "tag". The checks cover the stored post
 * document, the toasts, and how the feed redraws. Editing runs through EditPostActivity and its
 * options-menu save.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/** Own post actions from the feed: the popup (overflow_list_home) of one's own post, and EditPostActivity. */
public class FeedPostActionsTest extends AppTestBase {

    private MainActivity main;
    private String postId;

    @Before
    public void ownPostInTheFeed() {
        // Me is added last, and addUser leaves each new account signed in, so home opens as Me.
        String bo = addUser("bo@example.com", "Bo", USER);
        String me = addUser("me@example.com", "Me", USER);
        addFollow(me, bo);
        addPost(bo, "Bo's", null, 500, 0, false);
        // Times 1000 against 500 put Me's post above Bo's, since the feed is newest first.
        postId = addPost(me, "Mine", null, 1000, 0, true);
        main = openMain();
    }

    /**
     * The overflow button must be visible on row 0. The item is then passed straight to the
     * listener the row gave the popup, as a tap would.
     */
    private void popup(int itemId) {
        View more = row(main.findViewById(R.id.homeRecyclerView), 0).findViewById(R.id.imgMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * The save item lives in the options menu, so the menu is built into a RoboMenu and its item
     * clicked. Saving then waits for the dialog tagged "tag".
     */
    private static void save(EditPostActivity edit) {
        RoboMenu menu = new RoboMenu(edit);
        edit.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.itemSave)).click();
        confirm(edit, "tag");
    }

    @Test
    public void editSavesCaptionAndArtworkTypeWithin200Characters() {
        popup(R.id.itemEdit);
        EditPostActivity edit = next(main, EditPostActivity.class);
        EditText caption = edit.findViewById(R.id.editCaption);
        assertEquals("Mine", caption.getText().toString());

        edit.findViewById(R.id.radioArtwork).performClick();
        idle();
        DialogFragment types = (DialogFragment) edit.getFragmentManager().findFragmentByTag("TAG");
        // Picks entry 3 of the artwork type list, which the save below stores as "Sculpture".
        shadowOf(((AlertDialog) types.getDialog()).getListView()).performItemClick(3);
        idle();

        // 201 NUL characters replaced by 'x' gives 201 x's, one over the limit. The save is
        // refused and the stored caption stays "Mine".
        caption.setText(new String(new char[201]).replace('\0', 'x'));
        save(edit);
        assertEquals("invalid caption", lastToast());
        assertEquals("Mine", doc("posts", postId).get("caption"));

        caption.setText("Bronze, 2024");
        save(edit);
        assertEquals("changes saved", lastToast());
        assertEquals("Bronze, 2024", doc("posts", postId).get("caption"));
        assertEquals(true, doc("posts", postId).get("artwork"));
        assertEquals("Sculpture", doc("posts", postId).get("artwork_type"));

        // A row reused from Bo's post, which has no popup, shows it again for one's own post.
        RecyclerView feed = main.findViewById(R.id.homeRecyclerView);
        // Row 1 is Bo's post, which shows no overflow button. Rebinding its holder to position 0
        // must turn the button back on.
        RecyclerView.ViewHolder reused = feed.getChildViewHolder(row(feed, 1));
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.imgMore).getVisibility());
        feed.getAdapter().bindViewHolder(reused, 0);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.imgMore).getVisibility());
    }

    @Test
    public void pauseOfAPausedPostResumesAndDeleteRemovesThePost() {
        popup(R.id.itemPause);
        confirm(main, "tag");
        assertEquals("notifications resumed", lastToast());
        // Resuming stores paused as false rather than removing the field.
        assertEquals(false, doc("posts", postId).get("paused"));

        popup(R.id.itemDelete);
        confirm(main, "tag");
        assertEquals("post deleted", lastToast());
        assertFalse(doc("posts", postId).exists());
        // Deleting keeps home open and reloads the feed, leaving only Bo's post.
        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.linearCotainer).getVisibility());
        RecyclerView feed = main.findViewById(R.id.homeRecyclerView);
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals("Bo's", text(row(feed, 0), R.id.txtCaption));
    }
}
