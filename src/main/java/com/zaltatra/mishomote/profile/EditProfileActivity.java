/*
 * Lets the signed-in user view and edit their profile. The display name and photo are kept on the
 * Firebase Auth user, while name, surname, birthday, gender, city and province are kept in the
 * Firestore document users/{uid}. onCreate binds the views and Firebase handles, then onStart
 * reads the Auth user and attaches a snapshot listener that fills both the form and userModel,
 * which holds the last stored values. Saving compares each form field with userModel and sends a
 * separate update for each difference. Picking a photo uploads it to Storage and writes its
 * download URL to Auth and to image_url, while removing it clears both; onStop detaches the
 * listener that onStart added.
 */
package com.zaltatra.mishomote.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.dialogs.EditProfilePictureDialog;
import com.zaltatra.mishomote.models.UserModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditProfileActivity extends AppCompatActivity {

    ActionBar actionBar;
    FirebaseAuth auth;
    FirebaseStorage storage;
    FirebaseFirestore db;
    FirebaseUser currentUser;
    /**
     * Last values read from Firestore plus the Auth display name; saveChangesOnClick compares the
     * form against it to decide which fields to write. A new instance is made on every onStart.
     */
    UserModel userModel;
    ImageView imgProfilePicture;
    EditText editDisplayName, editName, editSurname, editCity, editBirthday;
    Spinner spinnerGender, spinnerProvince;
    LinearLayout container;
    ProgressBar progressBar;
    /**
     * Set by addPhotoOnClick; removeProfilePicture and onActivityResult both dismiss it, so they
     * rely on the dialog having been shown first.
     */
    EditProfilePictureDialog dialog;
    /**
     * Gallery selection stored by onActivityResult and read by uploadProfilePhoto; null until a
     * picture is picked.
     */
    Uri imageUri = null;
    /**
     * Built in onCreate; copies the picked date into calendar and refreshes the birthday field.
     */
    DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Holds the birthday chosen in the picker: the picker opens at its value and updateBirthday
     * writes its time. It starts at the current moment and is never set from the stored dob, so
     * until a date is picked it holds today.
     */
    final Calendar calendar = Calendar.getInstance();
    /** The listener of updateUserInfo, added in onStart and removed in onStop. */
    ListenerRegistration userInfoListener;

    @Override
    protected void onStart() {
        super.onStart();

        // The Auth user is read on every start; with nobody signed in the form stays empty and no
        // listener is attached.
        currentUser = auth.getCurrentUser();

        if (currentUser != null){

            // Its Firestore-backed fields stay unset until the first snapshot arrives.
            userModel = new UserModel();

            //update profile picture
            Glide.with(this)
                    .load(currentUser.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgProfilePicture);

            //set display name
            userModel.setDisplayName(currentUser.getDisplayName());
            editDisplayName.setText(currentUser.getDisplayName());

            // Must stay paired with the removal in onStop, otherwise each restart would attach one
            // more listener.
            updateUserInfo();


        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers a start with no signed-in user, where no listener was added;
        // clearing the field makes a second onStop harmless.
        if (userInfoListener != null) {
            userInfoListener.remove();
            userInfoListener = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
        setSupportActionBar(toolbar);


        // Returns the toolbar installed just above, so the up arrow is drawn on it.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_primary_24dp);

        // These handles must exist before onStart, which uses auth immediately.
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();

        imgProfilePicture = findViewById(R.id.imgProfilePicture);
        editDisplayName = findViewById(R.id.editDisplayName);
        editName = findViewById(R.id.editName);
        editSurname = findViewById(R.id.editSurname);
        editCity = findViewById(R.id.editCity);
        container = findViewById(R.id.container);
        progressBar = findViewById(R.id.progressBar);
        // Hidden at first; it is shown only while a save or a photo upload is running.
        progressBar.setVisibility(View.GONE);
        spinnerGender = findViewById(R.id.spinnerGender);
        spinnerProvince =findViewById(R.id.spinnerProvince);
        editBirthday = findViewById(R.id.editDate);

        // DatePickerDialog gives a zero-based month, the same convention Calendar.MONTH uses, so
        // it is stored unchanged. Example: picking 5 March 1990 sets YEAR 1990, MONTH 2,
        // DAY_OF_MONTH 5, and the field then shows 03/05/90.
        dateListener = (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateBirthdayTextView();
        };

    }

    /**
     * The listener fires once with the current document and again on every later change, including
     * this screen's own writes, until onStop removes it. That keeps userModel equal to what
     * Firestore holds, so the next save compares against fresh values.
     */
    private void updateUserInfo() {
            // Documents are keyed by the Auth uid, the same path every update method here writes.
            userInfoListener = db.collection("users")
                    .document(currentUser.getUid()).addSnapshotListener(new com.google.firebase.firestore.EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                    // A failed listen gives an error and no snapshot.
                    if (documentSnapshot != null && documentSnapshot.exists()){
                        // The first name is stored under the key username, which is also the key
                        // updateName writes.
                        String name = (String) documentSnapshot.get("username");
                        String surname = (String) documentSnapshot.get("surname");
                        String gender = (String) documentSnapshot.get("gender");
                        String city = (String) documentSnapshot.get("city");
                        String province = (String) documentSnapshot.get("province");

                        // dob is read as a Firestore Timestamp; updateBirthday writes a
                        // java.util.Date, which Firestore stores as a Timestamp, so the screen's
                        // own writes read back in the same form.
                        Timestamp timeStamp = (Timestamp) documentSnapshot.get("dob");
                        java.util.Date date = timeStamp.toDate();

                        userModel.setName(name);
                        editName.setText(name);

                        userModel.setSurname(surname);
                        editSurname.setText(surname);

                        // The model and the field get the same d/M/yyyy string, so an untouched
                        // birthday compares equal on save.
                        userModel.setStrDob(getDate(date));
                        editBirthday.setText(getDate(date));

                        userModel.setCity(city);
                        editCity.setText(city);

                        userModel.setGender(gender);
                        userModel.setProvince(province);
                        // Gender and province have no text field; setSelections turns their names
                        // into spinner positions.
                        setSelections(gender, province);

                    }else{
                        // Reached when the document does not exist or the listen failed.
                        Toast.makeText(EditProfileActivity.this.getBaseContext(),"can't update profile",Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    // formats the date as day/month/year
    private String getDate(java.util.Date dob) {
        // Uses the device's default time zone, so the day shown is the local calendar day of the
        // stored instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dob);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1. Example: 7 August 1995 yields "7/8/1995",
        // with no zero padding.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return day + "/" + month + "/" + year;
    }

    /**
     * Positions must match the order of the entries in the spinners, which are set up outside this
     * class. Example: "Gauteng" selects position 5.
     */
    private void setSelections(String gender, String province) {

        // Anything other than exactly "Male", compared case-sensitively, selects position 0.
        if (gender.compareTo("Male") == 0){
            spinnerGender.setSelection(1);
        }else{
            spinnerGender.setSelection(0);
        }

        // A province that matches no case leaves the spinner's current selection as it was,
        // whereas getPosition falls back to 0.
        switch (province){
            case "Eastern cape":
                spinnerProvince.setSelection(0);
                break;

            case "Western cape":
                spinnerProvince.setSelection(1);
                break;

            case "Northern cape":
                spinnerProvince.setSelection(2);
                break;

            case "Kwazulu-Natal":
                spinnerProvince.setSelection(3);
                break;

            case "Free state":
                spinnerProvince.setSelection(4);
                break;

            case "Gauteng":
                spinnerProvince.setSelection(5);
                break;

            case "North west":
                spinnerProvince.setSelection(6);
                break;

            case "Mpumalanga":
                spinnerProvince.setSelection(7);
                break;

            case "Limpopo":
                spinnerProvince.setSelection(8);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.overflow_edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Has the public (MenuItem) signature that an android:onClick handler on a menu item requires.
     * It shows progress, then on a background thread starts one Firestore update for each field
     * that differs from userModel. Gender and province are always passed on and compared inside
     * their own update methods.
     */
    public void saveChangesOnClick(MenuItem menuItem) {

        progressBar.setVisibility(View.VISIBLE);
        // Tints the container while work runs; onPostExecute sets it back to transparent.
        container.setBackgroundColor(getResources().getColor(R.color.colorBackground));


        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // compareTo is exact and case-sensitive, so "Anna" against "anna" or a trailing
                // space counts as a change.
                if (userModel.getDisplayName().compareTo(editDisplayName.getText().toString()) != 0){
                    updateDisplayName(editDisplayName.getText().toString());
                }

                if (userModel.getName().compareTo(editName.getText().toString()) != 0){
                    updateName(editName.getText().toString());
                }

                if (userModel.getSurname().compareTo(editSurname.getText().toString()) != 0){
                    updateSurname(editSurname.getText().toString());
                }

                if (userModel.getStrDob().compareTo(editBirthday.getText().toString()) != 0){
                    // Only the picked year is passed, for the age check; the full date written
                    // comes from calendar.
                    updateBirthday(calendar.get(Calendar.YEAR));
                }

                updateGender((String) spinnerGender.getSelectedItem());

                if (userModel.getCity().compareTo(editCity.getText().toString()) != 0){
                    updateCity(editCity.getText().toString());
                }

                updateProvince((String) spinnerProvince.getSelectedItem());

                // The update calls only start asynchronous tasks, so reaching this return does not
                // mean any write has finished.
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // onPostExecute runs on the main thread, where runOnUiThread executes the runnable
                // at once.
                EditProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The progress bar hides as soon as the requests have been issued, before
                        // their toasts report success or failure.
                        progressBar.setVisibility(View.INVISIBLE);
                        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                    }
                });
            }
        }.execute();
    }

    /**
     * The display name is stored in two places, the Auth profile and display_name in the user
     * document. Each is updated on its own, so one write can succeed while the other fails.
     */
    public void updateDisplayName(final String userDisplayName){

        UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
                .setDisplayName(userDisplayName)
                .build();

        if (currentUser != null){
            currentUser.updateProfile(profileUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "complete", Toast.LENGTH_SHORT).show();
                        // On success the field is set back to the saved value.
                        editDisplayName.setText(userDisplayName);
                    }
                    else{
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "update failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // This write is sent whatever the outcome of the Auth request above.
        db.collection("users").document(currentUser.getUid())
                .update("display_name", userDisplayName)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Writes the first name under username. The snapshot listener then delivers the new value into
     * userModel, so the next save sees it as unchanged.
     */
    public void updateName(final String userName){
        db.collection("users").document(currentUser.getUid())
                .update("username", userName)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                        editName.setText(userName);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same pattern as updateName, for the surname key.
     */
    public void updateSurname(final String userSurname){
         db.collection("users").document(currentUser.getUid())
                .update("surname", userSurname)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                        editSurname.setText(userSurname);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only birth years below 2015 are stored, as the time held in calendar under dob; 2014 is
     * written, while 2015 or later only shows a toast.
     */
    private void updateBirthday(final int birthYear) {
        if (birthYear < 2015){
            db.collection("users").document(currentUser.getUid())
                    .update("dob", calendar.getTime())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                        }
                    });
        }else{
            // This method is called from doInBackground, so the toast is posted to the main
            // thread.
            runOnUiThread(() -> Toast.makeText(this,"invalid birth year",Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Writes only when the spinner text differs from the stored gender. On success it reselects 1
     * for "Male" and 0 otherwise, the same rule setSelections uses.
     */
    public void updateGender(final String gender){
         if (gender.compareTo(userModel.getGender()) != 0){
             db.collection("users").document(currentUser.getUid())
                     .update("gender", gender)
                     .addOnSuccessListener(new OnSuccessListener<Void>() {
                         @Override
                         public void onSuccess(Void aVoid) {
                             spinnerGender.setSelection(gender.compareTo("Male") == 0 ? 1 : 0, true);
                             Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                         }
                     })
                     .addOnFailureListener(new OnFailureListener() {
                         @Override
                         public void onFailure(@NonNull Exception e) {
                             Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                         }
                     });
         }
    }

    /**
     * Same pattern as updateName, for the city key.
     */
    public void updateCity(final String userCity){
        db.collection("users").document(currentUser.getUid())
                .update("city", userCity)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                        editCity.setText(userCity);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same compare-then-write pattern as updateGender; only whether the two strings differ
     * matters, not their order.
     */
    public void updateProvince(final String province){
         if (userModel.getProvince().compareTo(province) != 0){
             db.collection("users").document(currentUser.getUid())
                     .update("province", province)
                     .addOnSuccessListener(new OnSuccessListener<Void>() {
                         @Override
                         public void onSuccess(Void aVoid) {
                             Toast.makeText(EditProfileActivity.this.getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                             // getPosition maps the saved name back to its spinner index.
                             spinnerProvince.setSelection(getPosition(province), true);
                         }
                     })
                     .addOnFailureListener(new OnFailureListener() {
                         @Override
                         public void onFailure(@NonNull Exception e) {
                             Toast.makeText(EditProfileActivity.this.getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
                         }
                     });
         }
    }

    /**
     * The same name-to-index table as setSelections, so both must stay in step with the spinner
     * entries. An unknown name returns 0, the Eastern cape slot.
     */
    private int getPosition(String province) {
        int result = 0;

        switch (province) {
            case "Eastern cape":
                result =  0;
                break;

            case "Western cape":
                result = 1;
                break;

            case "Northern cape":
                result = 2;
                break;

            case "Kwazulu-Natal":
                result = 3;
                break;

            case "Free state":
                result = 4;
                break;

            case "Gauteng":
                result = 5;
                break;

            case "North west":
                result = 6;
                break;

            case "Mpumalanga":
                result = 7;
                break;

            case "Limpopo":
                result = 8;
                break;
        }

        return result;
    }

    /**
     * Shows the picture dialog and keeps the instance in dialog so that the photo actions can
     * dismiss it.
     */
    public void addPhotoOnClick(View view) {

        dialog = new EditProfilePictureDialog();
        dialog.show(getFragmentManager(),"tag");

    }

    public void removeProfilePicture() {

        // Clearing the photo changes the Auth profile and image_url, and the placeholder image is
        // shown at once. The toast below is shown whether or not the update succeeds.
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setPhotoUri(null)
                .build();

        // The Auth update and the Firestore write below run in parallel; neither waits for the
        // other.
        if (currentUser != null){
            currentUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "complete", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "update failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Passing null stores null under image_url rather than deleting the field.
        recordUrlInFirestore(null);

        Glide.with(this)
                .load(R.drawable.ic_account_circle_gray_24dp)
                .apply(RequestOptions.circleCropTransform())
                .into(imgProfilePicture);

        dialog.dismiss();
        Toast.makeText(this,"Profile photo removed!",Toast.LENGTH_SHORT).show();

    }

    public void openGallery() {

        // Request code 1 is the only one onActivityResult handles, so both must change together.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, where the result is not OK, leaves the dialog open and uploads
        // nothing.
        if(resultCode == RESULT_OK && requestCode == 1){
            // The content URI of the chosen image, kept for the upload.
            imageUri = data.getData();

            dialog.dismiss();
            uploadProfilePhoto();

        }
    }

    private void uploadProfilePhoto() {

        progressBar.setVisibility(View.VISIBLE);
        container.setBackgroundColor(getResources().getColor(R.color.colorBackground));

        // Each user has one object at profile photos/{uid}, so a new upload replaces the previous
        // file.
        final StorageReference reference = storage.getReference().child("profile photos/"+ currentUser.getUid());
        // continueWithTask fetches the download URL after the upload. Rethrowing the upload's
        // exception makes the chained task fail with it, so the single completion handler covers
        // both steps.
        reference.putFile(imageUri).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {

                if(!task.isSuccessful()){
                    throw task.getException();
                }

                return reference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if(task.isSuccessful()){
                    Uri downloadUri = task.getResult();
                    // The progress bar is hidden by updateProfilePhotoUrl once the Auth update
                    // completes, not here.
                    updateProfilePhotoUrl(downloadUri);
                    //record url in firestore
                    recordUrlInFirestore(downloadUri.toString());
                }
                else{
                    // On an upload or URL failure the busy state is undone here, because
                    // updateProfilePhotoUrl will not run.
                    progressBar.setVisibility(View.INVISIBLE);
                    container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    Toast.makeText(EditProfileActivity.this.getBaseContext(), "failed to upload photo", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Puts the download URL on the Auth profile, then reloads the image from
     * currentUser.getPhotoUrl so the picture shown matches what Auth holds.
     */
    private void updateProfilePhotoUrl(Uri downloadUri) {
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setPhotoUri(downloadUri)
                .build();

        // With no signed-in user nothing is sent and the progress bar stays visible.
        if (currentUser != null){
            currentUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){

                        Glide.with(EditProfileActivity.this.getBaseContext())
                                .load(currentUser.getPhotoUrl())
                                .apply(RequestOptions.circleCropTransform())
                                .into(imgProfilePicture);

                        progressBar.setVisibility(View.INVISIBLE);
                        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "photo update complete", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        progressBar.setVisibility(View.INVISIBLE);
                        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        Toast.makeText(EditProfileActivity.this.getBaseContext(), "photo update failed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Writes image_url in the user document, or null to clear it. Only a success listener is
     * attached, and it does nothing, so the user sees no result either way.
     */
    public void recordUrlInFirestore(final String url){

         if (currentUser != null){
             db.collection("users").document(currentUser.getUid())
                     .update("image_url", url)
                     .addOnSuccessListener(new OnSuccessListener<Void>() {
                         @Override
                         public void onSuccess(Void aVoid) {
                            //nothing to do
                         }
                     });
         }
    }

    /**
     * Opens the picker at calendar's date, which is today until a date is picked and the last pick
     * after that.
     */
    public void birthdayOnClick(View view) {
        new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateBirthdayTextView(){
        // MM/dd/yy differs from getDate's d/M/yyyy, so for any four-digit year the field stops
        // matching userModel after a pick and the next save writes the birthday. Locale.ENGLISH
        // keeps the digits the same whatever the device locale.
        String myFormat = "MM/dd/yy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.ENGLISH);

        editBirthday.setText(dateFormat.format(calendar.getTime()));
    }
}
