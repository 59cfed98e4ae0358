/*
 * Shows one post from the Firestore "posts" collection with its image, caption, date, author
 * location, like and comment counts, and its comments in date order. onCreate reads the post id
 * and an overflow flag from the intent extras, binds the views and calls getCurrentPost, whose
 * callback fills currentPostModel and currentUserModel, draws them with updateUI and then loads
 * comments with getComments. A like tap starts a chain of writes: a record under the user's likes,
 * then the post's like_count, then a notification to the post's owner. Controller holds the liked
 * state and cached models that other screens share. Posting a comment runs a similar chain that
 * ends by refreshing the comment list. Overflow items open DeletePostDialog or
 * PauseNotificationsDialog, while the no-argument deletePost and pauseNotifications do the
 * Firestore writes.
 */
package com.zaltatra.mishomote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.adapters.CommentAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.dialogs.DeletePostDialog;
import com.zaltatra.mishomote.dialogs.PauseNotificationsDialog;
import com.zaltatra.mishomote.models.CommentModel;
import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.models.UserModel;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ViewPostActivity extends AppCompatActivity {

    /**
     * txtComment1 shows the post's comment count rather than any comment text, and txtNoComment is
     * shown only when the comment query returns nothing.
     */
    private TextView txtStatus, txtCaption, txtDate, txtLocation, txtComment1, txtLike, txtNoComment;
    /**
     * Overlay that covers the screen while the post loads or is being deleted; updateUI hides it
     * with GONE once data arrives.
     */
    private LinearLayout loadingContainer;
    private ImageView imgMain, imgLike;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    private FirebaseFirestore db;
    private Button btnPost;
    private EditText editComment;

    /**
     * The comment most recently posted from this screen; saveUserComment reads its description
     * after the input box has been cleared.
     */
    CommentModel commentModel;
    /**
     * Backing list for the adapter; getComments refills it in query order and postComment appends
     * to it, and the adapter is built over this same list so notifyDataSetChanged sees appended
     * items.
     */
    ArrayList<CommentModel> list;
    CommentAdapter commentAdapter;
    RecyclerView commentRecyclerView;
    /**
     * Null until getCurrentPost succeeds; deletePost, pauseNotifications and postComment all read
     * it, so they depend on the load having finished.
     */
    PostModel currentPostModel;
    /**
     * Comes from the "post_id" extra; when the intent has no extras it stays null and no load is
     * started.
     */
    String postId;
    UserModel currentUserModel;
    ActionBar actionBar;
    /**
     * Stays true only when the intent has no extras at all; if extras exist without
     * "show_overflow", Bundle.getBoolean returns false and the menu is suppressed.
     */
    boolean showOverflow = true;
    /** Set from a like or unlike tap until Controller records its result; taps meanwhile are ignored. */
    private boolean processing = false;

    // toggles the like on the post and updates the shown count
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (processing) return;
            // Set before any UI change or write, so a second tap arriving during the same write is
            // dropped at the check above.
            processing = true;
            PostModel postModel = Controller.getPostModel(postId);
            // A post that is not in the feed (opened from a profile grid) is not cached there.
            if (postModel == null) postModel = currentPostModel;
            // The label shows that model's count, which is kept in step with each tap.
            // Controller only flips the liked state inside the success callbacks of recordLike and
            // deleteLike, so taps are ignored until then (or until the write fails).
            if (!Controller.isLiked(postId)) {
                imgLike.setImageResource(R.drawable.like_highlighted);
                // A new MediaPlayer is created for every like tap and released when it has played.
                MediaPlayer mediaPlayer = MediaPlayer.create(imgLike.getContext(), R.raw.like_sound);
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
                // recordLike writes asynchronously, so the local count below changes first: with 4
                // likes the label shows 5 at once, while the server like_count only moves after
                // the likes record is saved.
                recordLike(postModel);
                postModel.incrementLikes();
            } else {
                imgLike.setImageResource(R.drawable.like_normal);
                // removeLike finds the like records by post id rather than by a stored document
                // id, because each like was saved under a generated id.
                removeLike(postId);
                postModel.decrementLikes();
            }
            txtLike.setText(postModel.getLikeCount().toString());
        }
    };




    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start; auth is created in onCreate, which runs before onStart, so it
        // is set here.
        currentUser = auth.getCurrentUser();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the result on every pause, so a caller that started this screen for a result
        // receives RESULT_OK however the user leaves.
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_post);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            postId = bundle.getString("post_id");
            try{
                // Any failure here is only logged, leaving showOverflow as it was.
                showOverflow = bundle.getBoolean("show_overflow");
            }
            catch(Exception e){
                Log.d("TAG", "onCreate: " + e.getMessage());
            }


        }
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        // Without a post id nothing is fetched and the loading overlay stays up.
        if (postId != null) {
            getCurrentPost(postId);
        }

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Gives the action bar an opaque black background; updateUI later sets its title and
            // subtitle.
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#ff000000"));
            actionBar.setBackgroundDrawable(colorDrawable);
        }
        txtStatus = findViewById(R.id.txtStatus);
        // Starts as the loading message; deletePost replaces it with the deleting message when it
        // shows the overlay again.
        txtStatus.setText(getResources().getString(R.string.loading_post_info));

        txtCaption = findViewById(R.id.txtCaption);
        txtDate = findViewById(R.id.txtDate);
        txtLocation = findViewById(R.id.txtLocation);
        txtComment1 = findViewById(R.id.txtComment1);
        txtLike = findViewById(R.id.txtLike);
        imgMain = findViewById(R.id.imageView);
        txtNoComment = findViewById(R.id.txtNoComments);
        editComment = findViewById(R.id.editComment);

        ProgressBar progressBar = findViewById(R.id.loading);

        loadingContainer = findViewById(R.id.loadingContainer);
        btnPost = findViewById(R.id.btnPost);
        // The overlay is shown with a white background and a visible spinner until updateUI hides
        // it.
        loadingContainer.setEnabled(false);
        loadingContainer.setVisibility(View.VISIBLE);
        loadingContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
        progressBar.setVisibility(View.VISIBLE);
        // setClipToOutline exists only from API 21, hence the version check; updateUI repeats the
        // same call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgMain.setClipToOutline(true);
        }

        imgLike = findViewById(R.id.imgLike);
        // The listener is attached before the post loads; it looks up the post in Controller first
        // and falls back to currentPostModel.
        imgLike.setOnClickListener(clickListener);
        list = new ArrayList<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from Controller's cached copy of the post, not currentPostModel, so a
        // post that is not cached there gets no menu.
        PostModel postModel = Controller.getPostModel(postId);
        try {
            if (showOverflow){

                // Only the post's author gets the menu, because the post's user id must equal the
                // signed-in uid; compareTo returns 0 only for equal strings.
                if(postModel.getUserId().compareTo(currentUser.getUid()) == 0){
                    getMenuInflater().inflate(R.menu.overflow_view_post, menu);
                }
            }
            else{
                // Thrown deliberately so a false flag takes the same empty-menu path as a missing
                // post or signed-out user; returning true still completes menu creation with no
                // items.
                throw new NullPointerException();
            }

        } catch (NullPointerException e) {
            // no menu option will appear
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each known item runs its handler and then falls through to the superclass, whose return
        // value is passed back.
        switch (item.getItemId()){
            case R.id.itemDeletePost:
                deletePost(item);
                break;
            case R.id.itemPauseNotifications:
                pauseNotifications(item);
                break;
            case R.id.itemEditPost:
                editPost(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void editPost(MenuItem item){
        // The intent carries no extras, so no post id or data from this screen is passed to
        // EditPostActivity.
        Intent intent = new Intent(getBaseContext(), EditPostActivity.class);
        startActivity(intent);
    }

    public void deletePost(MenuItem item){
        // The MenuItem overload only opens the confirmation dialog; the no-argument deletePost
        // performs the deletion.
        DeletePostDialog dialog = new DeletePostDialog();
        dialog.show(getFragmentManager(), "tag");
    }

    public void deletePost(){
        // Reuses the loading overlay with the deleting message and disables commenting so nothing
        // is posted while the delete runs.
        txtStatus.setText(getResources().getString(R.string.deleting_post_info));
        loadingContainer.setVisibility(View.VISIBLE);
        editComment.setEnabled(false);
        btnPost.setEnabled(false);

        DocumentReference reference = db.collection("posts").document(
                currentPostModel.getPostId()
        );
        // Only the post document itself is deleted here; the screen closes on success, and on
        // failure the overlay is hidden and commenting enabled again.
        reference.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    finish();
                    // The toast uses the base context, so it is still shown after finish has been
                    // called.
                    Toast.makeText(getBaseContext(), "post deleted", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(getBaseContext(), "delete failed", Toast.LENGTH_SHORT).show();
                    loadingContainer.setVisibility(View.INVISIBLE);
                    editComment.setEnabled(true);
                    btnPost.setEnabled(true);

                }
            }
        });
    }

    public void pauseNotifications(MenuItem item){
        // Like deletePost(MenuItem), this only opens the dialog; the no-argument
        // pauseNotifications does the write.
        PauseNotificationsDialog pnd = new PauseNotificationsDialog();
        pnd.show(getFragmentManager(), "tag");
    }

    public void pauseNotifications(){
        // Toggles the "paused" field: a post that is not paused is set to true, and a paused one
        // to false; with no signed-in user nothing happens.
        if(currentUser != null){
            if(!currentPostModel.isPaused()){
                Map<String, Object> map = new HashMap<>();
                map.put("paused", true);
                DocumentReference reference = db.collection("posts").document(currentPostModel.getPostId());
                reference.update(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // The local model and Controller's copy change only after the server
                        // accepts the update, so a failed write leaves both unchanged.
                        currentPostModel.setPaused(true);
                        // Hands the updated model to Controller so other screens see the new
                        // paused state.
                        Controller.setCurrentPostModel(currentPostModel);
                        Toast.makeText(getBaseContext(), "notifications paused", Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getBaseContext(), "cannot pause notifications. please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else{
                Map<String, Object> map = new HashMap<>();
                map.put("paused", false);
                DocumentReference reference = db.collection("posts").document(currentPostModel.getPostId());
                reference.update(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        currentPostModel.setPaused(false);
                        Controller.setCurrentPostModel(currentPostModel);
                        Toast.makeText(getBaseContext(), "notifications resumed", Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getBaseContext(), "cannot resume notifications", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void getCurrentPost(String postId) {
        db.collection("posts").document(postId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // Any exception while reading the snapshot closes the screen, for example a
                // missing "artwork" or count field unboxing null, or a missing image_url reaching
                // Uri.parse.
                try {
                    if (task.isSuccessful()) {

                        DocumentSnapshot documentSnapshot = task.getResult();
                        String _postId = documentSnapshot.getId();
                        String _userId = (String) documentSnapshot.get("user_id");
                        boolean _artwork = (boolean) documentSnapshot.get("artwork");
                        String _artworkType = (String) documentSnapshot.get("artwork_type");
                        String _caption = (String) documentSnapshot.get("caption");
                        // Firestore returns whole numbers as Long, so these casts unbox to long
                        // and succeed only when the field exists.
                        long _commentCount = (long) documentSnapshot.get("comment_count");
                        long _likeCount = (long) documentSnapshot.get("like_count");
                        long _shareCount = (long) documentSnapshot.get("share_count");
                        Timestamp _timestamp = (Timestamp) documentSnapshot.get("post_date");
                        String _imageUri = (String) documentSnapshot.get("image_url");

                        PostModel postModel = new PostModel(_userId);
                        postModel.setPostId(_postId);
                        postModel.setArtwork(_artwork);
                        postModel.setArtworkType(_artworkType);
                        postModel.setCaption(_caption);
                        postModel.setCommentCount(_commentCount);
                        postModel.setLikeCount(_likeCount);
                        postModel.setShareCount(_shareCount);
                        postModel.setPostDate(_timestamp);
                        postModel.setImageUri(Uri.parse(_imageUri));
                        // A post without a "paused" field counts as not paused, since getBoolean
                        // returns null and Boolean.TRUE.equals(null) is false.
                        postModel.setPaused(Boolean.TRUE.equals(documentSnapshot.getBoolean("paused")));
                        // The author comes from Controller's cache rather than a Firestore read;
                        // if it is not there, updateUI's getName call throws and the catch above
                        // closes the screen.
                        UserModel userModel = Controller.getUserModel(postModel.getUserId());

                        currentPostModel = postModel;
                        currentUserModel = userModel;

                        updateUI(postModel, userModel);
                        // Comments are requested only after the post has loaded, so getComments
                        // always runs with a known post id.
                        getComments(_postId);
                    } else {
                        // On a failed read the overlay stays visible, and only a toast explains
                        // why.
                        Toast.makeText(getBaseContext(), "No connection" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    finish();
                }
            }
        });
    }

    private void updateUI(PostModel postModel, UserModel userModel){

        // The title is the author's name, and the subtitle is the artwork type or "PHOTO" when the
        // post has none.
        actionBar.setTitle(userModel.getName());
        if(postModel.getArtworkType() != null){
            actionBar.setSubtitle(postModel.getArtworkType());
        }
        else{
            actionBar.setSubtitle("PHOTO");
        }


        loadingContainer.setVisibility(View.GONE);

        // Only the liked state is set here, so an unliked post keeps the layout's default icon.
        if (Controller.isLiked(postId)) {
            imgLike.setImageResource(R.drawable.like_highlighted);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgMain.setClipToOutline(true);
        }
        Glide.with(imgMain).load(postModel.getImageUri()).into(imgMain);
        txtCaption.setText(postModel.getCaption());
        txtDate.setText(postModel.getPostDateString());
        // The location is the author's city and province from their profile, not a location stored
        // with the post.
        String address = userModel.getCity() + ", " + userModel.getProvince();
        txtLocation.setText(address);
        txtComment1.setText(postModel.getCommentCount().toString());
        txtLike.setText(postModel.getLikeCount().toString());
    }

    public void recordLike(PostModel postModel) {
        // Adds a document with a generated id to the current user's "likes" subcollection holding
        // only the post id; removeLike later finds it by that field.
        if (currentUser != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("post_id", postModel.getPostId());
            DocumentReference reference = db.collection("users").document(currentUser.getUid()).collection("likes").document();
            reference.set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // Controller is marked liked and processing cleared only here or in the
                    // failure handler, so the next tap sees the updated state.
                    Controller.addLike(postModel.getPostId());
                    processing = false;
                    incrementPostLike(postModel);
                }
            }).addOnFailureListener(e -> processing = false);
        }
    }

    private void incrementPostLike(PostModel postModel) {
        DocumentReference reference = db.collection("posts").document(postModel.getPostId());
        // FieldValue.increment is applied on the server, so likes from several users at once are
        // all counted instead of overwriting each other.
        reference.update("like_count", FieldValue.increment(1)).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("TAG", "onSuccess: like recorded");
                sendLikeNotification(postModel);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(getBaseContext(), "update failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendLikeNotification(PostModel postModel) {
        // The like notification is skipped when the post model reports notifications paused; the
        // post's own like_count is updated either way.
        if (currentUser != null & postModel.isPaused() == false) {

            Map<String, Object> map = new HashMap<>();
            map.put("post_id", postModel.getPostId());
            map.put("user_id", currentUser.getUid());
            map.put("type", "like");
            map.put("description", "placeholder");
            // Uses the device clock; Firestore stores the Date as a timestamp.
            map.put("date", Calendar.getInstance().getTime());
            map.put("viewed", false);

            // Goes into the post owner's "notifications" subcollection with a generated id, marked
            // unviewed.
            DocumentReference reference = db.collection("users").document(postModel.getUserId()).collection("notifications").document();
            reference.set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d("status: ", "notification sent successfully");
                }
            });
        }
        else{
            Log.d("status", "sendLikeNotification: notifications paused");
        }
    }

    public void removeLike(String postId) {
        // Deletes every like record for this post: if two records exist, both are deleted and the
        // post's like_count is decremented twice.
        db.collection("users").document(currentUser.getUid()).collection("likes")
                .whereEqualTo("post_id", postId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                deleteLike(documentSnapshot.getId(), postId);
                            }
                            // With no matching record no deleteLike call runs to clear the flag,
                            // so it is cleared here instead.
                            if (task.getResult().isEmpty()) processing = false;
                        } else {
                            Log.d("status: ", "error deleting " + postId);
                            processing = false;
                        }
                    }
                });
    }

    private void deleteLike(String documentId, String postId) {
        db.collection("users").document(currentUser.getUid()).collection("likes").document(documentId)
                .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // Controller is marked unliked before the like_count decrement, so the
                        // liked state changes even if that later update fails.
                        Controller.removeLike(postId);
                        processing = false;
                        decrementPostLike(postId);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("status: ", "error deleting " + postId);
                        processing = false;
                    }
                });
    }

    private void decrementPostLike(String postId) {
        // Applies a server-side increment of -1, mirroring incrementPostLike.
        db.collection("posts").document(postId).update("like_count", FieldValue.increment(-1))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.d("status: ", postId + " liked");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("status: ", postId + " not liked. " + e.getMessage());
                    }
                });
    }

    private void getComments(String postId) {
        // The list is cleared before the query, so calling this again does not duplicate comments.
        list.clear();
        // orderBy sorts ascending by "date", and Firestore leaves out comment documents that have
        // no "date" field.
        db.collection("posts").document(postId).collection("comments")
                .orderBy("date")
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {

                            for (QueryDocumentSnapshot dsnap : task.getResult()) {
                                String _postId = (String) dsnap.get("post_id");
                                String _userId = (String) dsnap.get("user_id");
                                String _description = (String) dsnap.get("description");
                                Timestamp _timestamp = (Timestamp) dsnap.get("date");

                                CommentModel commentModel = new CommentModel();
                                commentModel.setPostId(_postId);
                                commentModel.setUserId(_userId);
                                commentModel.setDescription(_description);
                                commentModel.setDate(_timestamp);
                                list.add(commentModel);
                            }
                            // With no comments the adapter is never created; updateCommentUI later
                            // calls showComments for the first new comment.
                            if (list.size() == 0) {
                                txtNoComment.setVisibility(View.VISIBLE);
                            } else {
                                showComments();
                            }
                        } else {
                            Toast.makeText(getBaseContext(), "failed to load comments" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Takes a View so it can be used as a click handler; nothing happens without a signed-in user.
     */
    public void postComment(View view) {
        if (currentUser != null) {

            // Any text of at least one character is accepted, including a single space.
            if (editComment.getText().toString().length() >= 1) {
                Map<String, Object> map = new HashMap<>();
                map.put("post_id", currentPostModel.getPostId());
                map.put("user_id", currentUser.getUid());
                map.put("description", editComment.getText().toString());
                map.put("date", Calendar.getInstance().getTime());

                // The comment is saved with a generated id in the post's "comments" subcollection;
                // the steps that follow run only if this write succeeds.
                DocumentReference reference = db.collection("posts").document(currentPostModel.getPostId()).collection("comments").document();
                reference.set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // The local copy gets no date, unlike the comments loaded by getComments.
                        commentModel = new CommentModel();
                        commentModel.setPostId(currentPostModel.getPostId());
                        commentModel.setUserId(currentUser.getUid());
                        // The text is read before the box is cleared two lines below; reversing
                        // that order would store an empty description.
                        commentModel.setDescription(editComment.getText().toString());
                        list.add(commentModel);
                        editComment.setText("");
                        closeKeyboard();
                        // These run in sequence. The comment is saved, then comment_count is
                        // incremented, then the user's own copy is saved, then the notification is
                        // sent (unless the post's notifications are paused), and only then is the
                        // adapter refreshed. Each step starts only if the one before succeeded.
                        updateCommentCount();
                        incrementComments(currentPostModel.getPostId());
                    }
                });
            } else {
                Toast.makeText(this, "comment must be atleast one character long", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void incrementComments(String postId) {
        // If the comment_count update fails, the user sees a failure toast even though the comment
        // document already exists, and the chain stops.
        db.collection("posts").document(postId).update("comment_count", FieldValue.increment(1))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        saveUserComment();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getBaseContext(), "failed to post comment", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void saveUserComment() {
        if (currentUser != null) {
            // This copy lives under the commenting user's own "comments" subcollection, separate
            // from the post's subcollection.
            Map<String, Object> map = new HashMap<>();
            map.put("post_id", currentPostModel.getPostId());
            map.put("user_id", currentUser.getUid());
            // The box is already cleared here, so the text comes from the posted comment.
            map.put("description", this.commentModel.getDescription());
            map.put("date", Calendar.getInstance().getTime());

            // This local variable shadows the field and is handed to the notification step, which
            // uses its description.
            CommentModel commentModel = new CommentModel();
            commentModel.setPostId(currentPostModel.getPostId());
            commentModel.setUserId(currentUser.getUid());
            commentModel.setDescription(this.commentModel.getDescription());

            DocumentReference reference = db.collection("users").document(currentUser.getUid()).collection("comments").document();
            reference.set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    sendCommentNotification(commentModel);
                }
            });
        }
    }

    private void sendCommentNotification(CommentModel commentModel) {

        // The paused check reads currentPostModel, which pauseNotifications keeps up to date after
        // each successful toggle.
        if (currentUser != null & currentPostModel.isPaused() == false) {
            Map<String, Object> map = new HashMap<>();
            map.put("post_id", currentPostModel.getPostId());
            map.put("user_id", currentUser.getUid());
            map.put("type", "comment");
            map.put("description", commentModel.getDescription());
            map.put("date", Calendar.getInstance().getTime());
            map.put("viewed", false);

            // Written to the post owner's notifications, with the commented text as its
            // description.
            DocumentReference reference = db.collection("users").document(currentPostModel.getUserId()).collection("notifications").document();
            reference.set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // The list refreshes only after the notification is written, whereas the
                    // paused branch below refreshes at once and shows a toast.
                    updateCommentUI(commentModel);
                }
            });
        }
        else{
            Toast.makeText(getBaseContext(), "comment posted!", Toast.LENGTH_SHORT).show();
            updateCommentUI(commentModel);
        }
    }

    private void updateCommentUI(CommentModel commentModel) {
        // The adapter is still null only when the post had no comments at load time.
        if (commentAdapter == null) {
            // first comment on the post: the list was not set up yet
            showComments();
        } else {
            commentAdapter.notifyDataSetChanged();
        }
    }

    /** Sets up the comment list once the post has at least one comment. */
    private void showComments() {
        // Hides the "no comments" text; the adapter wraps the shared list, which already holds any
        // newly posted comment.
        txtNoComment.setVisibility(View.INVISIBLE);
        commentAdapter = new CommentAdapter(list);
        commentRecyclerView = findViewById(R.id.commentRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        commentRecyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // changes to the items do not trigger a full layout pass.
        commentRecyclerView.setHasFixedSize(true);
        commentRecyclerView.setAdapter(commentAdapter);
    }

    private void closeKeyboard() {
        // Hides the soft keyboard using the comment box's window token, which is where the
        // keyboard was opened.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }

    /**
     * Adds one to the post's comment count and shows it.
     */
    private void updateCommentCount() {
        // Changes only the local count shown on screen; the server count is changed separately by
        // incrementComments. For example, 3 becomes 4 as soon as the comment document is saved.
        currentPostModel.setCommentCount(currentPostModel.getCommentCount() + 1);
        txtComment1.setText(currentPostModel.getCommentCount().toString());
    }
}
