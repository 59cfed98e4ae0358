/*
 * Robolectric tests for the profile form that a new account fills in during registration.
 * openFromHome creates and signs in an Auth account, then starts MainActivity, which moves on to
 * this screen. One test fills every field, picks a birthday and saves, then checks the Auth
 * display name, the new users document and the return to home. The other leaves the display name
 * empty and checks that nothing is written or started.
 */
package com.zaltatra.mishomote.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

/** A new account completes its profile. */
public class EditProfileActivityTest extends AppTestBase {

    private static EditProfileActivity openFromHome() {
        // The created account becomes the current user once idle() lets the Auth task finish.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@example.com", "secret1");
        idle();
        MainActivity main = startHome(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        return next(main, EditProfileActivity.class);
    }

    /**
     * Sets an EditText's text by id on any activity.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void savingWritesTheProfileAndGoesHome() {
        EditProfileActivity profile = openFromHome();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        type(profile, R.id.editDisplayName, "Lindi");
        type(profile, R.id.editUsername, "Lindiwe");
        type(profile, R.id.editSurname, "Dube");
        type(profile, R.id.editCity, "Polokwane");
        ((Spinner) profile.findViewById(R.id.spinnerGender)).setSelection(0);
        ((Spinner) profile.findViewById(R.id.spinnerProvince)).setSelection(8);
        ((Spinner) profile.findViewById(R.id.spinnerAccType)).setSelection(1);
        profile.findViewById(R.id.txtBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is May because months are zero-based; the field shows it as day/month/year,
        // "17/05/1998".
        picker.updateDate(1998, 4, 17);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("17/05/1998", text(profile, R.id.txtBirthday));

        profile.findViewById(R.id.btnSave).performClick();
        idle();

        assertEquals("Lindi", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        DocumentSnapshot doc = doc("users", uid);
        assertEquals("Lindi", doc.get("display_name"));
        assertEquals("Lindiwe", doc.get("username"));
        assertEquals("Dube", doc.get("surname"));
        assertEquals("Female", doc.get("gender"));
        assertEquals("Polokwane", doc.get("city"));
        assertEquals("Limpopo", doc.get("province"));
        assertEquals("artist account", doc.get("acc_type"));
        // A new document starts both counters at 0 as longs, with image_url null and a join_date
        // Timestamp.
        assertEquals(0L, doc.get("followers"));
        assertEquals(0L, doc.get("following"));
        assertNull(doc.get("image_url"));
        assertTrue(doc.get("join_date") instanceof Timestamp);
        // Formatted in the default time zone, so the stored day is the one picked.
        assertEquals("1998-05-17", new SimpleDateFormat("yyyy-MM-dd").format(((Timestamp) doc.get("dob")).toDate()));

        // After saving, the form closes and starts MainActivity, which already shows the new
        // display name.
        assertTrue(profile.isFinishing());
        MainActivity main = next(profile, MainActivity.class);
        assertEquals("Lindi", text(main, R.id.txtDisplayName));
    }

    @Test
    public void emptyDisplayNameIsRefused() {
        EditProfileActivity profile = openFromHome();
        // Only the username is filled; an empty display name must stop the save before anything
        // reaches Auth or Firestore, and no activity may start.
        type(profile, R.id.editUsername, "Lindiwe");
        profile.findViewById(R.id.btnSave).performClick();
        idle();

        assertEquals("enter a display name", lastToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertFalse(doc("users", uid).exists());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }
}
