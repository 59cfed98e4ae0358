/*
 * Hosts a two-tab pager of FollowFragment pages and sends follow and unfollow requests to
 * Firestore. Each request is a chain of asynchronous calls, and every step starts from the
 * previous step's success callback, so the steps run strictly in order. A follow writes an entry
 * to the current user's following_map and an entry to the target's follower_map, raises both
 * counters by one and stores a notification. An unfollow finds and deletes those entries and
 * lowers both counters. The Controller following list changes first and is changed back on the
 * failure paths that call followFailed or unfollowFailed, while the processing flag keeps a second
 * chain from starting.
 */
package com.zaltatra.mishomote.follow;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.follow.ui.main.SectionsPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FollowActivity extends AppCompatActivity {

    private ActionBar actionBar;
    /**
     * auth and db are set in onCreate, which runs before onStart reads auth.
     */
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    /**
     * Null until onStart, and whenever nobody is signed in; followUser and unfollowUser do nothing
     * while it is null.
     */
    private FirebaseUser currentUser;
    /**
     * Blocks a second follow or unfollow while a chain is running. The last step of a chain sets
     * it back to false, as does a failed step or an unfollow with nothing left to remove.
     */
    private boolean processing = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so the activity picks up whoever is signed in each time it
        // returns to the foreground.
        currentUser = auth.getCurrentUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_primary_24dp);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // The adapter builds each tab page from its position, and FollowFragment pages cast their
        // host back to this activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    private void startProcessing() {
        processing = true;
    }

    private void stopProcessing() {
        processing = false;
    }

    /**
     * Starts the follow chain for user_id. Nothing happens while a chain is running or nobody is
     * signed in; following oneself, or someone already in the Controller list, shows a toast
     * instead.
     */
    public void followUser(String user_id) {
        if (currentUser != null) {
            if (!processing) {
                // compareTo returns 0 only for equal strings, so this is a plain inequality test
                // against the current uid.
                if (user_id.compareTo(currentUser.getUid()) != 0 && !Controller.isFollowing(user_id)) {
                    startProcessing();
                    // The local list changes before any write; followFailed removes the id again
                    // if a later step fails.
                    Controller.addFollowing(user_id);
                    Map<String, Object> followingMap = new HashMap<>();
                    followingMap.put("user_id", user_id);
                    // document() with no id creates a new auto-id entry on every call, so on this
                    // path only the isFollowing check above stops a second entry for the same
                    // user.
                    db.collection("users")
                            .document(currentUser.getUid())
                            .collection("following_map")
                            .document().set(followingMap).addOnSuccessListener(v -> addCurretUserAsFollower(user_id))
                            .addOnFailureListener(e -> followFailed(user_id));
                } else {
                    Toast.makeText(this, "unable to follow user", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Second step: records the current user in the target's follower_map, then moves on to the
     * counters.
     */
    private void addCurretUserAsFollower(String user_id) {
        Map<String, Object> followerMap = new HashMap<>();
        followerMap.put("user_id", currentUser.getUid());
        db.collection("users").document(user_id).collection("follower_map")
                .document()
                .set(followerMap)
                .addOnSuccessListener(v -> {
                    incrementFollowing(user_id);
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "addCurretUserAsFollower: " + e.getMessage());
                    followFailed(user_id);
                });
    }

    /** Ends a follow chain whose step failed: the local list is as before the tap again. */
    private void followFailed(String user_id) {
        Controller.removeFollowing(user_id);
        stopProcessing();
        Toast.makeText(getBaseContext(), "unable to follow user", Toast.LENGTH_SHORT).show();
    }

    private void incrementFollowing(String user_id) {
        // FieldValue.increment adds on the server, so it applies on top of concurrent changes;
        // update fails if the user document does not exist, and that failure goes to followFailed.
        db.collection("users").document(currentUser.getUid()).update("following", FieldValue.increment(1))
                .addOnSuccessListener(v -> {
                    incrementFollowers(user_id);
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "incrementFollowing: " + e.getMessage());
                    followFailed(user_id);
                });
    }

    private void incrementFollowers(String user_id) {
        // Fourth step: raises the target's followers count, then writes the notification.
        db.collection("users").document(user_id).update("followers", FieldValue.increment(1))
                .addOnSuccessListener(v -> {
                    sendFollowNotification(user_id);
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "incrementFollowers: " + e.getMessage());
                    followFailed(user_id);
                });
    }

    /**
     * Last step: stores a follow notification in the target's notifications collection. It names
     * the current user as sender, carries the device clock's time and is marked unviewed.
     */
    private void sendFollowNotification(String user_id) {
        Map<String, Object> notificationData = new HashMap<>();
        notificationData.put("post_id", "placeholder");
        notificationData.put("user_id", currentUser.getUid());
        notificationData.put("type", "follow");
        notificationData.put("description", "not available");
        notificationData.put("date", Calendar.getInstance().getTime());
        notificationData.put("viewed", false);

        db.collection("users").document(user_id)
                .collection("notifications").
                document().set(notificationData)
                .addOnCompleteListener(task -> {
                    // The follow is stored either way, so the chain ends here.
                    stopProcessing();
                });
    }

    /**
     * Starts the unfollow chain. Unlike followUser, unfollowing oneself or someone not in the
     * Controller list returns silently, with no toast.
     */
    public void unfollowUser(String user_id) {
        if (currentUser != null) {
            if (!processing) {
                if (user_id.equals(currentUser.getUid())) {
                    return;
                }
                if (!Controller.isFollowing(user_id)) {
                    return;
                }
                startProcessing();
                // Removed locally before the query; unfollowFailed adds it back if a query, delete
                // or counter step fails. An empty query result ends the chain and leaves the id
                // removed.
                Controller.removeFollowing(user_id);
                db.collection("users").document(currentUser.getUid())
                        .collection("following_map")
                        .whereEqualTo("user_id", user_id)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // Each matching entry starts its own delete chain. With two
                                // matches the counters drop by 2; with none, the chain ends here.
                                for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                    deleteFollowing(queryDocumentSnapshot.getId(), user_id);
                                }
                                if (task.getResult().isEmpty()) {
                                    stopProcessing();
                                }
                            } else {
                                unfollowFailed(user_id);
                            }
                        });
            }
        }
    }

    /** Ends an unfollow chain whose step failed: the local list is as before the tap again. */
    private void unfollowFailed(String user_id) {
        Controller.addFollowing(user_id);
        stopProcessing();
        Toast.makeText(getBaseContext(), "unable to unfollow user at this moment", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes one matched following_map entry by document id, then looks up the matching entry on
     * the target's side.
     */
    private void deleteFollowing(String followingId, String user_id) {
        db.collection("users").document(currentUser.getUid()).collection("following_map").document(followingId).delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        removeCurrentUserAsFollower(user_id);
                    } else {
                        Log.d("TAG", "onComplete: unable to remove following");
                        unfollowFailed(user_id);
                    }
                });
    }

    /**
     * Runs once per deleted following entry and each time queries the target's follower_map for
     * the current uid; an empty result ends the chain without touching either counter.
     */
    private void removeCurrentUserAsFollower(String user_id) {
        db.collection("users").document(user_id)
                .collection("follower_map").whereEqualTo("user_id", currentUser.getUid()).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            deleteFollower(queryDocumentSnapshot.getId(), user_id);
                        }
                        if (task.getResult().isEmpty()) {
                            stopProcessing();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "failed to remove user as follower", Toast.LENGTH_SHORT).show();
                        unfollowFailed(user_id);
                    }
                }).addOnFailureListener(e -> {
            Log.d("TAG", "onFailure: unable to remove user from firebase");
        });
    }

    /**
     * Each deleted follower entry leads to one decrement of both counters, so one following match
     * with two follower matches lowers each count by 2.
     */
    private void deleteFollower(String followerId, String user_id) {
        db.collection("users").document(user_id).collection("follower_map").document(followerId).delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        decrementFollowing(user_id);
                    } else {
                        Log.d("TAG", "onComplete: unable to delete follower");
                        unfollowFailed(user_id);
                    }
                });
    }

    private void decrementFollowing(String user_id) {
        // increment(-1) subtracts one on the server, so it applies on top of any concurrent
        // change.
        db.collection("users").document(currentUser.getUid()).update("following", FieldValue.increment(-1))
                .addOnSuccessListener(v -> {
                    decrementFollowers(user_id);
                }).addOnFailureListener(e -> {
            Toast.makeText(getBaseContext(), "failed to increment following", Toast.LENGTH_SHORT).show();
            unfollowFailed(user_id);
        });
    }

    private void decrementFollowers(String user_id) {
        // Final step: clears processing and confirms the unfollow with a toast.
        db.collection("users").document(user_id).update("followers", FieldValue.increment(-1))
                .addOnSuccessListener(v -> {
                    stopProcessing();
                    Toast.makeText(getBaseContext(), "user unfollowed", Toast.LENGTH_SHORT).show();
                }).addOnFailureListener(e -> {
            Log.d("TAG", "decrementFollowers: failed to unfollow user");
            unfollowFailed(user_id);
        });
    }
}
