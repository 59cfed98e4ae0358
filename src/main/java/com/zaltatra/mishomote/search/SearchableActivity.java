package com.zaltatra.mishomote.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.adapters.SearchAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.UserModel;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SearchableActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView txtResults;
    private ProgressBar progressBar;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private FirebaseFirestore db;
    private ArrayList<UserModel> list;
    private SearchAdapter searchAdapter;
    private boolean processing = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed each time the activity becomes visible; the search callback and the
        // follow/unfollow methods all read this field rather than asking auth again.
        currentUser = auth.getCurrentUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        Toolbar toolbar = findViewById(R.id.toolbar);
        //set toolbar title color
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
        //set toolbar material elevation (only for api level 21+)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(5f);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab!=null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_primary_24dp);
        }
        // Must run before onStart, which reads auth as soon as onCreate returns.
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        recyclerView = findViewById(R.id.resultsRecyclerView);
        txtResults = findViewById(R.id.txtResults);
        progressBar = findViewById(R.id.progressBar);
        // Must exist before handleIntent, which clears it and lets the query fill it.
        list = new ArrayList<>();
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent){
        String query;
        // Other intents leave the list and the title untouched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            progressBar.setVisibility(View.VISIBLE);
            list.clear();
            query = intent.getStringExtra(SearchManager.QUERY);
            String title = "Search results for \"" + query+"\"";
            txtResults.setText(title);
            getUsers(query);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new search intent so later calls to getIntent return the latest query, not
        // the one that first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate the search menu
        getMenuInflater().inflate(R.menu.overflow_search,menu);
        //get a reference to the search service and then get the searchView of the search menu item
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.itemSearch).getActionView();
        // Routes submitted queries back to this same activity, where they arrive through
        // onNewIntent.
        searchView.setSearchableInfo(manager.getSearchableInfo(new ComponentName(this,
                SearchableActivity.class)));
        searchView.setIconifiedByDefault(true);
        // Looks up the framework's internal id by its full "android:id/" name, so no separate type
        // or package argument is needed.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_plate",null,null);
        View searchPlate = searchView.findViewById(id);
        // Replaces the default background of the text-entry area inside the SearchView.
        searchPlate.setBackground(getResources().getDrawable(R.drawable.search_purple_background));
        int idButton = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_button",null,null);
        ImageView imgView = searchView.findViewById(idButton);
        imgView.setImageResource(R.drawable.ic_search_white_24dp);
        return true;
    }

    //method used to query user database
    private void getUsers(String query){
        //clear old list and add new items
        list.clear();
        final String failedSearchTitle = "No results for \"" + query+"\"";
        // Downloads every document in "users" and filters on the device, so each search costs one
        // read per user.
        db.collection("users")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()){
                        // An earlier search's results may have arrived since the clear above.
                        list.clear();
                        for (QueryDocumentSnapshot document: task.getResult()){
                            //store data in local variables
                            String uid = document.getId();
                            String displayName = (String) document.get("display_name");
                            String username = (String) document.get("username");
                            String city = (String) document.get("city");
                            String province = (String) document.get("province");
                            Long followers = (Long) document.get("followers");
                            Long following = (Long) document.get("following");
                            Timestamp dob = (Timestamp) document.get("dob");
                            String gender = (String) document.get("gender");
                            Timestamp joinDate = (Timestamp) document.get("join_date");
                            String surname = (String) document.get("surname");
                            String imageUrl = (String) document.get("image_url");
                            //create a new user and store it to the list
                            UserModel user = new UserModel();
                            user.setUid(uid);
                            user.setDisplayName(displayName);
                            user.setName(username);
                            user.setCity(city);
                            user.setProvince(province);
                            user.setFollowers(followers);
                            user.setFollowing(following);
                            user.setDob(dob);
                            user.setGender(gender);
                            user.setJoinDate(joinDate);
                            user.setSurname(surname);
                            user.setImageUrl(imageUrl);
                            // Ensures a user is listed at most once even when several fields
                            // match. The non-short-circuit & is harmless here because both sides
                            // are plain booleans.
                            boolean added = false;
                            //check which field contains the query
                            boolean containsDisplayName = displayName != null && displayName.toLowerCase().contains(query.toLowerCase());
                            boolean containsUserName = username != null && username.toLowerCase().contains(query.toLowerCase());
                            boolean containsSurname = surname != null && surname.toLowerCase().contains(query.toLowerCase());
                            boolean containsCity = city != null && city.toLowerCase().contains(query.toLowerCase());
                            boolean containsProvince = province != null && province.toLowerCase().contains(query.toLowerCase());
                            //add users based on matched criteria (except for currentUser)
                            if (currentUser.getUid().compareTo(uid)!=0){
                                if (containsDisplayName){list.add(user);added=true;}
                                if (!added & containsUserName) {list.add(user);added=true;}
                                if (!added & containsSurname){list.add(user);added=true;}
                                if (!added & containsCity) {list.add(user);added=true;}
                                if (!added & containsProvince) list.add(user);
                            }
                        }
                        //if list is empty update ui with search failed, otherwise display matched items
                        if (list.size()==0){
                            txtResults.setText(failedSearchTitle);
                            progressBar.setVisibility(View.GONE);
                        }else {
                            updateUI();
                        }
                    }else {
                        txtResults.setText(failedSearchTitle);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    //get the list and update recyclerview
    private void updateUI() {
        progressBar.setVisibility(View.GONE);
        // The adapter shares the same list instance, so positions passed to the follow methods
        // index into this list.
        searchAdapter = new SearchAdapter(list,this);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(searchAdapter);
    }

    /**
     * While set, further follow or unfollow calls are ignored. It is cleared by the last step of
     * each chain, or when a step fails or an unfollow finds nothing to remove.
     */
    private void startProcessing(){
        this.processing = true;
    }

    private void stopProcessing(){
        this.processing = false;
    }

    /**
     * Runs as a chain where each step starts only after the previous one succeeds: following_map
     * entry, follower_map entry, own following count, target's followers count, local row refresh,
     * notification, then the processing flag is cleared.
     */
    public void addFollowing(String user_id, int pos){
        if (currentUser!=null && !processing){
            boolean valid = false;
            // Following yourself is rejected, as is following someone Controller already records
            // as followed.
            if (!user_id.equals(currentUser.getUid())){
                valid = !Controller.isFollowing(user_id);
            }
            if (valid){
                startProcessing();
                //update local variables
                Controller.addFollowing(user_id);
                //update remote db
                Map<String,Object> following = new HashMap<>();
                following.put("user_id",user_id);
                db.collection("users").document(currentUser.getUid())
                        .collection("following_map").document()
                        .set(following).addOnSuccessListener(aVoid ->
                        addAsFollower(user_id,pos)).addOnFailureListener(e -> {
                        Log.d("TAG", "onFailure: failed to follow user either already following or current user equals null");
                        followFailed(user_id);
                });
            }
        }
    }

    //ends a follow chain whose step failed: the local record and the rows are as before the tap again
    private void followFailed(String user_id){
        Controller.removeFollowing(user_id);
        searchAdapter.notifyDataSetChanged();
        stopProcessing();
        Toast.makeText(getBaseContext(),"unable to follow user",Toast.LENGTH_SHORT).show();
    }

    private void addAsFollower(String user_id, int pos){
        //add the current user as follower to the other user's data
        Map<String,Object> follower = new HashMap<>();
        follower.put("user_id",currentUser.getUid());
        db.collection("users").document(user_id)
                .collection("follower_map")
                .document().set(follower).addOnSuccessListener(aVoid ->
                incrementCurrentUserFollowing(user_id,pos))
                .addOnFailureListener(e -> {
                        Log.d("TAG", "onFailure: failed to add current user as follower");
                        followFailed(user_id);
                });
    }

    private void incrementCurrentUserFollowing(String user_id, int pos){
        //update the current user's following count
        db.collection("users").document(currentUser.getUid())
                .update("following", FieldValue.increment(1L))
                .addOnSuccessListener(aVoid ->
                incrementUserFollowers(user_id, pos)).addOnFailureListener(e -> {
                Toast.makeText(getBaseContext(),"task failed",Toast.LENGTH_SHORT).show();
                followFailed(user_id);
        });
    }

    private void incrementUserFollowers(String user_id, int pos){
        //update the followed user's followers count
        db.collection("users").document(user_id).update("followers", FieldValue.increment(1L))
                .addOnSuccessListener(aVoid -> {
                    UserModel model;
                    // A new search clears and refills list, which can shift or remove the entry
                    // at pos, so the row is updated only while it still shows this user.
                    if (rowShows(pos, user_id)) {
                        model = list.get(pos);
                        // Mirrors the server increment locally, e.g. 41 becomes 42, without
                        // re-reading the document.
                        model.setFollowers((long) (model.getFollowers().intValue() + 1));
                        updateRecyclerView(pos);
                    }
                    //send a following notification to the followed user
                    sendFollowNotification(user_id);
                }).addOnFailureListener(e -> {
                    Log.d("TAG", "onFailure: failed to increment user followers");
                    followFailed(user_id);
                });
    }

    private void sendFollowNotification(String user_id){
        //create notification
        Map<String,Object> notification = new HashMap<>();
        // A follow has no post, so fixed values fill the post_id and description fields shared
        // with other notification types.
        notification.put("post_id","placeholder");
        notification.put("user_id",currentUser.getUid());
        notification.put("type","follow");
        notification.put("description","not available");
        // Uses the device clock, not a server timestamp.
        notification.put("date", Calendar.getInstance().getTime());
        notification.put("viewed",false);

        // The follow is stored either way, so the processing flag is cleared when this write ends.
        db.collection("users").document(user_id).collection("notifications")
                .document().set(notification).addOnCompleteListener(task -> stopProcessing());
    }

    private void updateRecyclerView(int pos){
        searchAdapter.notifyItemChanged(pos);
    }

    //a new search may have moved or removed the row at pos since the chain began
    private boolean rowShows(int pos, String userId){
        return pos < list.size() && list.get(pos).getUid().equals(userId);
    }

    //called when the current user is following a user and wants to unfollow them
    //-both users are provided where userId -> id of user to be followed and position -> position of the user in the adapter list
    //to update the value being displayed for followers of that user (i.e. current user follows _this_ user)
    public void unfollowUser(String userId, int position){
        //firebase currentUser should not be null + currentUser should not be in process of performing other operation
        boolean valid = false;
        if (currentUser != null && !processing){
            //false if user to be followed is current user so skip that too
            if (!userId.equals(currentUser.getUid())) valid = Controller.isFollowing(userId);
            if (valid){
                startProcessing();
                // Local state is changed before any remote step, as in addFollowing.
                Controller.removeFollowing(userId);
                //find the following map documents for userId
                db.collection("users").document(currentUser.getUid())
                        .collection("following_map").whereEqualTo("user_id",userId).get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()){
                        for (QueryDocumentSnapshot doc: task.getResult()){
                            // With no matching entries, no later step runs.
                            deleteFollowing(doc.getId(),userId,position);
                        }
                        if (task.getResult().isEmpty()) stopProcessing();
                    }else {
                        unfollowFailed(userId);
                    }
                });
            }
        }
    }

    //ends an unfollow chain whose step failed: the local record and the rows are as before the tap again
    private void unfollowFailed(String userId){
        Controller.addFollowing(userId);
        searchAdapter.notifyDataSetChanged();
        stopProcessing();
        Toast.makeText(getBaseContext(),"unable to unfollow user at this moment",Toast.LENGTH_SHORT).show();
    }

    //this is called once the following map document is found and the delete is initiated; userId -> id of user to be followed and position of user in the adapter list
    private void deleteFollowing(String doc, String userId, int position){
        db.collection("users").document(currentUser.getUid())
                .collection("following_map").document(doc)
                .delete().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                removeCurrentUserAsFollower(userId,position);
            }else {
                Log.d("TAG", "onComplete: unable to remove following");
                unfollowFailed(userId);
            }
        });
    }
    //this is to remove the current user as follower from the user who current user is following
    private void removeCurrentUserAsFollower(String userId, int position){
        db.collection("users").document(userId).collection("follower_map")
                .whereEqualTo("user_id",currentUser.getUid())
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                for (QueryDocumentSnapshot doc: task.getResult()){
                    // Each follower entry found starts its own chain, so the counts are
                    // decremented once per matched document.
                    deleteFollower(doc.getId(),userId,position);
                }
                if (task.getResult().isEmpty()) stopProcessing();
            }else{
                Toast.makeText(this,"failed to remove user as follower",Toast.LENGTH_SHORT).show();
                unfollowFailed(userId);
            }
        }).addOnFailureListener(e -> Log.d("TAG", "onFailure: unable to remove user from firebase") );
    }
    //once the follower is found this method is called to delete it
    private void deleteFollower(String doc, String userId, int position){
        db.collection("users").document(userId).collection("follower_map")
                .document(doc).delete().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                decrementFollowing(userId,position);
            }else{
                Log.d("TAG", "onComplete: unable to delete follower");
                unfollowFailed(userId);
            }
        });
    }
    //decrement the following count of the current user in firebase
    private void decrementFollowing(String userId, int position){
        // Server-side atomic decrement, the reverse of incrementCurrentUserFollowing.
        db.collection("users").document(currentUser.getUid()).update("following",FieldValue.increment(-1L))
                .addOnSuccessListener(aVoid -> decrementFollowers(userId,position))
                .addOnFailureListener(e -> {
                    Toast.makeText(getBaseContext(),"failed to increment following",Toast.LENGTH_SHORT).show();
                    unfollowFailed(userId);
                });
    }
    //decrement the followers count of the followed user in firebase
    private void decrementFollowers(String userId, int position){
        db.collection("users").document(userId).update("followers",FieldValue.increment(-1L))
                .addOnSuccessListener(aVoid -> {
                    //update view, while the row at position still shows this user (see incrementUserFollowers)
                    if (rowShows(position, userId)) {
                        UserModel model = list.get(position);
                        // For example, 42 becomes 41 in the displayed row, matching the server
                        // decrement.
                        model.setFollowers((long) (model.getFollowers().intValue() - 1));
                        updateRecyclerView(position);
                    }
                    // Reached only after every step of the unfollow chain has succeeded.
                    stopProcessing();
                    Toast.makeText(this,"user unfollowed",Toast.LENGTH_SHORT).show();
                }).addOnFailureListener(e -> {
                    Log.d("TAG", "decrementFollowers: failed to unfollow user");
                    unfollowFailed(userId);
                });
    }



}
