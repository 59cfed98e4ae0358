/*
 * Lets the user choose one image for a new post, either from thumbnails of the first four image
 * paths the media store lists or from the system gallery picker. Every selection path writes the
 * same three fields (absolutePath, uri, imageIsSelected) and shows the choice in
 * imgProfilePicture. The continue menu item sends path and uri to CompletePostActivity under
 * request code 2. When that activity returns RESULT_OK, this screen finishes as well. A gallery
 * pick clears absolutePath, so only its content uri describes it.
 */
package com.zaltatra.mishomote;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class PostActivity extends AppCompatActivity {

    ActionBar actionBar;
    /**
     * File path of the chosen thumbnail; null after a gallery pick, whose choice is known only by
     * its uri.
     */
    String absolutePath;
    Uri uri;
    /**
     * Checked by continueClicked before it moves on; every selection path sets it and nothing here
     * resets it.
     */
    boolean imageIsSelected = false;
    ImageView imgOne, imgTwo, imgThree, imgFour, imgAddImage, imgProfilePicture;
    TextView txtProfilePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //find views by their ids
        imgAddImage = findViewById(R.id.imgAddImage);
        imgProfilePicture = findViewById(R.id.imgProfilePicture);
        txtProfilePicture= findViewById(R.id.txtProfilePicture);
        imgOne = findViewById(R.id.imgOne);
        imgTwo = findViewById(R.id.imgTwo);
        imgThree = findViewById(R.id.imgThree);
        imgFour = findViewById(R.id.imgFour);

        //List of all images
        ArrayList<String> imagesPathArrayList = getImagesPathArrayList();


        // Only the first four paths are shown; with fewer images the missing ones stay blank.
        while (imagesPathArrayList.size() < 4) imagesPathArrayList.add("");
        File fileOne = new File(imagesPathArrayList.get(0));
        File fileTwo = new File(imagesPathArrayList.get(1));
        File fileThree = new File(imagesPathArrayList.get(2));
        File fileFour = new File(imagesPathArrayList.get(3));

        // A path listed by the media store may be gone from disk; its thumbnail stays blank but is
        // still clickable. Glide decodes off the main thread, scaled down to the thumbnail's size.
        if (fileOne.exists()){
            Glide.with(this).load(fileOne).into(imgOne);
        }

        if (fileTwo.exists()){
            Glide.with(this).load(fileTwo).into(imgTwo);
        }

        if (fileThree.exists()){
            Glide.with(this).load(fileThree).into(imgThree);
        }

        if(fileFour.exists()){
            Glide.with(this).load(fileFour).into(imgFour);
        }

        // The preview copies whatever drawable the thumbnail holds at tap time, so a tap before
        // Glide has loaded it shows no image even though the selection is recorded.
        imgOne.setOnClickListener((view) -> {
            absolutePath = fileOne.getAbsolutePath();
            uri = Uri.parse("file://"+absolutePath);
            imgProfilePicture.setImageDrawable(imgOne.getDrawable());
            // Hides the placeholder text once a preview is shown.
            txtProfilePicture.setVisibility(View.GONE);
            imageIsSelected = true;
        });

        imgTwo.setOnClickListener((view) -> {
            absolutePath = fileTwo.getAbsolutePath();
            uri = Uri.parse("file://"+absolutePath);
            imgProfilePicture.setImageDrawable(imgTwo.getDrawable());
            txtProfilePicture.setVisibility(View.GONE);
            imageIsSelected = true;
        });

        imgThree.setOnClickListener((view) -> {
            absolutePath = fileThree.getAbsolutePath();
            uri = Uri.parse("file://"+absolutePath);
            imgProfilePicture.setImageDrawable(imgThree.getDrawable());
            txtProfilePicture.setVisibility(View.GONE);
            imageIsSelected = true;
        });

        imgFour.setOnClickListener((view) -> {
            absolutePath = fileFour.getAbsolutePath();
            uri = Uri.parse("file://"+absolutePath);
            imgProfilePicture.setImageDrawable(imgFour.getDrawable());
            txtProfilePicture.setVisibility(View.GONE);
            imageIsSelected = true;
        });

        // The picker's answer arrives in onActivityResult under request code 1.
        imgAddImage.setOnClickListener((view) -> openGallery());

        //using image view for clip to outline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgAddImage.setClipToOutline(true);
            imgOne.setClipToOutline(true);
            imgTwo.setClipToOutline(true);
            imgThree.setClipToOutline(true);
            imgFour.setClipToOutline(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // continueClicked takes a MenuItem, the form an onClick attribute in this menu resource
        // needs; no listener is set in this code.
        getMenuInflater().inflate(R.menu.overflow_select_image, menu);
        return true;
    }

    public void continueClicked(MenuItem menuItem){

        if (imageIsSelected){
            Intent intent = new Intent(getBaseContext(), CompletePostActivity.class);
            intent.putExtra("path", absolutePath);
            intent.putExtra("uri", uri);
            // Request code 2 makes onActivityResult finish this screen when the post is completed,
            // so going back skips it.
            startActivityForResult(intent, 2);
        }

        else {
            Toast.makeText(PostActivity.this, "Please select an image first", Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery(){
        //Intent to open Gallery
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 marks the gallery pick in onActivityResult.
        startActivityForResult(galleryIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //request code 1 is for the picture selection page
        if(resultCode == RESULT_OK && requestCode == 1 && data != null) {
            uri = data.getData();
            // Cleared so a path from an earlier thumbnail tap is not sent together with the
            // gallery uri; the next screen then gets a null "path" extra.
            absolutePath = null;
            imgProfilePicture.setImageURI(uri);
            txtProfilePicture.setVisibility(View.GONE);
            imageIsSelected = true;
        }

        //request code 2 is for the complete post page
        if(resultCode == RESULT_OK && requestCode == 2) {
            finish();
        }
    }


    public ArrayList<String> getImagesPathArrayList() {

        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // No selection and no sort order, so every image row comes back in the provider's default
        // order; a null cursor yields an empty list.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,null,null,null);
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        if(cursor != null) {
            // Throws IllegalArgumentException if the provider lacks the DATA column.
            int indexData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                // DATA holds the file path of each image.
                listOfAllImages.add(cursor.getString(indexData));
            }
            cursor.close();
        }
        return listOfAllImages;
    }
}
