/*
 * Robolectric tests for the screen where a signed-in user edits their own profile, reached from
 * ProfileActivity. Each test checks what a save writes to the user's Firestore document and
 * Firebase Auth user. openEdit walks from the drawer to the profile and on to the editor, and
 * keeps the profile screen in a field so a test can check that it shows the saved change. save
 * presses the menu item, then polls until the progress bar hides, because the save finishes on a
 * background task. The tests cover live reloading after stop and start, spinner state across two
 * saves, a stored province value, the birth-year limit, and uploading and removing a picture.
 */
package com.zaltatra.mishomote.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.zaltatra.mishomote.AppTestBase;
import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;

/** Editing the own profile, from ProfileActivity's edit row. */
public class EditProfileActivityTest extends AppTestBase {

    /**
     * Set by openEdit: the profile screen under the editor, used to check that it updates after a
     * save.
     */
    private ProfileActivity profile;

    /**
     * On the own profile the linearFollow row opens the editor, so this click leads to
     * EditProfileActivity rather than a follow.
     */
    private EditProfileActivity openEdit(MainActivity main) {
        tapDrawer(main, R.id.drawerProfile);
        profile = next(main, ProfileActivity.class);
        profile.findViewById(R.id.linearFollow).performClick();
        return next(profile, EditProfileActivity.class);
    }

