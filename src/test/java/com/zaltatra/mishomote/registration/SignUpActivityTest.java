/*
 * Robolectric tests for the sign-up screen reached from LoginActivity's sign-up link. A successful
 * sign-up creates and signs in the account, closes the screen, and home then forwards it to the
 * registration profile; a later sign-in with the same password reaches the same uid. Empty fields
 * and an email already in use each show a toast and leave the screen open with nobody signed in.
 */
package com.zaltatra.mishomote.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Creating an account from the sign-in screen's link. */
public class SignUpActivityTest extends AppTestBase {

    /**
     * Builds the sign-in screen directly and follows its txtSignUp link.
     */
    private static SignUpActivity openSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtSignUp).performClick();
        return next(login, SignUpActivity.class);
    }

    /**
     * Fills both fields, presses sign up and runs idle() so the Auth task completes before checks.
     */
    private static void signUp(SignUpActivity signUp, String email, String password) {
        ((EditText) signUp.findViewById(R.id.editEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.editPassword)).setText(password);
        signUp.findViewById(R.id.btnSignUp).performClick();
        idle();
    }

    @Test
    public void signUpSignsInAndGoesHome() {
        SignUpActivity signUp = openSignUp();
        signUp(signUp, "new@example.com", "secret1");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("new@example.com", user.getEmail());
        assertTrue(signUp.isFinishing());
        // Home sends the new account, which has no display name yet, on to its profile.
        MainActivity main = startHome(shadowOf(signUp).getNextStartedActivity());
        // startHome gets the intent the sign-up screen started.
        next(main, EditProfileActivity.class);

        // The account exists: it signs in again with its password.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("new@example.com", "secret1");
        idle();
        // The same uid shows that the sign-in reached the account created above.
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void emptyFieldOrTakenEmailStays() {
        // Seeds an account to collide with, then signs out so the sign-up starts with no current
        // user.
        addUser("taken@example.com", "Taken", USER);
        FirebaseAuth.getInstance().signOut();
        SignUpActivity signUp = openSignUp();

        // An empty email is refused with its own toast; the taken email reaches Auth and fails
        // with another.
        signUp(signUp, "", "secret1");
        assertEquals("enter an email and a password", lastToast());
        signUp(signUp, "taken@example.com", "secret1");
        assertEquals("sign up failed", lastToast());

        // Neither failure started an activity, closed the screen or left a user signed in.
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertFalse(signUp.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
