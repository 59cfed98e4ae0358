/*
 * Shows the signed-in user's profile: the toolbar title and avatar come from the auth user, a
 * header is fed live from the user's document in "users", and a two-column grid shows the user's
 * posts from "posts". onCreate binds the views and Firebase handles. onStart runs after it, reads
 * the current user and starts both loads only when someone is signed in. onStop removes the header
 * listener that onStart added. The post list is a field that each load clears, refills in its
 * query callback and hands to a new adapter. getAge and getCalendar turn the stored birth date
 * into whole years for the header.
 */
package com.zaltatra.mishomote.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.adapters.PhotosAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.PostModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProfileActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseFirestore db;
    private FirebaseUser currentUser;
    TextView txtAgeGender;
    TextView txtCity;
    TextView txtFollowing;
    TextView txtFollowers;
    FloatingActionButton fab;
    private LinearLayout linearPrompt;
    private RecyclerView recyclerView;
    private ActionBar actionBar;
    /**
     * Backs the post grid; getUserPosts clears and refills it, and each PhotosAdapter it builds is
     * given this same list object.
     */
    private ArrayList<PostModel> list = new ArrayList<>();
    /** The header's live listener, added in onStart and removed in onStop. */
    private ListenerRegistration userInfoListener;

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so the screen follows whichever account is signed in now;
        // with no user the title, avatar, header and posts are left as they were.
        currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            actionBar.setTitle(currentUser.getDisplayName());
            // The photo URL is loaded into the floating button and cropped to a circle; the grey
            // account icon shows until the load finishes.
            Glide.with(this)
                    .load(currentUser.getPhotoUrl())
                    .placeholder(R.drawable.ic_account_circle_gray_24dp)
                    .apply(RequestOptions.circleCropTransform())
                    .into(fab);
            // A fresh listener is registered on each start because onStop removed and nulled the
            // previous one, so at most one is active at a time.
            updateUserInfo();
            // The post query re-runs on every start, so posts changed while away show up after
            // returning.
            getUserPosts();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stays null when onStart found no user and registered nothing.
        if (userInfoListener != null) {
            userInfoListener.remove();
            userInfoListener = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize firebase
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // Setup up button
        actionBar = getSupportActionBar();
        // onStart sets the title on this same action bar, so it must be assigned here, before
        // onStart runs.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // initialize controls
        txtAgeGender = findViewById(R.id.txtAgeGender);
        txtCity = findViewById(R.id.txtCity);
        txtFollowing = findViewById(R.id.txtFollowing);
        txtFollowers = findViewById(R.id.txtFollowers);

        fab = findViewById(R.id.fab);

        linearPrompt = findViewById(R.id.linear_prompt);
        recyclerView = findViewById(R.id.recyclerView);

        Controller.getProfilePicture();
    }

    public void editProfileOnClick(View view) {
        // Profile edits made there reach the header through the snapshot listener without
        // reloading this screen.
        startActivity(new Intent(getBaseContext(), EditProfileActivity.class));
    }

    /**
     * Registers a live listener, so later edits to the user document update the header without a
     * reload. It lasts until onStop removes it.
     */
    private void updateUserInfo() {
        // Firestore calls onEvent once with the current document and again after each change, and
        // every call rewrites all four header texts.
        userInfoListener = db.collection("users").document(currentUser.getUid())
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                        // fetch user info from firestore
                        if (documentSnapshot != null && documentSnapshot.exists()) {
                            String gender = (String) documentSnapshot.get("gender");
                            String city = (String) documentSnapshot.get("city");
                            String province = (String) documentSnapshot.get("province");
                            Long following = (Long) documentSnapshot.get("following");
                            Long followers = (Long) documentSnapshot.get("followers");
                            Timestamp timestamp = (Timestamp) documentSnapshot.get("dob");
                            // dob is read as a Firestore Timestamp and converted to a Date for the
                            // Calendar-based age maths.
                            Date dob = timestamp.toDate();

                            // compute age
                            Date currentDate = new Date();
                            int age = getAge(currentDate, dob);

                            // update controls
                            txtAgeGender.setText(age+", "+gender);
                            // Province comes first, then city.
                            txtCity.setText(province+", "+city);
                            txtFollowing.setText(following.toString());
                            txtFollowers.setText(followers.toString());

                        }
                        else {
                            Toast.makeText(getBaseContext(), "can't update profile", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void getUserPosts()
    {
        // Cleared before querying so a second start does not append the same posts again after
        // those from the earlier load.
        list.clear();
        // Only this user's posts, newest first by post_date.
        db.collection("posts")
                .whereEqualTo("user_id", currentUser.getUid())
                .orderBy("post_date", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // get firebase query
                            QuerySnapshot snapshot = task.getResult();
                            // fetch all the results
                            for (QueryDocumentSnapshot document : snapshot) {
                                String postID = document.getId();
                                String user_id = (String)document.get("user_id");
                                // The casts to primitive boolean and long unbox, so every post
                                // document needs artwork, comment_count, like_count and
                                // share_count set.
                                boolean artwork = (boolean)document.get("artwork");
                                String artworkType = (String)document.get("artwork_type");
                                String caption = (String)document.get("caption");
                                long comment_count = (long)document.get("comment_count");
                                long like_count = (long)document.get("like_count");
                                long share_count = (long)document.get("share_count");
                                Timestamp post_date = (Timestamp)document.get("post_date");
                                String image_url = (String)document.get("image_url");

                                // create postModel
                                PostModel postModel = new PostModel(user_id);
                                postModel.setPostId(postID);
                                postModel.setArtwork(artwork);
                                postModel.setArtworkType(artworkType);
                                postModel.setCaption(caption);
                                postModel.setCommentCount(comment_count);
                                postModel.setLikeCount(like_count);
                                postModel.setShareCount(share_count);
                                postModel.setPostDate(post_date);
                                postModel.setImageUri(Uri.parse(image_url));
                                // paused may be absent on older documents; Boolean.TRUE.equals
                                // reads a missing or null value as false.
                                postModel.setPaused(Boolean.TRUE.equals(document.getBoolean("paused")));

                                // add postModel to list
                                list.add(postModel);
                            }

                            // show prompt
                            if (list.size() == 0) {
                                // The prompt shows only when the query returned no posts;
                                // INVISIBLE keeps its space in the layout otherwise.
                                linearPrompt.setVisibility(View.VISIBLE);
                            }
                            else  {
                                linearPrompt.setVisibility(View.INVISIBLE);
                            }

                            // A new adapter is built on every successful load, and the grid has
                            // two columns.
                            PhotosAdapter adapter = new PhotosAdapter(list);
                            GridLayoutManager layoutManager = new GridLayoutManager(getBaseContext(), 2);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setHasFixedSize(true);
                            recyclerView.setAdapter(adapter);
                        }
                        else {
                            Toast.makeText(ProfileActivity.this, "No connection" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Get user's age in years
     */
    private int getAge(Date currentDate, Date dob) {
        // Full years: born in 2000, the age in 2024 is 23 until the birthday and 24 from then on.
        Calendar c_current = getCalendar(currentDate);
        Calendar c_dob = getCalendar(dob);

        // Starts from the plain year difference, then subtracts one if this year's birthday is
        // still ahead; month times 100 plus day orders dates within a year, with months counted
        // from 0. Born 15 August 2000 gives 715; on 10 March 2024 the value is 210, and 210 < 715,
        // so 24 becomes 23.
        int age = c_current.get(Calendar.YEAR) - c_dob.get(Calendar.YEAR);
        if (c_current.get(Calendar.MONTH) * 100 + c_current.get(Calendar.DAY_OF_MONTH)
                < c_dob.get(Calendar.MONTH) * 100 + c_dob.get(Calendar.DAY_OF_MONTH))
            age--;
        return age;
    }

    private Calendar getCalendar(Date date) {
        // Calendar.getInstance uses the device's default time zone, so year, month and day are
        // read in local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
