/*
 * Collects the form into a map on Save and writes it as users/{uid}. Only after that write
 * succeeds does it change the Auth display name and open MainActivity. The calendar field is state
 * shared between the date picker, which writes it, and Save, which reads it for dob. Each failure
 * shows a toast and leaves the user on this screen to try again.
 */
package com.zaltatra.mishomote.registration;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Completes a new account's profile: writes the "users" document keyed by uid, then sets the
 * display name on the Auth profile. MainActivity sends a user without a display name here.
 */
public class EditProfileActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    /**
     * Read once in onCreate and then used without a null check by getUid() and updateProfile, so
     * the screen needs a signed-in user.
     */
    private FirebaseUser currentUser;
    private EditText editDisplayName, editUsername, editSurname, editCity;
    private TextView txtBirthday;
    private Spinner spinnerGender, spinnerProvince, spinnerAccType;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Holds the picked birthday; today until a date is picked.
     */
    private final Calendar calendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        db = FirebaseFirestore.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        editDisplayName = findViewById(R.id.editDisplayName);
        editUsername = findViewById(R.id.editUsername);
        editSurname = findViewById(R.id.editSurname);
        editCity = findViewById(R.id.editCity);
        txtBirthday = findViewById(R.id.txtBirthday);
        spinnerGender = findViewById(R.id.spinnerGender);
        spinnerProvince = findViewById(R.id.spinnerProvince);
        spinnerAccType = findViewById(R.id.spinnerAccType);

        // The picker's month is zero-based, as Calendar.MONTH is.
        dateListener = (view, year, month, dayOfMonth) -> {
            // set(year, month, day) keeps the hour, minute and second the Calendar was created
            // with, so the stored dob carries that time of day as well.
            calendar.set(year, month, dayOfMonth);
            // The day comes first, so 5 March 2021 shows as 05/03/2021. Locale.ENGLISH keeps the
            // digits fixed whatever the device locale.
            txtBirthday.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(calendar.getTime()));
        };
    }

    public void birthdayOnClick(View view) {
        // Opens on the last picked date, or on the creation date before any pick, because all
        // three values come from the shared Calendar.
        new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void saveOnClick(View view) {

        String displayName = editDisplayName.getText().toString();

        // Only the display name is required. The other text fields may be saved as empty strings,
        // and an unpicked birthday saves as the Calendar's creation date.
        if (displayName.isEmpty()) {
            Toast.makeText(getBaseContext(), "enter a display name", Toast.LENGTH_SHORT).show();
            return;
        }

        // Spinner texts are stored as they are, as profile.EditProfileActivity stores them, so
        // both screens agree on gender, province and acc_type.
        Map<String, Object> map = new HashMap<>();
        map.put("username", editUsername.getText().toString());
        map.put("surname", editSurname.getText().toString());
        map.put("display_name", displayName);
        map.put("dob", calendar.getTime());
        map.put("gender", spinnerGender.getSelectedItem());
        map.put("city", editCity.getText().toString());
        map.put("province", spinnerProvince.getSelectedItem());
        map.put("acc_type", spinnerAccType.getSelectedItem());
        // Counters start at 0L so Firestore stores them as whole numbers, which UserModel holds as
        // Long.
        map.put("followers", 0L);
        map.put("following", 0L);
        // An explicit null writes image_url as a field with a null value rather than leaving the
        // field out.
        map.put("image_url", null);
        // Uses the device clock at the moment of saving, not a server timestamp.
        map.put("join_date", new Date());

        // The document is written before the display name, because MainActivity takes a display
        // name to mean the profile is complete.
        db.collection("users")
                .document(currentUser.getUid())
                .set(map)
                .addOnSuccessListener(v -> updateDisplayName(displayName))
                .addOnFailureListener(e -> Toast.makeText(getBaseContext(), "cannot save profile", Toast.LENGTH_SHORT).show());
    }

    /**
     * Runs only after the users document is written. If this step fails, the document exists but
     * the Auth profile has no display name, so MainActivity sends the user back here. Saving again
     * rewrites the whole document with set, resetting followers and following to 0.
     */
    private void updateDisplayName(String displayName) {

        UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
                .setDisplayName(displayName)
                .build();

        currentUser.updateProfile(profileUpdate)
                .addOnSuccessListener(v -> {
                    // finish() takes this screen off the back stack, so back from MainActivity
                    // does not return to the profile form.
                    startActivity(new Intent(getBaseContext(), MainActivity.class));
                    finish();
                })
                .addOnFailureListener(e -> Toast.makeText(getBaseContext(), "cannot save display name", Toast.LENGTH_SHORT).show());
    }
}
