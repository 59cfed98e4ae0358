/*
 * Shows the signed-in user's Firestore notifications, newest first, and marks the unseen ones as
 * viewed. onCreate sets up the toolbar and the Firebase handles. Each onStart then reads the
 * current user and either loads notifications or closes the screen when nobody is signed in.
 * getUserNotifications turns each document into a NotificationModel, collecting all of them in
 * list for the adapter and the unviewed ones in listNotViewed. Once the list is displayed,
 * updateNotifications writes viewed = true for each entry of listNotViewed, one document at a
 * time.
 */
package com.zaltatra.mishomote;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.adapters.NotificationsAdapter;
import com.zaltatra.mishomote.models.NotificationModel;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity {

    ActionBar actionBar;

    // views
    private RecyclerView mRecyclerView;
    private LinearLayout linearPrompt;

    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private FirebaseFirestore db;

    /**
     * list backs the adapter and is cleared and refilled on each load; listNotViewed holds the
     * entries whose viewed flag was false when read, and it is what updateNotifications walks.
     */
    private ArrayList<NotificationModel> list = new ArrayList<>();
    private ArrayList<NotificationModel> listNotViewed = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();

        // The user is read here rather than in onCreate, so returning to the screen re-checks
        // sign-in; auth is already set because onCreate runs before onStart.
        currentUser = auth.getCurrentUser();

        // Because loading happens in onStart, notifications are queried again each time the
        // activity becomes visible.
        if (currentUser != null)
            getUserNotifications();
        else
            finish();   // user not logged in

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // toolbar setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_primary_24dp);

        // init objects
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // views
        mRecyclerView = findViewById(R.id.mRecyclerView);
        linearPrompt = findViewById(R.id.linearPrompt);
    }

    /*
    * gets and displays all notifications related to the user
    * */
    private void getUserNotifications() {
        if (currentUser != null ) {
            list.clear();
            // The path is users/{uid}/notifications, ordered by the date field descending;
            // Firestore's orderBy leaves out documents that have no date field.
            db.collection("users").document(currentUser.getUid())
                    .collection("notifications")
                    .orderBy("date", Query.Direction.DESCENDING)
                    .get().addOnCompleteListener(
                            task -> {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {

                                        String notificationId = document.getId();
                                        // Fields are read with unchecked casts, so a field of
                                        // another type throws ClassCastException inside this
                                        // callback, while missing fields become null.
                                        String postId = (String) document.get("post_id");
                                        String userId = (String) document.get("user_id");
                                        String type = (String) document.get("type");
                                        String description = (String) document.get("description");
                                        Timestamp timestamp = (Timestamp) document.get("date");
                                        // viewed defaults to true. If the field is missing,
                                        // unboxing null throws and the exception is swallowed, so
                                        // such a notification counts as seen and is never passed
                                        // to updateNotification.
                                        boolean viewed = true;
                                        try { viewed = (boolean) document.get("viewed"); } catch (Exception e) {}

                                        NotificationModel notification = new NotificationModel();
                                        notification.setNotificationId(notificationId);
                                        notification.setPostUid(postId);
                                        notification.setUid(userId);
                                        notification.setType(type);
                                        notification.setDescription(description);
                                        notification.setDate(timestamp);
                                        notification.setViewed(viewed);

                                        if (!viewed)
                                            listNotViewed.add(notification);

                                        list.add(notification);
                                    }

                                    // INVISIBLE hides the prompt but keeps its space in the
                                    // layout, unlike GONE.
                                    if (list.size() == 0)
                                        linearPrompt.setVisibility(View.VISIBLE);
                                    else
                                        linearPrompt.setVisibility(View.INVISIBLE);

                                    // display notifications using an adapter
                                    NotificationsAdapter mAdapter = new NotificationsAdapter(list);
                                    // A new adapter and layout manager are set on every successful
                                    // load, replacing whatever the RecyclerView showed before.
                                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
                                    mRecyclerView.setLayoutManager(layoutManager);
                                    mRecyclerView.setHasFixedSize(true);
                                    mRecyclerView.setAdapter(mAdapter);
                                    // Marking runs after the adapter is built from the models as
                                    // they were read, so this pass still shows them as unviewed;
                                    // the writes only show up on the next load.
                                    updateNotifications();

                                } else {
                                    // failed
                                    Toast.makeText(getBaseContext(), "failed to load notifications",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
        }
    }

    /*
     * updates all notifications that were not viewed
     * */
    private void updateNotifications() {
        for (NotificationModel notification : listNotViewed)
            updateNotification(notification);
    }

    /*
    * updates viewed information
    * */
    public void updateNotification(NotificationModel notification) {
        // Each write is independent and its outcome is only logged. A failed update leaves viewed
        // false in Firestore, so the notification is collected as unviewed again on the next load.
        db.collection("users").document(currentUser.getUid())
                .collection("notifications").document(notification.getNotificationId())
                .update("viewed", true)
                .addOnSuccessListener(v -> {
                    Log.d("TAG", "updateNotification: success");
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "updateNotification: failed to update notification info");
                });
    }
}