    /**
     * The signed-in user's document, keyed by the Auth uid; with nobody signed in,
     * getCurrentUser() returns null and this throws.
     */
    private static DocumentSnapshot userDoc() {
        return doc("users", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Taps save in the menu and waits for its background task to finish. */
    private static void save(EditProfileActivity edit) throws InterruptedException {
        // The bar is the only signal the test uses for the end of the save: it counts as done once
        // the bar is INVISIBLE.
        View progress = edit.findViewById(R.id.progressBar);
        shadowOf(edit).getOptionsMenu().performIdentifierAction(R.id.itemSaveProfile, 0);
        // Up to 100 passes of 20 ms, about two seconds of sleep, with idle() each pass so
        // main-looper callbacks from the finished task can run.
        for (int i = 0; i < 100 && progress.getVisibility() != View.INVISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        // If the bar is still showing after the last pass, the test fails here rather than
        // checking stale data.
        assertEquals("save did not finish", View.INVISIBLE, progress.getVisibility());
    }

    /**
     * Opens the picker from editDate, sets the date and presses OK; months are zero-based, so
     * (2014, 11, 31) is the last day of December 2014.
     */
    private static void pickBirthday(EditProfileActivity edit, int year, int month, int day) {
        edit.findViewById(R.id.editDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Converts the stored dob Timestamp to a Calendar in the default time zone and returns only
     * its year.
     */
    private static int storedBirthYear() {
        Calendar dob = Calendar.getInstance();
        dob.setTime(((Timestamp) userDoc().get("dob")).toDate());
        return dob.get(Calendar.YEAR);
    }

    @Test
    public void changedFieldsAreSaved() throws Exception {
        EditProfileActivity edit = openEdit(openMainAsAnn());
        EditText surname = edit.findViewById(R.id.editSurname);
        assertEquals("Surname", surname.getText().toString());
        // Away from the screen (in the gallery, say), changes do not reach it; back, it shows them.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(edit);
        // Written while the screen is stopped, so the check after it shows the field has not
        // changed.
        users().document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("surname", "Dube");
        idle();
        assertEquals("Surname", surname.getText().toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(edit);
        idle();
        assertEquals("Dube", surname.getText().toString());
        // The stored province is shown as the selected spinner item, not only as text.
        assertEquals("Kwazulu-Natal", ((Spinner) edit.findViewById(R.id.spinnerProvince)).getSelectedItem());

        ((EditText) edit.findViewById(R.id.editDisplayName)).setText("Annie");
        surname.setText("Mokoena");
        ((EditText) edit.findViewById(R.id.editCity)).setText("Pretoria");
        ((Spinner) edit.findViewById(R.id.spinnerGender)).setSelection(0);
        ((Spinner) edit.findViewById(R.id.spinnerProvince)).setSelection(5);
        // As the checks below show, gender position 0 is saved as "Female" and province position 5
        // as "Gauteng".
        save(edit);

        DocumentSnapshot doc = userDoc();
        // The display name goes both to the Auth user and to the display_name field.
        assertEquals("Annie", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("Annie", doc.get("display_name"));
        // Fields left untouched keep their values: the username stays "Ann" and the birth year
        // stays 1990.
        assertEquals("Ann", doc.get("username"));
        assertEquals("Mokoena", doc.get("surname"));
        assertEquals("Pretoria", doc.get("city"));
        assertEquals("Female", doc.get("gender"));
        assertEquals("Gauteng", doc.get("province"));
        assertEquals(1990, storedBirthYear());
        // The profile screen below shows the change at once.
        assertEquals("Gauteng, Pretoria", text(profile, R.id.txtCity));
    }

    @Test
    public void genderOnlyChangeStaysSelectedForTheNextSave() throws Exception {
        MainActivity main = openMainAsAnn();
        // The stored gender is set before the editor opens, so the spinner starts on "Female";
        // position 1 then selects "Male".
        users().document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("gender", "Female");
        EditProfileActivity edit = openEdit(main);
        Spinner gender = edit.findViewById(R.id.spinnerGender);
        gender.setSelection(1);
        save(edit);
        // After the first save the spinner must still read "Male", and a second save that changes
        // only the city must store "Male", not the gender read when the editor opened.
        assertEquals("Male", gender.getSelectedItem());
        ((EditText) edit.findViewById(R.id.editCity)).setText("Pretoria");
        save(edit);
        assertEquals("Male", userDoc().get("gender"));
    }

    @Test
    public void northernCapeIsShownAndKeptOnSave() throws Exception {
        MainActivity main = openMainAsAnn();
        users().document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("province", "Northern cape");
        EditProfileActivity edit = openEdit(main);
        // The stored spelling "Northern cape" is selected as is and written back unchanged after a
        // save that changes only the city.
        assertEquals("Northern cape", ((Spinner) edit.findViewById(R.id.spinnerProvince)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.editCity)).setText("Kimberley");
        save(edit);
        assertEquals("Northern cape", userDoc().get("province"));
    }

    @Test
    public void birthYearFrom2015IsRefused() throws Exception {
        EditProfileActivity edit = openEdit(openMainAsAnn());
        // The first day of 2015 is refused with a toast and the stored year stays 1990, while the
        // last day of 2014 is saved, so the limit lies between the two.
        pickBirthday(edit, 2015, 0, 1);
        save(edit);
        assertEquals("invalid birth year", lastToast());
        assertEquals(1990, storedBirthYear());

        pickBirthday(edit, 2014, 11, 31);
        save(edit);
        assertEquals(2014, storedBirthYear());
    }

    /**
     * Tapping the picture shows a list dialog in a DialogFragment tagged "tag"; option is the list
     * position: 0 leads to a pick intent and 1 removes the picture, as the test shows.
     */
    private static void choosePicture(EditProfileActivity edit, int option) {
        edit.findViewById(R.id.imgProfilePicture).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) edit.getFragmentManager().findFragmentByTag("tag");
        ListView options = ((AlertDialog) dialog.getDialog()).getListView();
        options.performItemClick(options, option, option);
        idle();
    }

    @Test
    public void pictureFromGalleryIsUploadedThenRemoved() throws Exception {
        EditProfileActivity edit = openEdit(openMainAsAnn());
        File image = File.createTempFile("face", ".jpg");
        // A small file with fixed content, so the uploaded copy can be compared byte for byte.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(image.toPath(), bytes);

        choosePicture(edit, 0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result as if the gallery had returned this file's uri.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();

        // After the upload, the Auth photo URL and the document's image_url are the same, and
        // reading that URL gives back the original bytes.
        Uri photo = FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl();
        assertEquals(photo.toString(), userDoc().get("image_url"));
        try (InputStream in = edit.getContentResolver().openInputStream(photo)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // Option 1 clears both the Auth photo URL and image_url.
        choosePicture(edit, 1);
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
        assertNull(userDoc().get("image_url"));
    }
}
