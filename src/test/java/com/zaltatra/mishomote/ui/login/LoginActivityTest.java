/*
 * Drives the login screen through Robolectric: each test adds an account, signs out, opens
 * LoginActivity, types credentials and clicks sign-in. A correct password must finish the login
 * screen and open MainActivity showing the display name; a wrong password and then an empty one
 * must each show their own toast and leave the screen open, signed out.
 */
package com.zaltatra.mishomote.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Signing in from the launcher. */
public class LoginActivityTest extends AppTestBase {

    private LoginActivity openLogin(String email) {
        addUser(email, "Thandi", USER);
        // Signing out here makes the screen open with no current user, so only a successful
        // sign-in can set one.
        FirebaseAuth.getInstance().signOut();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        idle();
    }

    @Test
    public void signInOpensTheHomeScreen() {
        LoginActivity login = openLogin("thandi@example.com");
        signIn(login, "thandi@example.com", "secret1");

        MainActivity main = next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("Thandi", text(main, R.id.txtDisplayName));
    }

    @Test
    public void wrongPasswordOrEmptyFieldStays() {
        LoginActivity login = openLogin("thandi@example.com");
        signIn(login, "thandi@example.com", "wrong");
        assertEquals("sign in failed", lastToast());

        // A second attempt on the same screen checks the empty-field message apart from the
        // failure toast above.
        signIn(login, "thandi@example.com", "");
        assertEquals("enter your email and password", lastToast());

        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
