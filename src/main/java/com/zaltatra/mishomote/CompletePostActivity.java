package com.zaltatra.mishomote;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltatra.mishomote.dialogs.PostDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Screen that uploads the chosen photo to Storage, then writes a post document to Firestore that
 * points at the photo's download URL.
 */
public class CompletePostActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private FirebaseFirestore db;
    private FirebaseStorage storage;

    private Uri uri;

    // view components
    private TextView txtArtworkType;
    private EditText editCaption;
    private LinearLayout container;
    private RadioButton radioPhoto;

    /*
     * current postModel image/artwork classifications
     * */
    private String artworkType = null;
    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs after onCreate, so auth is already set here. uploadPostPhoto and getImageId
        // read currentUser directly and rely on this assignment.
        currentUser = auth.getCurrentUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_post);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
        // set toolbar elevation if SDK is above 20
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(5);
        }
        setSupportActionBar(toolbar);
        //get a support ActionBar object from toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_primary_24dp);
        }

        // init objects
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();

        Bundle bundle = getIntent().getExtras();
        ImageView chosenPhoto = findViewById(R.id.imgChosen);

        container = findViewById(R.id.loadingContainer);

        // get uri of the chosen photo
        if (bundle != null)
            uri = (Uri) bundle.get("uri");
        // insert to imageview
        chosenPhoto.setImageURI(uri);

        // views
        txtArtworkType = findViewById(R.id.txtArtworkType);
        editCaption = findViewById(R.id.editCaption);
        radioPhoto = findViewById(R.id.radioPhoto);
        RadioButton radioArtwork = findViewById(R.id.radioArtwork);

        // on click listeners
        radioPhoto.setChecked(true);
        radioPhoto.setOnClickListener(imageTypeOnClick);
        radioArtwork.setOnClickListener(imageTypeOnClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overflow_complete_post, menu);
        return true;
    }

    public void cancelClicked(MenuItem item) {
        finish();
    }

    /*
     * called when the user cancels setting a classification
     * */
    public void cancelOnClick() {
        // Back to photo, as if the photo radio were tapped, so the stored type matches the radio.
        radioPhoto.setChecked(true);
        txtArtworkType.setVisibility(View.GONE);
        artworkType = null;
    }


    /*
     * updates current postModel classification
     * (called from postDialog)
     * */
    public void updateArtworkType(String artworkType) {
        txtArtworkType.setText(artworkType);
        txtArtworkType.setVisibility(View.VISIBLE);
        // null means photo and any other value means artwork. The post's boolean "artwork" field
        // is derived from this.
        this.artworkType = artworkType;
    }

    /*
     * determines which radiobutton was checked and calls
     * it's appropriate method
     * */
    private View.OnClickListener imageTypeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.radioPhoto:
                    txtArtworkType.setVisibility(View.GONE);
                    artworkType = null;
                    break;
                case R.id.radioArtwork:
                    // The type is not set here. PostDialog later calls updateArtworkType or
                    // cancelOnClick.
                    new PostDialog().show(getFragmentManager(), "TAG");
                    break;
            }
        }
    };

    /*
     * called when the post button is clicked
     * */
    public void post(View view) {
        if (captionIsOk()) {
            // The caller receives RESULT_OK only once the post is written (see uploadPost).
            uploadPostPhoto();
        } else {
            // todo display caption too long
            Toast.makeText(this, "invalid caption", Toast.LENGTH_SHORT).show();
        }
    }
    private Boolean captionIsOk() {
        // Captions of up to 200 UTF-16 chars pass, including an empty caption.
        return editCaption.getText().toString().length() <= 200;
    }

    /*
     * uploads the users photo to
     * firebase STORAGE database
     * */
    private void uploadPostPhoto() {

        // The loading overlay stays up until an upload or post write failure hides it or the
        // activity finishes.
        container.setVisibility(View.VISIBLE);
        // reference to the post photo location
        StorageReference postPhotoRef = storage.getReference().child(
                 "posts/" + currentUser.getUid() + "/" + getImageId());

        // upload image file
        UploadTask uploadTask = postPhotoRef.putFile(uri);

        // Rethrowing passes an upload failure on to the complete listener. The download URL is
        // requested only after the file has been stored.
        uploadTask.continueWithTask(task -> {
            if (!task.isSuccessful())
                throw task.getException();

            return postPhotoRef.getDownloadUrl();
        }).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                uploadPost(task.getResult());
            } else {
                container.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(),"photo upload fail " +
                        task.getException().getMessage() + task.getException().toString(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
     * generates an image id to make sure
     * other post images are not overwritten
     * in firebase storage
     * */
    private String getImageId() {
        // Example: for a uid of length 3, pos is in [0,3), so picking 'b' with epoch 1234567890123
        // gives "b1234567890123". Because the seed is fixed, pos depends only on the uid length,
        // and distinct ids come from the millisecond time.
        long epoch = new Date().getTime();
        Random random = new Random(1);
        int pos = random.nextInt(currentUser.getUid().length());
        return currentUser.getUid().charAt(pos) + String.valueOf(epoch);
    }

    /*
    * post data is uploaded to firebase FIRESTORE database
    * */
    private void uploadPost(Uri url) {
        // add post information
        if (currentUser != null) {

            // hashmap contains post information
            HashMap <String, Object> postMap = new HashMap<>();
            // A new post starts with all counters at zero.
            postMap.put("comment_count", 0);
            postMap.put("like_count", 0);
            postMap.put("share_count", 0);
            postMap.put("post_date", Calendar.getInstance().getTime());
            postMap.put("caption", editCaption.getText().toString());
            // "artwork" is computed from artworkType so the two fields always agree. For photos,
            // artwork_type is stored as null.
            postMap.put("artwork", (artworkType != null));
            postMap.put("artwork_type", artworkType);
            postMap.put("image_url", url.toString());
            postMap.put("user_id", currentUser.getUid());

            // add post to firebase db
            db.collection("posts").document()
                    .set(postMap)
                    .addOnSuccessListener(e -> {
                        // display success message
                        Toast.makeText(getBaseContext(), "post uploaded",
                                Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    })
                    .addOnFailureListener(e -> {
                        container.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "post upload fail " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
        }
    }

    /**
     * Menu-item counterpart of post(View), with the same caption check and upload path.
     */
    public void post(MenuItem item) {
        if (captionIsOk()) {
            uploadPostPhoto();
        } else {
            // todo display caption too long
            Toast.makeText(this, "invalid caption", Toast.LENGTH_SHORT).show();
        }
    }
}
