/*
 * Robolectric tests for the user search that starts from MainActivity's toolbar SearchView and
 * shows its results in SearchableActivity. The DeviceSearchManager shadow, installed through
 * @Config, lets the SearchView read its searchable info from the manifest, so that submitting a
 * query starts the results screen. Tests seed users and follow links in Firestore, then check
 * result order and follow badges, following and unfollowing from rows with the counters they
 * update, opening a user's profile, a new search intent arriving while a follow is still pending,
 * and which name and place fields match.
 */
package com.zaltatra.mishomote.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.Date;
import java.util.Map;

/** Searching users from MainActivity's toolbar. */
@Config(shadows = SearchableActivityTest.DeviceSearchManager.class)
public class SearchableActivityTest extends AppTestBase {

    /**
     * A device's SearchManager answers from the activity's android.app.searchable meta-data in the
     * manifest; Robolectric's answers null, so the SearchView would launch nothing.
     */
    @Implements(SearchManager.class)
    public static class DeviceSearchManager extends ShadowSearchManager {
        /**
         * Builds the info from the activity's manifest meta-data, read with GET_META_DATA; a
         * component that is not found gives null, as the default shadow does.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) {
            Context c = RuntimeEnvironment.getApplication();
            try {
                return SearchableInfo.getActivityMetaData(c, c.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /** Types the query into MainActivity's toolbar SearchView and submits it. */
    private static SearchableActivity search(MainActivity main, String query) {
        // setQuery with submit true submits the query, and the SearchView starts
        // SearchableActivity.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.itemSearch).getActionView()).setQuery(query, true);
        return next(main, SearchableActivity.class);
    }

    /** Result rows by the name they show. */
    private static Map<String, View> rows(SearchableActivity results) {
        // Keys are the txtUsername text of each row; the checks compare the key set as a string,
        // so they depend on the order this returns.
        return rows(results.findViewById(R.id.resultsRecyclerView), R.id.txtUsername);
    }

    @Test
    public void searchListsMatchesWithBadgesAndFollowsFromRows() {
        String sipho = addUser("sipho@example.com", "Sipho", USER);
        String thabo = addUser("thabo@example.com", "Thabo", USER);
        String naledi = addUser("naledi@example.com", "Naledi", ARTIST);
        String me = addUser("thandi@example.com", "Thandi", USER);
        users().document(me).collection("follower_map").document().set(map("user_id", thabo));
        addFollow(me, naledi);
        users().document(me).update(map("following", 1L, "followers", 1L));
        users().document(naledi).update("followers", 1L);
        users().document(thabo).update("following", 1L);
        idle();
        MainActivity main = openMain();

        // The searcher, Thandi, is not among the results, so three rows are expected.
        SearchableActivity results = search(main, "durban");
        assertEquals("Search results for \"durban\"", text(results, R.id.txtResults));
        Map<String, View> rows = rows(results);
        assertEquals("[Naledi, Sipho, Thabo]", rows.keySet().toString());
        assertEquals("Follows you", text(rows.get("Thabo"), R.id.txtConnection));
        assertEquals(View.VISIBLE, rows.get("Thabo").findViewById(R.id.txtConnection).getVisibility());
        assertEquals("Following", text(rows.get("Naledi"), R.id.txtConnection));
        assertEquals(View.INVISIBLE, rows.get("Sipho").findViewById(R.id.txtConnection).getVisibility());

        // Following Sipho takes his followers from 0 to 1 and my following from 1 to 2; rows are
        // looked up again because the list rebinds.
        rows.get("Sipho").findViewById(R.id.linearFollow).performClick();
        idle();
        assertEquals("1_FOLLOWERS", text(rows(results).get("Sipho"), R.id.txtFollowers));
        assertEquals("Following", text(rows(results).get("Sipho"), R.id.txtConnection));
        assertEquals(1L, field(sipho, "followers"));
        assertEquals(2L, field(me, "following"));

        // Unfollow: the row, bound anew, must not keep a recycled row's "Following".
        rows(results).get("Naledi").findViewById(R.id.linearFollow).performClick();
        idle();
        assertEquals("0_FOLLOWERS", text(rows(results).get("Naledi"), R.id.txtFollowers));
        assertEquals(View.INVISIBLE, rows(results).get("Naledi").findViewById(R.id.txtConnection).getVisibility());
        assertEquals(0L, field(naledi, "followers"));
        assertEquals(1L, field(me, "following"));

        // Tapping the name opens UserProfileActivity, titled with that user's name.
        rows(results).get("Thabo").findViewById(R.id.txtUsername).performClick();
        UserProfileActivity profile = next(results, UserProfileActivity.class);
        assertEquals("Thabo", profile.getSupportActionBar().getTitle());
    }

