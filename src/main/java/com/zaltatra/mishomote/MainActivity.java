/*
 * Runs the signed-in user's home screen: a drawer, tabs, a notifications badge and a feed of posts
 * by the users they follow. onCreate only builds views and listeners. onStart fills the drawer
 * header or closes the screen when no one is signed in. onResume starts two independent Firestore
 * loads: an unviewed-notification count for the badge, and a chain getUsers → getFollowers →
 * getLikes → getFollowing → getPosts → updateUserInterface in which each step starts only after
 * the previous query succeeds. Each step hands its maps and lists to Controller's static setters.
 * Follow, unfollow, like and unlike are chains of single writes, each begun by the previous step's
 * success listener; the processing flag gates the like and unlike chains.
 */
package com.zaltatra.mishomote;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zaltatra.mishomote.adapters.HomeAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.dialogs.DeletePostDialog;
import com.zaltatra.mishomote.dialogs.PauseNotificationsDialog;
import com.zaltatra.mishomote.dialogs.SignoutAddNewDialog;
import com.zaltatra.mishomote.dialogs.SignoutDialog;
import com.zaltatra.mishomote.dialogs.SignoutExistingDialog;
import com.zaltatra.mishomote.dialogs.WelcomeDialog;
import com.zaltatra.mishomote.follow.FollowActivity;
import com.zaltatra.mishomote.main.follow.SectionsPagerAdapter;
import com.zaltatra.mishomote.models.NotificationModel;
import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.models.UserModel;
import com.zaltatra.mishomote.profile.ProfileActivity;
import com.zaltatra.mishomote.registration.EditProfileActivity;
import com.zaltatra.mishomote.registration.SignUpActivity;
import com.zaltatra.mishomote.search.SearchableActivity;
import com.zaltatra.mishomote.settings.SettingsActivity;
import com.zaltatra.mishomote.ui.login.LoginActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The overloads taking a MenuItem or View only show a dialog or start an activity. The no-argument
 * deletePost, pauseNotifications, signout, loginExistingAccount and addNewAccount do the actual
 * work.
 */
public class MainActivity extends AppCompatActivity {


    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Created only in updateUserInterface, and only when the feed has posts; the like, unlike and
     * delete handlers use it to refresh rows.
     */
    HomeAdapter homeAdapter;

    /**
     * txtNotificationsCount is looked up again from the menu item's action view each time before
     * setupBadge runs, since that view exists only once the options menu has been created.
     */
    private TextView txtDisplayName, txtEmail,txtInfo,txtStatus, txtNotificationsCount;
    private ImageView imgProfilePhoto;
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    private RecyclerView recyclerView;
    private FirebaseUser currentUser;
    private LinearLayout loadingContainer, linearFollowUsers;
    /**
     * The notifications menu item, stored by onCreateOptionsMenu. It stays null until the menu
     * exists, which is why onResume and the notifications callback check it first.
     */
    private MenuItem menuItem;
    /**
     * reload starts true in onCreate and is cleared by onActivityResult. isExpanded tracks which
     * group of drawer items the header arrow currently shows.
     */
    private boolean reload, isExpanded = false;


    /**
     * Posts by followed users, newest first. Indexes into this list are the adapter positions
     * passed to the like, unlike and delete methods.
     */
    private ArrayList<PostModel> list = new ArrayList<>();
    /**
     * Holds only notifications whose viewed field is false; its size becomes the badge count.
     */
    private ArrayList<NotificationModel> listNotifications = new ArrayList<>();
    /**
     * uid to UserModel for every user document, the current user included; getFollowing reads the
     * current user's name from it.
     */
    private HashMap<String, UserModel> userMap = new HashMap<>();
    /**
     * Post id to the id of the matching document in the user's likes collection. After a fresh
     * like the value is the marker "TEMP", because the new document id is not captured.
     */
    private HashMap<String, String> likeMap = new HashMap<>();
    /**
     * Filled by getFollowing from following_map; see the note there on the extra entry for the
     * user's own uid.
     */
    private HashMap<String, String> followingMap = new HashMap<>();
    /**
     * Follower uid to the id of that follower's document in the current user's follower_map.
     */
    private HashMap<String, String> followersMap = new HashMap<>();
    /**
     * Users other than the current one, split by their acc_type field and kept in the order the
     * query returned them (most followers first).
     */
    private ArrayList <UserModel> artistsList = new ArrayList<>(), usersList = new ArrayList<>();
    /**
     * The number shown on the badge. Zero hides the badge; selecting the notifications item resets
     * it to zero.
     */
    private int notificationsCount = 0;
    /**
     * Index in list of the post to remove. It stays -1 until setDeletePosition is called, and
     * deletePost() removes that index on success.
     */
    int deletePosition = -1;
    /**
     * Set true by recordLike and removeLike and reset by stopProcesssing when their chain ends or
     * fails. While true, like and unlike taps are ignored.
     */
    private boolean processing = false;
    /**
     * Preferences file named by a string resource; it holds only the show_welcome_dialog flag
     * here.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Read again in every onResume, before the load chain starts, because getFollowing decides
     * from it whether to show the welcome dialog.
     */
    private boolean showWelcomeDialog;



