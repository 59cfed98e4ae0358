/*
 * Drives MainActivity's navigation drawer as a signed-in user. The header arrow switches which
 * menu items show. Each account action is confirmed in a dialog tagged "TAG". After confirming,
 * the test checks the sign-in state, whether home finished, and which screen, if any, it started
 * next.
 */
package com.zaltatra.mishomote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.zaltatra.mishomote.registration.SignUpActivity;
import com.zaltatra.mishomote.ui.login.LoginActivity;

import org.junit.Test;

/** Account actions in the drawer, and creating an account started from the drawer. */
public class DrawerTest extends AppTestBase {

    /**
     * The arrow sits in header view 0, and each click toggles between the two item sets.
     */
    private static void expand(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.navigationView);
        nav.getHeaderView(0).findViewById(R.id.imgExpand).performClick();
        idle();
    }

    /**
     * Returns the indexes of the visible items among the first five as one string. For example,
     * "014" means items 0, 1 and 4 show.
     */
    private static String visible(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 5; i++)
            if (menu.getItem(i).isVisible()) shown.append(i);
        return shown.toString();
    }

    @Test
    public void expandArrowSwapsTheAccountItems() {
        MainActivity main = openMainAsAnn();
        // Collapsed, items 0, 1 and 4 show. Expanded, only the account items 2 and 3 show.
        assertEquals("014", visible(main));
        expand(main);
        assertEquals("23", visible(main));
        expand(main);
        assertEquals("014", visible(main));
    }

    @Test
    public void signOutCloses() {
        MainActivity main = openMainAsAnn();
        tapDrawer(main, R.id.drawerSignout);
        confirm(main, "TAG");

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        // Signing out finishes home without starting anything, unlike the two account actions
        // below.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void existingAccountOpensTheSignInForm() {
        MainActivity main = openMainAsAnn();
        expand(main);
        tapDrawer(main, R.id.drawerLoginExisting);
        confirm(main, "TAG");

        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        // The form stays open because the account was signed out before LoginActivity started, so
        // its onStart does not skip to home.
        assertFalse(login.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void newAccountSignsUpAndGoesHome() {
        MainActivity main = openMainAsAnn();
        expand(main);
        tapDrawer(main, R.id.drawerAddAccount);
        confirm(main, "TAG");

        assertTrue(main.isFinishing());
        // Ann is already signed out when sign-up starts, so the account created below becomes the
        // current user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        SignUpActivity signUp = next(main, SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.editEmail)).setText("bob@example.com");
        ((EditText) signUp.findViewById(R.id.editPassword)).setText("secret2");
        signUp.findViewById(R.id.btnSignUp).performClick();
        idle();

        assertEquals("bob@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // A successful sign-up leads straight to home.
        assertNotNull(next(signUp, MainActivity.class));
    }
}
