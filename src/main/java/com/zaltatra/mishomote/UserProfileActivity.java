/*
 * Shows the profile of the user held in Controller.getCurrentUserModel(): picture, name in the
 * toolbar, age, place, follow counts and a two-column grid of that user's posts read from the
 * Firestore "posts" collection. Tapping the follow button, its text or its row runs one of two
 * asynchronous chains of Firestore writes, each step starting the next from its success callback.
 * Follow adds a following_map entry and a follower_map entry, raises both counters, then writes a
 * notification; unfollow deletes the entries and lowers both counters. Controller's local
 * following list changes before the writes and is restored by followFailed or unfollowFailed,
 * while the processing flag allows one chain at a time. The chains use currentUser, which onStart
 * reads.
 */
package com.zaltatra.mishomote;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.adapters.UserPhotosAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.models.UserModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserProfileActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseFirestore db;
    private FirebaseUser currentUser;
    /**
     * The profile being viewed; every part of the screen and both chains work on its uid. When it
     * is null the views stay unfilled and taps do nothing.
     */
    private UserModel model;

    /**
     * Posts shown in the grid; cleared before each query so results are never appended to an older
     * load.
     */
    private ArrayList<PostModel> list = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout linearPrompt;
    private ImageView imgEdit;
    private TextView txtEdit;
    /**
     * A field because updateUI parses and rewrites the shown follower count.
     */
    private TextView txtFollowers;
    /**
     * Set while a follow or unfollow chain runs, so repeated taps start no second chain. It is
     * cleared when a chain ends, fails or does not start.
     */
    private boolean processing = false;
    private LinearLayout linearFollow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        model = Controller.getCurrentUserModel();

        TextView txtAgeGender = findViewById(R.id.txtAgeGender);
        TextView txtCity = findViewById(R.id.txtCity);
        TextView txtFollowing = findViewById(R.id.txtFollowing);
        txtFollowers = findViewById(R.id.txtFollowers);
        txtEdit = findViewById(R.id.txtEdit);
        FloatingActionButton fab = findViewById(R.id.fab);
        linearPrompt = findViewById(R.id.linear_prompt);
        recyclerView = findViewById(R.id.recyclerView);
        imgEdit = findViewById(R.id.imgEdit);
        linearFollow = findViewById(R.id.linearFollow);

        if (model != null){
            //get user profile picture
            Glide
                .with(this)
                .load(model.getImageUrl())
                    .placeholder(R.drawable.ic_account_circle_gray_24dp)
                    .apply(RequestOptions.circleCropTransform())
                    .into(fab);
        }

        if (model != null) {
            // The button's first state comes from Controller's local following list, not from
            // Firestore.
            if (Controller.isFollowing(model.getUid())) {
                imgEdit.setImageResource(R.drawable.ic_person_primary_24dp);
                txtEdit.setText(getResources().getString(R.string.following_up_prompt));
                txtEdit.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            else {
                txtEdit.setText(getResources().getString(R.string.follow_up_prompt));
                imgEdit.setImageResource(R.drawable.ic_add_gray_24dp);
            }
        }

        // All three views share one listener, so a tap on any of them toggles the follow state.
        txtEdit.setOnClickListener(listener);
        imgEdit.setOnClickListener(listener);
        linearFollow.setOnClickListener(listener);

        //for toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        //Enable up button
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (model != null) {

            if (actionBar != null) {
                actionBar.setTitle(model.getName());
            }

            //age
            Date dateCurrent = new Date();
            // The stored date of birth is a Firestore Timestamp; toDate gives the Date that getAge
            // splits into calendar fields.
            Date dateDOB =  model.getDob().toDate();
            String age = String.valueOf(getAge(dateCurrent,dateDOB));
            // Shown as age, comma, gender, e.g. "20, female".
            txtAgeGender.setText(age + ", " + model.getGender());

            //province
            txtCity.setText(model.getProvince() + ", " + model.getCity());

            //following and followers
            txtFollowing.setText(model.getFollowing().toString());
            txtFollowers.setText(model.getFollowers().toString());

            //posts
            getUserPosts();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start; addFollowing and unfollowUser end the chain at once when no user is
        // signed in.
        currentUser = auth.getCurrentUser();
    }

    /**
     * Full years: someone born in December 2000 shows 20 in January 2021.
     */
    private int getAge(Date dateCurrent, Date dateDOB){

        Calendar calendarCurrent = getCalendar(dateCurrent);
        Calendar calendarDob = getCalendar(dateDOB);

        // MONTH is zero-based and the day is at most 31, so month*100+day orders dates within a
        // year. For a birth on 10 Dec 2000 checked on 15 Jan 2021: 2021-2000=21, and 0*100+15=15
        // is less than 11*100+10=1110, so the result is 20. On the birthday itself the values are
        // equal, so no year is taken off.
        int age = calendarCurrent.get(Calendar.YEAR) - calendarDob.get(Calendar.YEAR);
        // one less until this year's birthday
        if (calendarCurrent.get(Calendar.MONTH) * 100 + calendarCurrent.get(Calendar.DAY_OF_MONTH)
                < calendarDob.get(Calendar.MONTH) * 100 + calendarDob.get(Calendar.DAY_OF_MONTH))
            age--;
        return age;
    }

    private Calendar getCalendar(Date date) {
        // Uses the default time zone, so both dates are split in the device's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private void getUserPosts(){

        list.clear();

        // Matches posts by their user_id field; no order is requested, so the grid keeps the order
        // Firestore returns.
        db.collection("posts")
            .whereEqualTo("user_id", model.getUid())
            .get()
                .addOnCompleteListener(task -> {

                    PostModel post;
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {

                            String postId = document.getId();
                            String userId = (String) document.get("user_id");
                            // Each post document must carry these fields with these types: a
                            // missing artwork or count field makes the unboxing cast throw, and
                            // Firestore returns whole numbers as Long, hence the long casts. A
                            // missing image_url makes Uri.parse fail.
                            boolean artwork = (boolean) document.get("artwork");
                            String artworkType = (String) document.get("artwork_type");
                            String caption = (String) document.get("caption");
                            long commentCount = (long) document.get("comment_count");
                            long likeCount = (long) document.get("like_count");
                            long shareCount = (long) document.get("share_count");
                            Timestamp postDate = (Timestamp) document.get("post_date");
                            String imageUrl = (String) document.get("image_url");

                            post = new PostModel(userId);
                            post.setPostId(postId);
                            post.setArtwork(artwork);
                            post.setArtworkType(artworkType);
                            post.setCaption(caption);
                            post.setCommentCount(commentCount);
                            post.setLikeCount(likeCount);
                            post.setShareCount(shareCount);
                            post.setPostDate(postDate);
                            post.setImageUri(Uri.parse(imageUrl));
                            list.add(post);
                        }

                        // An empty result shows the prompt; INVISIBLE keeps the prompt's space in
                        // the layout.
                        if (list.size() == 0) {
                            linearPrompt.setVisibility(View.VISIBLE);
                        } else {
                            linearPrompt.setVisibility(View.INVISIBLE);
                        }

                        // Built only after every document is in the list, with a new adapter for
                        // each load.
                        UserPhotosAdapter adapter = new UserPhotosAdapter(list);
                        GridLayoutManager layoutManager = new GridLayoutManager(getBaseContext(), 2);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setAdapter(adapter);
                    }

                    else {
                        // On failure the grid and the prompt keep their previous state.
                        Toast.makeText(getBaseContext(), "No connection" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void editProfileOnClick(View view){

    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Taps are ignored with no profile or while a chain runs.
            if (model != null && !processing) {

                // Set before the asynchronous writes start; every path through either chain must
                // end in stopProcessing, or later taps stay ignored.
                processing = true;

                // The direction comes from the local list, which each chain updates before its
                // first write.
                if (!Controller.isFollowing(model.getUid())) {
                    addFollowing(model.getUid());
                }

                else {
                    unfollowUser(model.getUid());
                }
            }
        }
    };

    public void addFollowing(String userId) {

        if (currentUser != null) {

            // Refuses following oneself and a second follow; compareTo returns 0 only for equal
            // uids.
            if (userId.compareTo(currentUser.getUid()) == 0 || Controller.isFollowing(userId)) { //userId is equal to current user id or user is already being followed
                Toast.makeText(UserProfileActivity.this, "unable to follow user", Toast.LENGTH_SHORT).show();
                stopProcessing();
            }

            else {

                // Added locally first so that updateUI, at the end of the chain, sees the new
                // state and shows the following look; followFailed removes it again.
                Controller.addFollowing(userId);

                Map<String, Object> followingMap = new HashMap<>();
                followingMap.put("user_id", userId);

                // document() makes an entry with a generated id, so the unfollow chain has to find
                // it by querying user_id.
                db.collection("users").document(currentUser.getUid()).collection("following_map")
                        .document()
                        .set(followingMap)
                        .addOnSuccessListener(aVoid -> addCurretUserAsFollower(userId))
                        .addOnFailureListener(e -> followFailed(userId));
            }
        }
        else stopProcessing();
    }

    /** Ends a follow chain whose step failed: the local list is as before the tap again. */
    private void followFailed(String userId) {
        Controller.removeFollowing(userId);
        stopProcessing();
        Toast.makeText(getBaseContext(), "unable to follow user", Toast.LENGTH_SHORT).show();
    }

    private void addCurretUserAsFollower(String userId) {

        Map<String, Object> followerMap = new HashMap<>();
        followerMap.put("user_id", currentUser.getUid());

        // Records the signed-in user under the followed user's follower_map.
        db.collection("users").document(userId).collection("follower_map").document().set(followerMap)
                .addOnSuccessListener(aVoid -> incrementFollowing(userId))
                .addOnFailureListener(e -> {
                    Log.d("TAG", "addCurretUserAsFollower: "+e.getMessage());
                    followFailed(userId);
                });
    }

    private void incrementFollowing(String userId){

        // FieldValue.increment is applied by the server, so changes by other clients to the same
        // counter are not overwritten.
        db.collection("users").document(currentUser.getUid()).update("following", FieldValue.increment(1))
                .addOnSuccessListener(aVoid -> incrementFollowers(userId))
                .addOnFailureListener(e -> {
                    Log.d("TAG", "incrementFollowing: "+e.getMessage());
                    followFailed(userId);
                });
    }

    private void incrementFollowers(String userId) {

        db.collection("users").document(userId).update("followers", FieldValue.increment(1))
                .addOnSuccessListener(aVoid -> {
                    // The screen is updated once both counters are written; processing stays set
                    // until the notification write completes.
                    updateUI();
                    sendFollowNotification(userId);
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "incrementFollowers: "+e.getMessage());
                    followFailed(userId);
                });
    }

    private void sendFollowNotification(String userId) {

        Map<String, Object> followNotification = new HashMap<>();
        followNotification.put("post_id", "placeholder");
        followNotification.put("user_id", currentUser.getUid());
        followNotification.put("type", "follow");
        followNotification.put("description", "not available");
        followNotification.put("date", Calendar.getInstance().getTime());
        followNotification.put("viewed", false);

        // stopProcessing runs whether this write succeeds or fails, and a failure here leaves the
        // follow in place because the earlier writes already stand.
        db.collection("users").document(userId).collection("notifications")
                .document().set(followNotification)
                .addOnCompleteListener(task -> stopProcessing());
    }

    private void stopProcessing() { processing = false; }

    private void updateUI() {

        // The uid is in the local list after a follow and absent after an unfollow, so the shown
        // count moves up or down by one, e.g. "12" becomes "13". The shown text must be a plain
        // integer or Integer.valueOf throws.
        if (Controller.isFollowing(model.getUid())) {

            int followers = Integer.valueOf(txtFollowers.getText().toString());
            followers++;
            txtFollowers.setText(String.valueOf(followers));
            imgEdit.setImageResource(R.drawable.ic_person_primary_24dp);
            txtEdit.setText(getResources().getString(R.string.following_up_prompt));
            txtEdit.setTextColor(getResources().getColor(R.color.colorPrimary));

        }

        else {

            int followers = Integer.valueOf(txtFollowers.getText().toString());
            followers--;
            txtFollowers.setText(String.valueOf(followers));
            imgEdit.setImageResource(R.drawable.ic_add_gray_24dp);
            txtEdit.setText(getResources().getString(R.string.follow_up_prompt));
            // Resets the colour that the following state set.
            txtEdit.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    public void unfollowUser(String userId){

        // Following oneself or having no signed-in user ends the chain at once.
        if (currentUser != null && !userId.equals(currentUser.getUid())) {

            if (Controller.isFollowing(userId)) {

                // Removed locally first; unfollowFailed adds the uid back if a later step fails.
                Controller.removeFollowing(userId);

                // Entries have generated ids, so they are found by the user_id they hold.
                db.collection("users").document(currentUser.getUid()).collection("following_map")
                        .whereEqualTo("user_id", userId)
                        .get()
                        .addOnCompleteListener(task -> {

                            if (task.isSuccessful()) {

                                for (QueryDocumentSnapshot document : task.getResult()) {

                                    // Each matching entry is deleted in its own call, which
                                    // continues the chain when it succeeds.
                                    deleteFollowing(document.getId(), userId);

                                }
                                // No entry is left to remove, so the chain ends here.
                                if (task.getResult().isEmpty()) {
                                    updateUI();
                                    stopProcessing();
                                }
                            }

                            else {
                                unfollowFailed(userId);
                            }
                        });
            }
        }
        else stopProcessing();
    }

    /** Ends an unfollow chain whose step failed: the local list is as before the tap again. */
    private void unfollowFailed(String userId) {
        Controller.addFollowing(userId);
        stopProcessing();
        Toast.makeText(getBaseContext(), "unable to unfollow user at this moment", Toast.LENGTH_SHORT).show();
    }

    private void deleteFollowing(String followingId, String userId) {

        // Deletes the entry by the id found in the query.
        db.collection("users").document(currentUser.getUid()).collection("following_map")
                .document(followingId)
                .delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        removeCurrentUserAsFollower(userId);
                    }

                    else {
                        Log.d("TAG", "onComplete: unable to remove following");
                        unfollowFailed(userId);
                    }
                });
    }

    private void removeCurrentUserAsFollower(String userId) {

        // Finds the entry under the other user's follower_map that holds the signed-in uid.
        db.collection("users").document(userId).collection("follower_map")
                .whereEqualTo("user_id", currentUser.getUid())
                .get()
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {

                        for (QueryDocumentSnapshot document : task.getResult()) {

                            deleteFollower(document.getId(), userId);

                        }
                        // With no follower entry there is nothing to delete or decrement, so the
                        // chain stops here.
                        if (task.getResult().isEmpty())
                            stopProcessing();
                    }

                    else {
                        Toast.makeText(getBaseContext(), "failed to remove user as follower", Toast.LENGTH_SHORT).show();
                        unfollowFailed(userId);
                    }
                })
                .addOnFailureListener(e -> Log.d("TAG", "onFailure: unable to remove user from firebase"));
    }

    private void deleteFollower(String followerId, String userId) {

        db.collection("users").document(userId).collection("follower_map")
                .document(followerId)
                .delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        decrementFollowing(userId);
                    }

                    else {
                        Log.d("TAG", "onComplete: unable to delete follower");
                        unfollowFailed(userId);
                    }

                });
    }

    private void decrementFollowing(String userId) {

        // A negative increment lowers the counter on the server by one.
        db.collection("users").document(currentUser.getUid())
                .update("following", FieldValue.increment(-1))
                .addOnSuccessListener(aVoid -> decrementFollowers(userId))
                .addOnFailureListener(e -> {
                    Toast.makeText(getBaseContext(), "failed to increment following", Toast.LENGTH_SHORT).show();
                    unfollowFailed(userId);
                });
    }

    private void decrementFollowers(String userId) {
        db.collection("users").document(userId).update("followers", FieldValue.increment(-1))
                .addOnSuccessListener(aVoid -> {
                    // The uid is already out of the local list, so updateUI lowers the shown
                    // follower count and restores the follow look before the chain ends.
                    updateUI();
                    stopProcessing();
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "decrementFollowers: failed to unfollow user");
                    unfollowFailed(userId);
                });

    }
}