    /**
     * Sets up views and listeners only. The header is filled in onStart and all data is loaded in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        sharedPreferences = getSharedPreferences(getString(R.string.mishomote_preferences), MODE_PRIVATE);
         // The flag defaults to true, so the welcome dialog can appear on a first run before
         // anything has been saved.
         showWelcomeDialog = sharedPreferences.getBoolean("show_welcome_dialog", true);


        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();

        // The home button shows a home icon instead of the up arrow. Its press reaches
        // onOptionsItemSelected as android.R.id.home, which opens or closes the drawer.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_home_white_24dp);
        }

        //references and listeners
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        loadingContainer = findViewById(R.id.linearCotainer);
        linearFollowUsers = findViewById(R.id.linearFollowUsers);
        txtStatus = findViewById(R.id.txtStatus);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button opens PostActivity.
        fab.setOnClickListener(v -> startActivity(new Intent(getBaseContext(), PostActivity.class)));

        // Marks the tapped drawer item as checked and closes the drawer. Returning true reports
        // the selection as handled; no screen is started from this listener.
        navigationView.setNavigationItemSelectedListener(item -> {
            item.setChecked(true);
            drawerLayout.closeDrawers();
            return true;
        });

        // Index 0 is the drawer's single header view, which holds the name, email, photo and
        // expand arrow.
        View headerView = navigationView.getHeaderView(0); //access navigation header items
        txtDisplayName = headerView.findViewById(R.id.txtDisplayName);
        txtEmail = headerView.findViewById(R.id.txtEmail);
        ImageView imgExpand = headerView.findViewById(R.id.imgExpand);
        // txtInfo is looked up in the activity layout, not the header; getPosts hides it.
        txtInfo = findViewById(R.id.textView);
        imgProfilePhoto = headerView.findViewById(R.id.imgProfilePicture);


        // The arrow switches between two sets of drawer items by menu index. Collapsed shows items
        // 0, 1 and 4; expanded shows items 2 and 3. The indexes depend on the order of items in
        // the drawer menu resource.
        imgExpand.setOnClickListener(v ->  {

            if (isExpanded){
                imgExpand.setImageResource(R.drawable.ic_expand_more_gray_24dp);
                isExpanded = false;

                //collapse
                navigationView.getMenu().getItem(2).setVisible(false);
                navigationView.getMenu().getItem(3).setVisible(false);
                navigationView.getMenu().getItem(0).setVisible(true);
                navigationView.getMenu().getItem(1).setVisible(true);
                navigationView.getMenu().getItem(4).setVisible(true);



            }
            else if (!isExpanded){


                imgExpand.setImageResource(R.drawable.ic_expand_less_gray_24dp);
                isExpanded = true;

                //expand
                navigationView.getMenu().getItem(0).setVisible(false);
                navigationView.getMenu().getItem(1).setVisible(false);
                navigationView.getMenu().getItem(4).setVisible(false);
                navigationView.getMenu().getItem(2).setVisible(true);
                navigationView.getMenu().getItem(3).setVisible(true);



            }
        });

        // Item 0 is checked as the current screen; onResume checks it again after returning from
        // other screens.
        navigationView.getMenu().getItem(0).setChecked(true);
        reload = true;

       //dealing with tabs
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this,getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);



    }

    /**
     * Reads the signed-in user again on every start. With no user the screen closes. With a user
     * and reload set, the header is filled, or the profile editor opens when there is no display
     * name.
     */
    @Override
    protected void onStart() {
        super.onStart();


        currentUser = auth.getCurrentUser();

        if (currentUser != null){
            if (reload){
                String name = currentUser.getDisplayName();

                try{
                    if (name != null) {
                        txtDisplayName.setText(currentUser.getDisplayName());
                        txtEmail.setText(currentUser.getEmail());

                        // Glide loads the profile photo URL into the header with a placeholder
                        // icon and crops it to a circle.
                        Glide.with(this)
                                .load(currentUser.getPhotoUrl())
                                .placeholder(R.drawable.ic_account_circle_gray_24dp)
                                .apply(RequestOptions.circleCropTransform())
                                .into(imgProfilePhoto);

                    }

                    else {
                        // A user without a display name is sent to EditProfileActivity, and this
                        // screen is closed so it does not stay behind the editor.
                        finish();
                        startActivity(new Intent(getBaseContext(), EditProfileActivity.class));
                    }
                }
                catch (NullPointerException e){
                    // Any null met while filling the header leads to the same fallback as a
                    // missing name.
                    finish();

                    startActivity(new Intent(getBaseContext(), EditProfileActivity.class));
                }
            }
        }else {
            // No signed-in user: the screen just closes and starts no other activity.
            finish();

        }

    }

