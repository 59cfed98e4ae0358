/*
 * Lets the user change the caption and the photo/artwork classification of an existing post, then
 * write those changes to the post's Firestore document. onCreate fills the form from the post
 * model that Controller returns. Tapping the artwork radio opens PostDialog, and any
 * classification passed to updateArtworkType is shown and kept in the artworkType field. The save
 * menu item opens SaveEditsDialog, while the no-argument saveChanges checks the caption length
 * before updateDB sends the caption, the artwork flag and the artwork type. After a successful
 * write, the same values are copied into the model and stored back through Controller.
 */
package com.zaltatra.mishomote;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.dialogs.PostDialog;
import com.zaltatra.mishomote.dialogs.SaveEditsDialog;
import com.zaltatra.mishomote.models.PostModel;
import com.bumptech.glide.Glide;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class EditPostActivity extends AppCompatActivity {

    // entire toolbar in this activity class
    ActionBar actionBar;

    // view components
    private TextView txtArtworkType;
    private EditText editCaption;

    // post data
    PostModel currentPostModel;

    /*
    *   current postModel image/artwork classifications
    * */
    String artworkType = null;

    // firebase objects
    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);

        // init objects
        db = FirebaseFirestore.getInstance();

        // toolbar configurations
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
        }

        // get view objects
        ImageView thumbnail = findViewById(R.id.imageView);
        txtArtworkType = findViewById(R.id.txtArtworkType);

        RadioButton radioPhoto = findViewById(R.id.radioPhoto);
        RadioButton radioArtwork = findViewById(R.id.radioArtwork);
        editCaption = findViewById(R.id.editCaption);

        // get current postModel
        currentPostModel = Controller.getCurrentPostModel();

        // set post content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            thumbnail.setClipToOutline(true);

        // Glide loads the stored image URI into the thumbnail asynchronously; on API 21 and above
        // the thumbnail was clipped to its outline just before.
        Glide.with(thumbnail).load(currentPostModel.getImageUri()).into(thumbnail);
        // A null artwork type means a plain photo. Otherwise the artwork radio is checked and
        // artworkType is seeded from the post, so saving without touching the radios writes back
        // the same classification.
        if (currentPostModel.getArtworkType() == null)
            radioPhoto.setChecked(true);
        else {
            radioArtwork.setChecked(true);
            txtArtworkType.setText(currentPostModel.getArtworkType());
            artworkType = currentPostModel.getArtworkType();
        }

        editCaption.setText(currentPostModel.getCaption());

        radioPhoto.setOnClickListener(imageTypeOnClick);
        radioArtwork.setOnClickListener(imageTypeOnClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overflow_edit_post, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
    * when the save button is clicked
    * */
    public void saveChanges(MenuItem item) {
        // The menu item does not write anything itself; it only shows SaveEditsDialog, and the
        // path that reaches updateDB is the no-argument saveChanges.
        new SaveEditsDialog().show(getFragmentManager(), "tag");
    }

    /*
     * updates postModel info
     * */
    public void saveChanges() {
        // The update goes out only when the caption passes the length check; otherwise nothing is
        // written and the local model stays as it was.
        if (captionIsOk())
            updateDB();
        else
            // todo display caption invalid
            Toast.makeText(this, "invalid caption", Toast.LENGTH_SHORT).show();
    }

    /*
     * updates current postModel classification
     * (called from postDialog)
     * */
    public void updateArtworkType(String artworkType) {
        txtArtworkType.setText(artworkType);
        txtArtworkType.setVisibility(View.VISIBLE);
        this.artworkType = artworkType;
    }

    private Boolean captionIsOk() {
        // Counts the chars of the untrimmed text: a 200-char caption passes, 201 fails, and an
        // empty caption passes.
        return editCaption.getText().toString().length() <= 200;
    }


    /*
     * determines which radiobutton was checked and calls
     * it's appropriate method
     * */
    private View.OnClickListener imageTypeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping photo clears the classification at once, while tapping artwork only opens
            // PostDialog; artworkType changes only if updateArtworkType is later called.
            switch (v.getId()) {
                case R.id.radioPhoto:
                    txtArtworkType.setVisibility(View.GONE);
                    artworkType = null;
                    break;
                case R.id.radioArtwork:
                    new PostDialog().show(getFragmentManager(), "TAG");
                    break;
            }
        }
    };

    /*
    * updates postModel info in firebase FIRESTORE db
    * */
    public void updateDB() {
        // only caption and classification are updated,
        // so use a map to update

        Map <String, Object> editMap = new HashMap<>();

        // Only these three fields go through update(), so the counts, image URL, date and owner
        // already in the document are left untouched; update() fails if no document exists for
        // this post id.
        editMap.put("caption", editCaption.getText().toString());
        // The artwork flag is derived from artworkType. For example, a type of "painting" stores
        // true, while the photo radio's null stores false together with a null artwork_type.
        editMap.put("artwork", (artworkType != null));
        editMap.put("artwork_type", artworkType);
        db.collection("posts").document(currentPostModel.getPostId())
                .update(editMap)
                .addOnSuccessListener(v -> {
                    // The local model changes only after Firestore confirms the write, so a failed
                    // save leaves both the model and Controller unchanged; the caption is read
                    // from the field again at this point.
                    currentPostModel.setCaption(editCaption.getText().toString());
                    currentPostModel.setArtwork(artworkType != null);
                    currentPostModel.setArtworkType(artworkType);
                    // Storing the updated model back through Controller makes the edited values
                    // visible to code that later calls Controller.getCurrentPostModel().
                    Controller.setCurrentPostModel(currentPostModel);
                    Toast.makeText(getBaseContext(), "changes saved",
                            Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    // todo handle failure
                    Toast.makeText(getBaseContext(), "cannot save changes",
                            Toast.LENGTH_SHORT).show();
                });
    }
}