    @Test
    public void unfollowWithNothingLeftToRemoveEndsAndAFollowOutlivesANewSearch() {
        String sipho = addUser("sipho@example.com", "Sipho", USER);
        addUser("thabo@example.com", "Thabo", USER);
        String naledi = addUser("naledi@example.com", "Naledi", ARTIST);
        String me = addUser("thandi@example.com", "Thandi", USER);
        addFollow(me, naledi);
        MainActivity main = openMain();
        // Naledi is unfollowed elsewhere after the home screen loaded.
        users().document(me).collection("following_map").document(userDocs(me, "following_map").get(0).getId()).delete();
        SearchableActivity results = search(main, "durban");

        // My following_map entry for Naledi is already gone, so this unfollow finds nothing to
        // delete; the test goes on to follow Sipho.
        rows(results).get("Naledi").findViewById(R.id.linearFollow).performClick();
        idle();
        rows(results).get("Sipho").findViewById(R.id.linearFollow).performClick();
        // The new search intent arrives before idle(), while the follow on Sipho is still pending.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(results,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "thabo"));
        idle();
        // The follow still counts once, although the list now shows only Thabo's results.
        assertEquals(1L, field(sipho, "followers"));
        assertEquals("[Thabo]", rows(results).keySet().toString());
        assertEquals("0_FOLLOWERS", text(rows(results).get("Thabo"), R.id.txtFollowers));
    }

    /**
     * Writes a full users document under a chosen id, with both counters at 0; the deprecated Date
     * constructor counts years from 1900.
     */
    private static void person(String uid, String displayName, String username, String surname, String city, String province) {
        users().document(uid).set(map("display_name", displayName, "username", username, "surname", surname,
                "city", city, "province", province, "followers", 0L, "following", 0L, "gender", "Female",
                "dob", new Date(95, 0, 1), "acc_type", USER, "image_url", null, "join_date", new Date()));
    }

    @Test
    public void matchesNameFieldsAndPlacesOnceEachButNotOneself() {
        addUser("thandi@example.com", "Thandi Mabaso", USER);
        person("u1", "Mandla", "a1", "Dube", "Durban", "Kwazulu-Natal");     // display name
        person("u2", "Emma", "a2", "Dube", "Durban", "Kwazulu-Natal");       // display name, any case
        person("u3", "Kagiso", "MAKHOSI", "Dube", "Durban", "Kwazulu-Natal"); // username, any case
        person("u4", "Lwazi", "a4", "Khumalo", "Durban", "Kwazulu-Natal");   // surname
        person("u5", "Neo", "a5", "Dube", "Mahikeng", "North west");         // city
        person("u6", "Palesa", "a6", "Dube", "Nelspruit", "Mpumalanga");     // province
        person("u7", "Mama", "mama", "Mazibuko", "Mamelodi", "Mpumalanga");  // every field
        idle();
        MainActivity main = openMain();

        // "Ma" matches u1 to u7 once each, seven rows in all, even though u7 matches in every
        // field; the searcher is left out although her name contains "Ma".
        SearchableActivity results = search(main, "Ma");
        assertEquals(7, ((RecyclerView) results.findViewById(R.id.resultsRecyclerView)).getAdapter().getItemCount());
        assertEquals("[MAKHOSI, a1, a2, a4, a5, a6, mama]", rows(results).keySet().toString());

        // With no match the screen says so and sets no adapter at all, not an empty one.
        SearchableActivity none = search(main, "Xolani");
        assertEquals("No results for \"Xolani\"", text(none, R.id.txtResults));
        assertNull(((RecyclerView) none.findViewById(R.id.resultsRecyclerView)).getAdapter());
    }
}