    /**
     * Re-checks the home drawer item and rewires the badge if the menu already exists. It then
     * starts both data loads, so the feed and badge refresh each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        if (navigationView != null)
            navigationView.getMenu().getItem(0).setChecked(true);

        if (menuItem != null) {
            View rootView = menuItem.getActionView();
            txtNotificationsCount = rootView.findViewById(R.id.txtBadge);
            setupBadge();

            // A custom action view takes its own clicks, so they are forwarded to
            // onOptionsItemSelected to act like a tap on the menu item.
            rootView.setOnClickListener(v -> onOptionsItemSelected(menuItem));
        }

         // Re-read here because getFollowing, reached later through getUsers, uses this value.
         showWelcomeDialog = sharedPreferences.getBoolean("show_welcome_dialog", true);

        getUsers();

        // This load runs alongside the getUsers chain, and either may finish first.
        getUserNotifications();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from ViewPostActivity turns off the header refresh on the next onStart.
        if (requestCode == HomeAdapter.VIEW_POST_CODE)
            reload = false;
    }

    /**
     * Fetches the current user's notifications, newest first, and counts those not yet viewed.
     * That count becomes notificationsCount, which drives the badge. Nothing is requested when
     * currentUser is null.
     */
    private void getUserNotifications(){

        if (currentUser != null){

            // Cleared when the request is sent, so repeated onResume calls do not add the same
            // notifications twice.
            listNotifications.clear();
            db.collection("users")
                    .document(currentUser.getUid())
                    .collection("notifications")
                    .orderBy("date", Query.Direction.DESCENDING)
                    .get()
                    .addOnCompleteListener(task -> {

                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                String postId = (String) document.get("post_id");
                                String uid = (String) document.get("user_id");
                                String type = (String) document.get("type");
                                String description = (String) document.get("description");
                                Timestamp date = (Timestamp) document.get("date");

                                boolean viewed;

                                try{
                                    // Unboxing a null Boolean throws, which is how a missing
                                    // viewed field reaches the catch below.
                                    viewed = (Boolean) document.get("viewed");
                                }
                                catch (Exception e){
                                    viewed = true; //treat a missing field as viewed
                                }

                                if (!viewed){
                                    NotificationModel model = new NotificationModel();
                                    model.setPostUid(postId);
                                    model.setUid(uid);
                                    model.setType(type);
                                    model.setDescription(description);
                                    model.setDate(date);
                                    model.setViewed(true);

                                    listNotifications.add(model);

                                }
                            }

                            // For example, five documents of which two have viewed false give a
                            // count of 2, so the badge shows "2".
                            notificationsCount = listNotifications.size();
                            //updating badge
                            if (menuItem != null) {
                                View rootView = menuItem.getActionView();
                                txtNotificationsCount = rootView.findViewById(R.id.txtBadge);
                                setupBadge();

                                rootView.setOnClickListener(v -> onOptionsItemSelected(menuItem));
                            }
                        }
                        else {
                            Toast.makeText(getBaseContext(), "failed to load notifications", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
    /**
     * First step of the feed chain. Reads every user document, sorted by followers in descending
     * order, and builds userMap plus the user and artist lists. It publishes them to Controller
     * and then calls getFollowers. On failure it shows a toast and the chain stops.
     */
    private void getUsers(){

        db.collection("users")
                .orderBy("followers", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(task -> {

            if (task.isSuccessful()){

                // The lists are cleared only when the query succeeds. userMap is not cleared; each
                // uid's entry is overwritten.
                usersList.clear();
                artistsList.clear();

                for (QueryDocumentSnapshot document : task.getResult()){

                    String uid = document.getId();
                    String name = (String) document.get("username");
                    String surname = (String) document.get("surname");
                    String city = (String) document.get("city");
                    String province = (String) document.get("province");
                    String imageUrl = (String) document.get("image_url");
                    Timestamp dob = (Timestamp) document.get("dob");
                    String gender = (String) document.get("gender");
                    Long following = (Long) document.get("following");
                    Long followers = (Long) document.get("followers");
                    String accType = (String) document.get("acc_type");

                    UserModel model = new UserModel();
                    model.setUid(uid);
                    model.setName(name);
                    model.setSurname(surname);
                    model.setCity(city);
                    model.setProvince(province);
                    model.setImageUrl(imageUrl);
                    model.setDob(dob);
                    model.setGender(gender);
                    model.setFollowing(following);
                    model.setFollowers(followers);
                    model.setAccType(accType);

                    userMap.put(uid,model);
                    // The current user is kept in userMap but left out of both lists.
                    if (!currentUser.getUid().equals(model.getUid())){

                        try{
                            // A switch on a null String throws NullPointerException, so a missing
                            // acc_type reaches the catch. A value that matches neither case leaves
                            // the user out of both lists, though the user stays in userMap.
                            switch (model.getAccType()){

                                case "user account (default)":
                                    usersList.add(model);
                                    break;

                                case "artist account":
                                    artistsList.add(model);
                                    break;
                            }
                        }catch (NullPointerException e){

                            //accounts without a type default to user accounts
                            model.setAccType("user account (default)");
                            usersList.add(model);
                        }
                    }
                }
                // Controller receives these same map and list objects, so later changes made
                // through these fields are seen through Controller as well.
                Controller.setUsersMap(userMap);
                Controller.setUsersList(usersList);
                Controller.setArtistsList(artistsList);
                // Runs only after userMap is filled, so getFollowing can look up the current
                // user's name.
                getFollowers();

            }else {
                Toast.makeText(this, "No connection", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Second step: reads the current user's follower_map into followersMap, publishes it, and then
     * calls getLikes. The map is not cleared between loads; a follower seen again overwrites its
     * entry.
     */
    private void getFollowers(){
        db.collection("users")
                .document(currentUser.getUid())
                .collection("follower_map")
                .get()
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()){
                        for (QueryDocumentSnapshot document : task.getResult()){
                            String documentId = document.getId();
                            String followerId = (String) document.get("user_id");
                            // Keyed by follower uid; the value is that follower's document id in
                            // follower_map.
                            followersMap.put(followerId,documentId);
                        }

                        Controller.setFollowerMap(followersMap);
                        getLikes();

                    }else {
                        Toast.makeText(this, "No connection", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Third step: maps each liked post id to its like document id, publishes the map, and then
     * calls getFollowing. If two like documents share a post id, only the last one read is kept.
     */
    private void getLikes(){

        db.collection("users")
                .document(currentUser.getUid())
                .collection("likes")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()){
                        for (QueryDocumentSnapshot document : task.getResult()){
                            String documentId = document.getId();
                            String postId = (String) document.get("post_id");
                            likeMap.put(postId,documentId);
                        }
                        Controller.setLikeMap(likeMap);
                        getFollowing();
                    }

                    else {
                        Toast.makeText(this, "No connection", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fourth step: loads following_map and decides what the feed shows. Following anyone leads to
     * getPosts. Following no one hides the loading view and shows the follow-users panel, with the
     * welcome dialog on its first showing.
     */
    private void getFollowing(){

        db.collection("users")
                .document(currentUser.getUid())
                .collection("following_map")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()){
                        for (QueryDocumentSnapshot document : task.getResult()){
                            String documentId = document.getId();
                            String userId = (String) document.get("user_id");
                            followingMap.put(userId,documentId);
                        }

                        // Keys are uids and values are following_map document ids. The current
                        // user has no such document, so an empty value is stored for its own uid,
                        // and the user follows someone only when the map holds more than that.
                        followingMap.put(currentUser.getUid(),"");
                        Controller.setFollowingMap(followingMap);
                        // For example, following three users gives a map size of 4 and loads
                        // posts. Following none leaves only the own-uid entry, size 1.
                        if (followingMap.size() > 1)
                            getPosts();
                        else {
                            loadingContainer.setVisibility(View.GONE);

                            // The flag is stored as false before the dialog is shown, so the
                            // dialog appears at most once for this preferences file. apply() saves
                            // it in the background.
                            if (followingMap.size() == 1 && showWelcomeDialog) {
                               SharedPreferences.Editor editor = sharedPreferences.edit();
                               editor.putBoolean("show_welcome_dialog", false);
                               editor.apply();

                                linearFollowUsers.setVisibility(View.VISIBLE);
                                WelcomeDialog welcomeDialog = new WelcomeDialog();
                                Bundle bundle = new Bundle();
                                // Gets the name from userMap, which getUsers filled before this
                                // step ran.
                                bundle.putString("name", userMap.get(currentUser.getUid()).getName());
                                welcomeDialog.setArguments(bundle);
                                welcomeDialog.show(getFragmentManager(), "tag");
                            }else if (followingMap.size() == 1)
                                linearFollowUsers.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        Toast.makeText(this, "No connection", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Final query: fetches every post, newest first, and keeps only posts whose author
     * Controller.isFollowing accepts. The kept posts form list and postsMap, which are passed on
     * to Controller and the adapter. The filtering happens in the app, not in the query.
     */
    private void getPosts(){

        // Hides the info text and the follow-users panel before loading; updateUserInterface shows
        // the panel again if no posts are kept.
        txtInfo.setVisibility(View.GONE);
        linearFollowUsers.setVisibility(View.GONE);

        db.collection("posts")
                .orderBy("post_date", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {
                        // list is cleared only once a result arrives, so the previous feed stays
                        // in place while the query runs.
                        list.clear();
                        HashMap<String, PostModel> postsMap = new HashMap<>();
                        for (QueryDocumentSnapshot document : task.getResult()){

                             String postId = document.getId();
                             String uid = (String) document.get("user_id");
                            Boolean artwork = document.getBoolean("artwork");
                            String artworkType = (String) document.get("artwork_type");


                            String caption = (String) document.get( "caption");
                             long commentCount = (Long) document.get( "comment_count");
                             long likeCount = (Long) document.get( "like_count");
                             long shareCount = (Long) document.get( "share_count");
                             Timestamp postDate = (Timestamp) document.get( "post_date");
                             String uri = (String) document.get( "image_url");

                            PostModel model = new PostModel(uid);
                            model.setPostId(postId);

                            // artwork is set only when the field is present; otherwise the model
                            // keeps its default.
                            if (artwork != null)
                                model.setArtwork(artwork);

                                model.setArtworkType(artworkType);
                                model.setCaption(caption);
                                model.setCommentCount(commentCount);
                                model.setLikeCount(likeCount);
                                model.setShareCount(shareCount);
                                model.setPostDate(postDate);
                                model.setImageUri(Uri.parse(uri));
                                // Boolean.TRUE.equals treats a missing or null paused field as
                                // false, that is, not paused.
                                model.setPaused(Boolean.TRUE.equals(document.getBoolean("paused")));

                                // The followingMap that getFollowing passed to Controller also
                                // contains the current user's uid, with an empty value.
                                if (Controller.isFollowing(uid)) {
                                    list.add(model);
                                    postsMap.put(postId,model);
                                }
                        }
                        // postsMap holds only the kept posts, keyed by post id.
                        Controller.setPostsMap(postsMap);
                        updateUserInterface();
                    }else {
                        // The toast appends the exception's message to the text.
                        Toast.makeText(this, "No connection" + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //update UI and hide loading container
    private void updateUserInterface(){
        // A new adapter is built on every load and shares list, userMap and likeMap with this
        // activity. The like and delete handlers change those objects and then notify this
        // adapter.
        if (list.size() != 0) {
            homeAdapter = new HomeAdapter(list, userMap, this, likeMap, currentUser.getUid());

            recyclerView = findViewById(R.id.homeRecyclerView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(homeAdapter);
        }
        else
            linearFollowUsers.setVisibility(View.VISIBLE);

        // The loading view is hidden whether or not any posts were found.
        loadingContainer.setVisibility(View.GONE);
    }



    //start processing method
    private void startProcessing(){
        processing = true;
    }

    //stop processing method
    private void stopProcesssing(){
        // Each branch of the like and unlike chains, success or failure, ends in this call, so the
        // flag does not stay set after a finished chain. The follow and unfollow chains also call
        // it at their last step.
        processing = false;
    }

    //method to follow user. converts the current user to a follower.
    public void followUser(String otherUid){

        // The inner if has the else, so the toast appears only when the user is signed in and the
        // target is themselves or already followed. compareTo returning non-zero means the uids
        // differ.
        if (currentUser != null)
            if (otherUid.compareTo(currentUser.getUid()) !=0 && !Controller.isFollowing(otherUid)) {

                // Controller is marked as following before any write is made. The chain that
                // follows writes a following_map document, a follower_map document, the two counts
                // and a notification, each started only by the previous step's success.
                Controller.addFollowing(otherUid);

                Map<String, Object> map = new HashMap<>();
                map.put("user_id", otherUid);

                db.collection("users")
                        .document(currentUser.getUid())
                        .collection("following_map")
                        .document()
                        .set(map)
                        .addOnSuccessListener(v -> addCurretUserAsFollower(otherUid));

            }
            else
                Toast.makeText(this, "unable to follow user", Toast.LENGTH_SHORT).show();
    }

    //method to record current user as a follower of the user they are following. [updates follower map]
    private void addCurretUserAsFollower(String otherUid){

        // Records the current user in the other user's follower_map. Only on success does it move
        // on to incrementFollowing; a failure is logged and the chain stops.
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", currentUser.getUid());
        db.collection("users")
                .document(otherUid)
                .collection("follower_map")
                .document()
                .set(map)
                .addOnSuccessListener(v -> incrementFollowing(otherUid))
                .addOnFailureListener(e -> Log.d("TAG", "addCurretUserAsFollower: "+e.getMessage()));
    }

    //increments how many users current user follows [update following count]
    private void incrementFollowing(String otherUid){

        // FieldValue.increment adds to the stored number on the server without reading it first.
        // On success the other user's followers count is updated next.
        db.collection("users")
                .document(currentUser.getUid())
                .update("following", FieldValue.increment(1))
                .addOnSuccessListener(v -> incrementFollowers(otherUid))
                .addOnFailureListener(e -> Log.d("TAG", "incrementFollowing: "+e.getMessage()));
    }

    //increments how many users follow [update followers count]
    private void incrementFollowers(String otherUid){

        // Adds one to the other user's followers field. On success the follow notification is
        // sent.
        db.collection("users")
                .document(otherUid)
                .update("followers", FieldValue.increment(1))
                .addOnSuccessListener(v -> sendFollowNotification(otherUid))
                .addOnFailureListener(e -> Log.d("TAG", "incrementFollowers: "+e.getMessage()));

    }

    //send notification to other user [updates notifications collection]
    private void sendFollowNotification(String otherUid){

        // The notification has the same fields that getUserNotifications reads. viewed is false,
        // so it counts toward the other user's badge. post_id holds a fixed string because a
        // follow has no post. The date comes from the device clock.
        Map<String, Object> map = new HashMap<>();
        map.put("post_id", "placeholder");
        map.put("user_id", currentUser.getUid());
        map.put("type", "follow");
        map.put("description", "not available");
        map.put("date", Calendar.getInstance().getTime());
        map.put("viewed", false);

        db.collection("users")
                .document(otherUid)
                .collection("notifications")
                .document()
                .set(map)
                .addOnSuccessListener(v -> stopProcesssing());
    }

    //method to unfollow user. code mirrors following
    public void unfollowUser(final String otherUid) {

        // There is no else here, so nothing happens when the target is the current user or is not
        // followed.
        if (currentUser != null)
        if (!otherUid.equals(currentUser.getUid()) && Controller.isFollowing(otherUid)) {
            // Controller is updated before the lookup. Each matching following_map document then
            // starts its own chain: deleteFollowing, removeCurrentUserAsFollower, deleteFollower,
            // decrementFollowing and decrementFollowers.
            Controller.removeFollowing(otherUid);

            db.collection("users")
                    .document(currentUser.getUid())
                    .collection("following_map")
                    .whereEqualTo("user_id", otherUid)
                    .get()
                    .addOnCompleteListener(task -> {

                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {

                                String followingDocId = documentSnapshot.getId();
                                deleteFollowing(followingDocId, otherUid); //remove following

                            }
                        } else {
                            Toast.makeText(getBaseContext(), "unable to unfollow user at this moment", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Deletes one following_map document. Only on success does it go on to remove the current user
     * from the other user's follower_map; a failure is logged and the chain stops.
     */
    private void deleteFollowing(String followingDocId, String otherUid){

        db.collection("users")
                .document(currentUser.getUid())
                .collection("following_map")
                .document(followingDocId)
                .delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful())
                        removeCurrentUserAsFollower(otherUid);

                    else {
                        Log.d("TAG", "onComplete: unable to remove following");
                    }
                });
    }

    private void removeCurrentUserAsFollower(String otherUid){

        // Finds the current user's entries in the other user's follower_map by the user_id field
        // and deletes each one. A failed query fires both the toast below and the failure
        // listener's log.
        db.collection("users")
                .document(otherUid)
                .collection("follower_map")
                .whereEqualTo("user_id", currentUser.getUid())
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()){
                        for (QueryDocumentSnapshot documentSnapshot : task.getResult()){

                            String followerDocId = documentSnapshot.getId();
                            deleteFollower(followerDocId, otherUid);

                        }
                    }
                    else {
                        Toast.makeText(getBaseContext(), "failed to remove user as follower", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> Log.d("TAG", "onFailure: unable to remove user from firebase"));
    }

    /**
     * Deletes one follower_map document and, on success, lowers the current user's following
     * count.
     */
    private void deleteFollower(String followerDocId, String otherUid){

        db.collection("users")
                .document(otherUid)
                .collection("follower_map")
                .document(followerDocId)
                .delete()
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful())
                        decrementFollowing(otherUid);
                    else {
                        Log.d("TAG", "onComplete: unable to delete follower");
                    }
                });
    }

    /**
     * increment(-1) subtracts one from following on the server. On success the other user's
     * followers count is lowered next.
     */
    private void decrementFollowing(String otherUid){

        db.collection("users")
                .document(currentUser.getUid())
                .update("following", FieldValue.increment(-1))
                .addOnSuccessListener(v -> decrementFollowers(otherUid))
                .addOnFailureListener(e -> Toast.makeText(getBaseContext(), "failed to increment following", Toast.LENGTH_SHORT).show());
    }

    /**
     * Last unfollow step: lowers the other user's followers count, then clears the flag and
     * confirms with a toast.
     */
    private void decrementFollowers(String otherUid){

        db.collection("users")
                .document(otherUid)
                .update("followers", FieldValue.increment(-1))
                .addOnSuccessListener(v -> {
                    stopProcesssing();
                    Toast.makeText(getBaseContext(), "user unfollowed", Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Log.d("TAG", "decrementFollowers: failed to unfollow user"));
    }


    //method to increment post like
    public void recordLike(PostModel model, int position){

        // A tap while another like or unlike chain is running is dropped without any message.
        if (currentUser != null && !processing){

            // Blocks a second tap until this like is recorded, so it is written once.
            startProcessing();

            Map<String, Object> map = new HashMap<>();
            map.put("post_id", model.getPostId());

            db.collection("users")
                    .document(currentUser.getUid())
                    .collection("likes")
                    .document()
                    .set(map)
                    .addOnSuccessListener(v -> {
                        // The row's count changes only after the like document is saved. position
                        // must still point at the same post in list.
                        updateRecyclerViewAdd(position);
                        // removeLike finds like documents with a post_id query and never reads
                        // this value, so the "TEMP" marker does not affect unliking.
                        likeMap.put(model.getPostId(), "TEMP");
                        Controller.setLikeMap(likeMap);
                        // The post's like_count is raised only after the local state is updated. A
                        // like notification follows, unless the post is paused.
                        incrementPostLike(model);
                    })
                    .addOnFailureListener(e -> stopProcesssing());
        }
    }

    /**
     * Adds one to the post's like_count on the server. A failure is logged and clears the flag,
     * and no notification is sent.
     */
    private void incrementPostLike(PostModel model){
        db.collection("posts")
                .document(model.getPostId())
                .update("like_count", FieldValue.increment(1))
                .addOnSuccessListener(v -> sendLikeNotification(model))
                .addOnFailureListener(e -> {
                    Log.d("TAG", "incrementPostLike: failed to increment like");
                    stopProcesssing();
                });
    }

    private void sendLikeNotification(PostModel model){

        // No notification is written when the post's owner has paused notifications; the flag is
        // still cleared.
        if (currentUser != null & !model.isPaused()){
            Map<String, Object> map = new HashMap<>();
            map.put("post_id", model.getPostId());
            map.put("user_id", currentUser.getUid());
            map.put("type", "like");
            map.put("description", "placeholder");
            map.put("date", Calendar.getInstance().getTime());
            map.put("viewed", false);

            // The notification goes to the post author's notifications collection.
            // addOnCompleteListener clears the flag whether the write succeeds or fails.
            db.collection("users")
                    .document(model.getUserId())
                    .collection("notifications")
                    .document()
                    .set(map)
                    .addOnCompleteListener(task -> stopProcesssing());
        }
        else {
            Log.d("TAG", "sendLikeNotification: current user equals null or notifications paused");
            stopProcesssing();
        }
    }

    private void updateRecyclerViewAdd(int position) {

        // Changes the PostModel held in list, which the adapter also holds, and then rebinds only
        // that row.
        PostModel p = list.get(position);
        p.incrementLikes();
        homeAdapter.notifyItemChanged(position);
    }

    //method to remove like
    public void removeLike(String postId, int position) {

        if (currentUser != null && !processing){

            // This blocks further like and unlike taps. The flag is cleared by stopProcesssing
            // when the chain ends or a step fails.
            startProcessing();

            // The lookup is by post_id rather than by likeMap's value, so it also finds likes
            // recorded with the "TEMP" marker.
            db.collection("users")
                    .document(currentUser.getUid())
                    .collection("likes")
                    .whereEqualTo("post_id", postId)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()){
                            // Every like document matching the post is deleted on its own. With
                            // two matching documents, both the local count and like_count drop by
                            // 2. With none, the chain ends here.
                            for (QueryDocumentSnapshot doc : task.getResult()){

                                String id = doc.getId();
                                deleteLike(id, postId, position);
                            }
                            if (task.getResult().isEmpty())
                                stopProcesssing();
                        }
                        else {
                            Log.d("status: ", "error deleting " + postId);
                            stopProcesssing();
                        }
                    });
        }
    }

    /**
     * For each deleted like document, in order: lower the row's count, drop the post from likeMap,
     * publish the map, and lower like_count on the server.
     */
    private void deleteLike(String documentId,String postId, int position){

        db.collection("users")
                .document(currentUser.getUid())
                .collection("likes")
                .document(documentId)
                .delete()
                .addOnSuccessListener(v -> {
                    updateRecyclerViewDelete(position);
                    likeMap.remove(postId);
                    Controller.setLikeMap(likeMap);
                    decrementPostLike(postId);
                })
                .addOnFailureListener(e -> {
                    Log.d("TAG", "error deleting like" + postId);
                    stopProcesssing();
                });
    }

    /**
     * Subtracts one from the post's like_count. Either outcome ends the chain by clearing the
     * flag.
     */
    private void decrementPostLike(String postId){
        db.collection("posts")
                .document(postId)
                .update("like_count", FieldValue.increment(-1))
                .addOnSuccessListener(v -> stopProcesssing())
                .addOnFailureListener(e -> {
                    Log.d("status: ", postId + " not liked. "+e.getMessage());
                    stopProcesssing();
                });
    }

    private void updateRecyclerViewDelete(int position){

        // Mirrors updateRecyclerViewAdd: lowers the shared model's count and rebinds that row.
        PostModel p = list.get(position);
        p.decrementLikes();
        homeAdapter.notifyItemChanged(position);
    }

    public void editPost(MenuItem item){

        // No extras are attached to the intent.
        startActivity(new Intent(getBaseContext(), EditPostActivity.class));
    }

    public void deletePost(MenuItem item){

        // Shows the confirmation dialog only; the deletion itself is done by the no-argument
        // deletePost.
        new DeletePostDialog().show(getFragmentManager(), "tag");
    }

    /**
     * Must be called before deletePost() so that the right row is removed from list.
     */
    public void setDeletePosition(int position){
        this.deletePosition = position;
    }

    public void deletePost(){

        // Deletes Controller's current post; on success its row, at deletePosition, leaves the feed.
        PostModel model = Controller.getCurrentPostModel();
        // The loading view is reused with a status text while the delete runs, and is hidden again
        // in both outcomes.
        txtStatus.setText("deleting post...");
        loadingContainer.setVisibility(View.VISIBLE);

        // Only the post document is deleted here.
        db.collection("posts")
                .document(model.getPostId())
                .delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // The entry is removed by index, and then every row is rebound because the
                        // positions after it shift.
                        list.remove(deletePosition);
                        homeAdapter.notifyDataSetChanged();
                        loadingContainer.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), "post deleted", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getBaseContext(), "delete failed", Toast.LENGTH_SHORT).show();
                        loadingContainer.setVisibility(View.GONE);
                    }
                });
    }

    public void pauseNotifications(MenuItem item){
        // Shows the confirmation dialog; the toggle itself is done by the no-argument
        // pauseNotifications.
        new PauseNotificationsDialog().show(getFragmentManager(), "tag");
    }

    /**
     * Switches the paused field of Controller's current post on the server. The model and
     * Controller are updated only after the write succeeds. sendLikeNotification reads this flag
     * and skips like notifications while it is true.
     */
    public void pauseNotifications(){

        PostModel model = Controller.getCurrentPostModel();

        if (currentUser != null){

            if (!model.isPaused()) {

                Map <String, Object> map = new HashMap<>();
                map.put("paused", true);

                db.collection("posts")
                        .document(model.getPostId())
                        .update(map)
                        .addOnSuccessListener(v -> {
                            model.setPaused(true);
                            Controller.setCurrentPostModel(model);
                            Toast.makeText(getBaseContext(), "notifications paused", Toast.LENGTH_SHORT).show();
                        })
                        .addOnFailureListener(e -> Toast.makeText(getBaseContext(), "failed to resume notifications", Toast.LENGTH_SHORT).show());
            }
            else{
                //resume
                Map <String, Object> map = new HashMap<>();
                map.put("paused", false);
                db.collection("posts")
                        .document(model.getPostId())
                        .update(map)
                        .addOnSuccessListener(v -> {
                            model.setPaused(false);
                            Controller.setCurrentPostModel(model);
                            Toast.makeText(getBaseContext(), "notifications resumed", Toast.LENGTH_SHORT).show();

                        })
                        .addOnFailureListener(e -> Toast.makeText(getBaseContext(), "failed to resume notifications", Toast.LENGTH_SHORT).show());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Fills the toolbar from the overflow_main menu, sets up the search view and wires the
        // notifications badge.
        getMenuInflater().inflate(R.menu.overflow_main, menu);

        //setting up the search button
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.itemSearch).getActionView();
        // Search queries entered here are sent to SearchableActivity, using its searchable
        // configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        searchView.setIconifiedByDefault(true);

        // The search view's inner parts have framework ids that are not public constants, so they
        // are looked up by name at runtime to change the button icon and background.
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        int searchButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);

        EditText editText = searchView.findViewById(searchTextId);

        ImageView searchButton = searchView.findViewById(searchButtonId);
        ImageView closeButton = searchView.findViewById(closeButtonId);
        View searchPlate = searchView.findViewById(searchPlateId);

        searchButton.setImageResource(R.drawable.ic_search_white_24dp);
        searchPlate.setBackground(getResources().getDrawable(R.drawable.search_purple_background));

        //notifications badge
        menuItem = menu.findItem(R.id.itemNotifications);
        View rootView = menuItem.getActionView();
        txtNotificationsCount = rootView.findViewById(R.id.txtBadge);
        // The count may still be zero at this point, which keeps the badge hidden until
        // getUserNotifications finishes.
        setupBadge();

        rootView.setOnClickListener(v -> onOptionsItemSelected(menuItem));



        // Returning true displays the menu.
        return true;
    }

    private void setupBadge(){

        // runOnUiThread runs the block at once when called on the UI thread. txtNotificationsCount
        // must already be set, and each caller sets it just before this call.
        runOnUiThread(() -> {
            // For example, a count of 0 hides the badge, and a count of 3 shows "3". The
            // visibility checks avoid setting a state the view already has.
            if (notificationsCount == 0){
                if (txtNotificationsCount.getVisibility() != View.GONE)
                    txtNotificationsCount.setVisibility(View.GONE);
            }
            else {
                txtNotificationsCount.setText(String.valueOf(notificationsCount));
                if (txtNotificationsCount.getVisibility() != View.VISIBLE) {
                    txtNotificationsCount.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case R.id.itemNotifications:
                // The count is reset before NotificationsActivity opens, but the badge is not
                // redrawn here. The next onResume reloads the count from Firestore.
                notificationsCount = 0;
                startActivity(new Intent(getBaseContext(), NotificationsActivity.class));
                break;

            case android.R.id.home:
                // The home button opens the drawer from the start edge, or closes it when it is
                // already open.
                if (!drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.openDrawer(Gravity.START);
                else
                    drawerLayout.closeDrawer(Gravity.START);
                break;

        }
        // Every item is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    public void signoutOnClick(MenuItem item){

        // Shows the sign-out confirmation; signout does the actual work.
        new SignoutDialog().show(getFragmentManager(), "TAG");
    }

    public void signout(){
        // Signs out and closes the screen without starting any other screen.
        FirebaseAuth.getInstance().signOut();

        finish();
    }

    public void loginExistingAccount(MenuItem item){

        // Shows a confirmation dialog; the no-argument loginExistingAccount then signs out and
        // opens the login screen.
        new SignoutExistingDialog().show(getFragmentManager(), "TAG");
    }

    public void loginExistingAccount(){

        // The session is ended before LoginActivity starts, so that screen begins with no user
        // signed in.
        FirebaseAuth.getInstance().signOut();

        finish();

        startActivity(new Intent(getBaseContext(), LoginActivity.class));
    }

    public void addNewAAccount(MenuItem item){
        // Shows a confirmation dialog; addNewAccount then signs out and opens sign-up.
        new SignoutAddNewDialog().show(getFragmentManager(), "TAG");
    }

    public void addNewAccount(){

        // Signs out, closes this screen and opens SignUpActivity so a new account can be created.
        FirebaseAuth.getInstance().signOut();

        finish();

        startActivity(new Intent(getBaseContext(), SignUpActivity.class));
    }

    public void settingsOnClick(MenuItem item){

        startActivity(new Intent(getBaseContext(), SettingsActivity.class));
    }

    public void openProfile(MenuItem item){

        startActivity(new Intent(getBaseContext(), ProfileActivity.class));
    }

    public void openNotifications(MenuItem item){

        // Unlike the toolbar item, this path does not reset notificationsCount.
        startActivity(new Intent(getBaseContext(), NotificationsActivity.class));
    }

    public void onHomeFollowClick(MenuItem item){
        // Opens FollowActivity from a drawer item; onFollowClick does the same from a view click.
        startActivity(new Intent(getBaseContext(), FollowActivity.class));
    }


    /**
     * Takes a View, so it fits a view's click handler. It opens the same FollowActivity as
     * onHomeFollowClick.
     */
    public void onFollowClick(View view){
        startActivity(new Intent(getBaseContext(), FollowActivity.class));
    }


}
