/*
 * Lets the user edit an existing post's caption and mark it as a plain photo or as artwork of a
 * chosen type, with the form prefilled from the post model held by Controller. The artworkType
 * field is the single source of the photo/artwork state: the photo radio and cancelOnClick clear
 * it, and updateArtworkType sets it. The menu handler only opens SaveEditsDialog, while the
 * no-argument saveChanges checks the caption and calls updateDB. updateDB writes to the post's
 * Firestore document and copies the edits into the shared model only once the write succeeds.
 */
package com.zaltatra.mishomote.profile;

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

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.dialogs.PostDialog;
import com.zaltatra.mishomote.dialogs.SaveEditsDialog;
import com.zaltatra.mishomote.models.PostModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class EditPostActivity extends AppCompatActivity {
    ActionBar actionBar;
    FirebaseFirestore db;

    PostModel currentPostModel;
    /**
     * Null means the post is a photo, and any non-null value is the artwork type. Both the
     * "artwork" flag and "artwork_type" are derived from this one field.
     */
    String artworkType=null;

    private EditText editCaption;
    private ImageView imgView;
    private TextView txtArtworkType;
    private RadioButton radioPhoto;
    private RadioButton radioArtwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);

        db = FirebaseFirestore.getInstance();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));

        imgView = findViewById(R.id.imageView);
        txtArtworkType = findViewById(R.id.txtArtworkType);
        radioPhoto = findViewById(R.id.radioPhoto);
        radioArtwork = findViewById(R.id.radioArtwork);
        editCaption = findViewById(R.id.editCaption);

        // The post must already be stored in Controller before this activity starts, because its
        // image, type and caption are read straight away below.
        currentPostModel = Controller.getCurrentPostModel();

        // setClipToOutline exists only from API 21 (Lollipop), so older devices show the image
        // unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgView.setClipToOutline(true);
        }
        Glide.with(imgView).load(currentPostModel.getImageUri()).into(imgView);

        // Copying an existing type into artworkType means that saving without touching the radios
        // keeps the post's current type.
        if(currentPostModel.getArtworkType()==null){
            radioPhoto.setChecked(true);
        }
        else{
            radioArtwork.setChecked(true);
            txtArtworkType.setText(currentPostModel.getArtworkType());
            artworkType=currentPostModel.getArtworkType();
        }
        editCaption.setText(currentPostModel.getCaption());

        radioArtwork.setOnClickListener(imageTypeOnClick);
        radioPhoto.setOnClickListener(imageTypeOnClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overflow_edit_post, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Taking a MenuItem lets this serve as a menu click handler. Nothing is written here; it only
     * opens the confirmation dialog.
     */
    public void saveChanges(MenuItem item){
        new SaveEditsDialog().show(getFragmentManager(),"tag");
    }

    /**
     * A rejected caption shows a toast and leaves both Firestore and the model unchanged.
     */
    public void saveChanges(){
        if(captionIsOk()){
            updateDB();
        }
        else{
            Toast.makeText(this, "invalid caption", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Showing the label here matters because it may be hidden after the photo radio was chosen.
     */
    public void updateArtworkType(String artworkType){
        txtArtworkType.setText(artworkType);
        txtArtworkType.setVisibility(View.VISIBLE);
        this.artworkType=artworkType;
    }

    public void cancelOnClick(){
        // setChecked does not fire the click listener, so the photo branch is done here too.
        radioPhoto.setChecked(true);
        txtArtworkType.setVisibility(View.GONE);
        artworkType=null;
    }

    /**
     * The limit is inclusive: a 200-character caption passes and a 201-character one fails. An
     * empty caption is allowed.
     */
    private Boolean captionIsOk(){
        if(editCaption.getText().toString().length()>200)
            return false;
        return true;
    }

    public void updateDB(){
        Map<String, Object> updateData= new HashMap<>();
        updateData.put("caption", editCaption.getText().toString());
        // Deriving the flag from the type keeps the two fields consistent. For a photo,
        // artworkType is null, so "artwork" is false and "artwork_type" is stored as null.
        updateData.put("artwork",artworkType!=null);
        updateData.put("artwork_type", artworkType);

        // Firestore's update() changes only the listed fields and fails if the document does not
        // exist. A failure takes the failure-toast path.
        db.collection("posts").document(currentPostModel.getPostId()).update(updateData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The shared model changes only after the server accepts the write, so a
                        // failed save leaves Controller's copy as it was.
                        currentPostModel.setCaption(editCaption.getText().toString());
                        currentPostModel.setArtwork(artworkType!=null);
                        currentPostModel.setArtworkType(artworkType);
                        Controller.setCurrentPostModel(currentPostModel);
                        Toast.makeText(getBaseContext(), "changes saved", Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getBaseContext(), "cannot save changes", Toast.LENGTH_SHORT).show();
            }
        });


    }

    private View.OnClickListener imageTypeOnClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Choosing artwork only opens PostDialog, so artworkType stays as it was until
            // updateArtworkType is called. Tapping the artwork radio again reopens the dialog.
            switch (v.getId()){
                case R.id.radioPhoto:
                    txtArtworkType.setVisibility(View.GONE);
                    artworkType=null;
                    break;
                case R.id.radioArtwork:
                    PostDialog dialog= new PostDialog();
                    dialog.show(getFragmentManager(),"TAG");
            }
        }
    };



}
