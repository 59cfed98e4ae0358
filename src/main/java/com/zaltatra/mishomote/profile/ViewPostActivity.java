/*
 * Shows one post taken from Controller, its owner's name and place, and its comments from the
 * post's "comments" subcollection, with overflow actions to edit, delete or toggle pausing of
 * notifications. Posting a comment runs a chain of success callbacks. The comment is written under
 * the post, then the count is bumped locally and on the server, then a copy is stored under the
 * user's own "comments", and then the list is updated and, unless the post is paused, a
 * notification goes to the owner. Removing a comment deletes the user's copies one by one, and
 * each deletion decrements the count and trims the list; in parallel, the user's comments under
 * the post are deleted. The list and commentAdapter fields are shared by these callbacks, and the
 * adapter stays null until a comment is first shown.
 */
package com.zaltatra.mishomote.profile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.adapters.CommentAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.dialogs.DeletePostDialog;
import com.zaltatra.mishomote.dialogs.PauseNotificationsDialog;
import com.zaltatra.mishomote.models.CommentModel;
import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.models.UserModel;
import com.bumptech.glide.Glide;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ViewPostActivity extends AppCompatActivity {
    ActionBar actionBar;
    private TextView txtCaption;
    private TextView txtLike;
    private TextView txtDate;
    private TextView txtLocation;
    private TextView txtComment1;
    private ImageView imgMain;
    private EditText editComment;
    private TextView txtNoComment;
    private LinearLayout container;
    private Button btnPost;
    private ImageView imgLike;
    private FirebaseFirestore db;
    private FirebaseAuth auth;
    private FirebaseUser currentUser;
    /**
     * Comes from Controller rather than from intent extras; pauseNotifications writes the updated
     * model back to Controller.
     */
    PostModel currentPostModel;
    UserModel currentUserModel;
    /**
     * Shared by getComments, updateCommentUI and decrementPostComments; commentAdapter wraps this
     * same list.
     */
    ArrayList<CommentModel> list;
    /**
     * Null until showComments runs, which happens only once the post has at least one comment.
     */
    CommentAdapter commentAdapter;
    RecyclerView commentRecyclerView;

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start; postComment and pauseNotifications do nothing while it is
        // null.
        currentUser = auth.getCurrentUser();
    }

    /**
     * Re-reads the current post when coming back, for example from EditPostActivity, so the
     * subtitle and caption reflect an edit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentPostModel = Controller.getCurrentPostModel();
        currentUserModel = Controller.getUserModel(currentPostModel.getUserId());
        // Only the caption and subtitle are refreshed; the image, date, location and counts keep
        // the values onCreate set.
        txtCaption.setText(currentPostModel.getCaption());
        if(currentPostModel.getArtworkType() != null) {
            actionBar.setSubtitle(currentPostModel.getArtworkType());
        }
        else {
            actionBar.setSubtitle(getResources().getString(R.string.prompt_photo));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_post);

        // Controller must already hold a post here; its user id selects the owner model whose name
        // and place fill the title and location.
        currentPostModel = Controller.getCurrentPostModel();
        currentUserModel = Controller.getUserModel(currentPostModel.getUserId());

        // add toolbar
        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(currentUserModel.getName());
            // The toolbar background is set to opaque black.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff000000")));
        }

        // initialize firebase
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // display subtitle
        if(currentPostModel.getArtworkType() != null) {
            actionBar.setSubtitle(currentPostModel.getArtworkType());
        }
        else {
            actionBar.setSubtitle(getResources().getString(R.string.prompt_photo));
        }

        // initialize controls
        txtCaption = findViewById(R.id.txtCaption);
        txtDate = findViewById(R.id.txtDate);
        txtLocation = findViewById(R.id.txtLocation);
        txtComment1 = findViewById(R.id.txtComment1);
        txtLike = findViewById(R.id.txtLike);
        imgMain = findViewById(R.id.imageView);
        editComment = findViewById(R.id.editComment);
        txtNoComment = findViewById(R.id.txtNoComments);
        container = findViewById(R.id.loadingContainer);
        btnPost = findViewById(R.id.btnPost);

        // update image view with rounded corners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setClipToOutline exists only from API 21, hence the version check; older devices
            // show the image without clipping.
            imgMain.setClipToOutline(true);
        }

        // update image view
        Glide.with(imgMain)
                .load(currentPostModel.getImageUri())
                .into(imgMain);

        // update ui
        txtCaption.setText(currentPostModel.getCaption());
        txtDate.setText(currentPostModel.getPostDateString());
        String location = currentUserModel.getCity()+", "+currentUserModel.getProvince();
        txtLocation.setText(location);
        txtComment1.setText(currentPostModel.getCommentCount().toString());
        txtLike.setText(currentPostModel.getLikeCount().toString());

        // fetch comments
        list = new ArrayList<>();
        getComments();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create new menu
        MenuInflater inflater = new MenuInflater(getBaseContext());

        // inflate menu from xml file
        inflater.inflate(R.menu.overflow_view_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Items not listed here fall through to super unchanged.
        switch (item.getItemId()) {
            case R.id.itemEditPost:
                editPost(item);
                break;
            case R.id.itemDeletePost:
                deletePost(item);
                break;
            case R.id.itemPauseNotifications:
                pauseNotifications(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getComments()
    {
        list.clear();
        // Comments are listed oldest first by date.
        db.collection("posts").document(currentPostModel.getPostId()).collection("comments")
                .orderBy("date")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // get firebase query
                        QuerySnapshot snapshot = task.getResult();
                        // fetch all the results
                        for (QueryDocumentSnapshot document : snapshot) {
                            String postId = (String) document.get("post_id");
                            String userId = (String) document.get("user_id");
                            String description = (String) document.get("description");
                            Timestamp timestamp = (Timestamp) document.get("date");

                            CommentModel model = new CommentModel();
                            model.setPostId(postId);
                            model.setUserId(userId);
                            model.setDescription(description);
                            model.setDate(timestamp);
                            list.add(model);
                        }

                        // show prompt
                        if (list.size() == 0) {
                            // With no comments, only the prompt shows and commentAdapter stays
                            // null; updateCommentUI handles that case when the first comment is
                            // posted.
                            txtNoComment.setVisibility(View.VISIBLE);
                        } else {
                            showComments();
                        }
                    }
                    else {
                        Toast.makeText(getBaseContext(), "failed to load comments", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void editPost(MenuItem item) {
        // onResume re-reads the post from Controller when this screen returns.
        startActivity(new Intent(getBaseContext(), EditPostActivity.class));
    }

    public void deletePost(MenuItem item) {
        // This overload only shows DeletePostDialog; the no-argument deletePost below does the
        // deletion.
        DeletePostDialog dlg = new DeletePostDialog();
        dlg.show(this.getFragmentManager(), "tag");
    }

    public void deletePost() {
        // show operation in-progress
        container.setVisibility(View.VISIBLE);
        editComment.setEnabled(false);
        btnPost.setEnabled(false);

        // delete post from firestore
        db.collection("posts").document(currentPostModel.getPostId()).delete()
                .addOnCompleteListener(task -> {
                   if(task.isSuccessful()) {
                       // finish the current activity
                       finish();
                       Toast.makeText(getBaseContext(), "post deleted", Toast.LENGTH_SHORT).show();
                   }
                   else {
                       Toast.makeText(getBaseContext(), "delete failed", Toast.LENGTH_SHORT).show();
                       container.setVisibility(View.INVISIBLE);
                       editComment.setEnabled(true);
                       btnPost.setEnabled(true);
                   }
                });
    }

    public void pauseNotifications(MenuItem item) {
        PauseNotificationsDialog dlg = new PauseNotificationsDialog();
        dlg.show(this.getFragmentManager(), "tag");
    }

    public void pauseNotifications() {
        if(currentUser != null) {
            // The current paused flag decides which value is written, so each call flips it. The
            // local model and Controller change only after the server write succeeds, so a failure
            // leaves both as they were.
            if (!currentPostModel.isPaused()) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("paused", true);

                db.collection("posts").document(currentPostModel.getPostId()).update(payload)
                        .addOnSuccessListener(aVoid -> {
                            currentPostModel.setPaused(true);
                            // Storing the model back in Controller lets the next onResume, which
                            // re-reads from Controller, see the new flag.
                            Controller.setCurrentPostModel(currentPostModel);
                            Toast.makeText(getBaseContext(), "notifications paused", Toast.LENGTH_SHORT).show();
                        })
                        .addOnFailureListener(e -> Toast.makeText(this, "cannot pause notifications. please try again", Toast.LENGTH_SHORT).show());
            }
            else {
                Map<String, Object> payload = new HashMap<>();
                payload.put("paused", false);

                db.collection("posts").document(currentPostModel.getPostId()).update(payload)
                        .addOnSuccessListener(aVoid -> {
                            currentPostModel.setPaused(false);
                            Controller.setCurrentPostModel(currentPostModel);
                            Toast.makeText(getBaseContext(), "notifications resumed", Toast.LENGTH_SHORT).show();
                        })
                        .addOnFailureListener(e -> Toast.makeText(this, "cannot resume notifications", Toast.LENGTH_SHORT).show());
            }
        }
    }

    /**
     * An empty field only shows a toast, and with no signed-in user nothing happens at all.
     */
    public void postComment(View view) {
        if (currentUser != null) {
            // check required fields
            if (editComment.getText().toString().length() > 0) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("post_id", currentPostModel.getPostId());
                payload.put("user_id", currentUser.getUid());
                payload.put("description", editComment.getText().toString());
                // A java.util.Date is stored by Firestore as a Timestamp, which is why getComments
                // reads date back as a Timestamp.
                payload.put("date", Calendar.getInstance().getTime());
                db.collection("posts").document(currentPostModel.getPostId()).collection("comments").document().set(payload)
                        .addOnSuccessListener(aVoid -> {
                            closeKeyboard();
                            // The on-screen count is bumped before the server increment, so the
                            // two can differ if the increment fails.
                            updateCommentCount();
                            incrementComments(currentPostModel.getPostId());
                        });
            }
            else {
                Toast.makeText(this, "comment must be atleast one character long", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void incrementComments(String documentId) {
        // FieldValue.increment is applied on the server, so comments posted at the same moment by
        // other users are all counted. The user's own copy is saved only after this succeeds.
        db.collection("posts").document(documentId).update("comment_count", FieldValue.increment(1))
                .addOnSuccessListener(aVoid -> saveUserComment())
                .addOnFailureListener(e ->  Toast.makeText(getBaseContext(), "failed to post comment", Toast.LENGTH_SHORT).show());
    }

    private void saveUserComment() {
        // add comment to user collection
        if(currentUser != null) {
            // Same fields as the comment under the post, but with a new current time.
            Map<String, Object> payload = new HashMap<>();
            payload.put("post_id", currentPostModel.getPostId());
            payload.put("user_id", currentUser.getUid());
            payload.put("description", editComment.getText().toString());
            payload.put("date", Calendar.getInstance().getTime());

            // create commentModel for ui
            CommentModel model = new CommentModel();
            model.setPostId(currentPostModel.getPostId());
            model.setUserId(currentUser.getUid());
            // The text is read here, before updateCommentUI clears the field.
            model.setDescription(editComment.getText().toString());

            db.collection("users").document(currentUser.getUid()).collection("comments").document().set(payload)
                    .addOnSuccessListener(
                            aVoid -> {
                                // updateCommentUI clears the field before the notification is
                                // built, which is why sendCommentNotification takes the text from
                                // the model.
                                updateCommentUI(model);
                                sendCommentNotification(model);
                            });
        }
    }

    private void sendCommentNotification(CommentModel model) {
        // send comment notification to the owner of the opened post
        if(currentUser != null & !currentPostModel.isPaused()) {
            // create payload
            Map<String, Object> payload = new HashMap<>();
            payload.put("post_id", currentPostModel.getPostId());
            payload.put("user_id", currentUser.getUid());  // commenter id
            payload.put("type", "comment");
            // The field is already cleared here, so the text comes from the posted comment.
            payload.put("description", model.getDescription());
            payload.put("date", Calendar.getInstance().getTime());

            // add notification
            db.collection("users").document(currentPostModel.getUserId()).collection("notifications")
                    .document().set(payload).addOnSuccessListener(aVoid -> Log.d("TAG", "onSuccess: comment posted"));
        }
        else
        {
            Log.d("TAG", "onSuccess: comment posted");
        }
    }

    private void updateCommentUI(CommentModel model)
    {
        // reset edit text field
        editComment.setText("");

        // update comment list and reload data
        list.add(model);
        if (commentAdapter == null) {
            // first comment on the post: the list was not set up yet
            showComments();
        } else {
            // The whole list is rebound rather than only the new row.
            commentAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Sets up the comment list once the post has at least one comment.
     */
    private void showComments() {
        // set adapter
        txtNoComment.setVisibility(View.INVISIBLE);
        // Builds a new adapter over the shared list on each call; it is called from getComments or
        // for the first comment posted on a post.
        commentAdapter = new CommentAdapter(list);
        commentRecyclerView = findViewById(R.id.commentRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentRecyclerView.setLayoutManager(layoutManager);
        commentRecyclerView.setHasFixedSize(true);
        commentRecyclerView.setAdapter(commentAdapter);
    }

    /**
     * Closes the keyboard once the comment is posted
     */
    private void closeKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }

    /**
     * Adds one to the post's comment count and shows it.
     */
    private void updateCommentCount() {
        // Changes only the local model and the label; the stored count is raised separately by
        // incrementComments.
        currentPostModel.setCommentCount(currentPostModel.getCommentCount() + 1);
        txtComment1.setText(currentPostModel.getCommentCount().toString());
    }

    public void editComment() {
        // Shows a toast only.
        Toast.makeText(getBaseContext(), "Edit selected", Toast.LENGTH_SHORT).show();
    }

    public void deleteComment(String postId) {
        // Position 0 is passed through to decrementPostComments, which removes entries by user id
        // rather than by index.
        removeComment(postId, 0);
    }

    /**
     * Deletes every comment document the current user stored for this post under their own
     * comments collection, and their comments under the post, which the list shows. Each deletion
     * of a copy also decrements the post's count, so three matches lower the count by three.
     * currentUser must be non-null here.
     */
    public void removeComment(String postId, int position)
    {
        // find the comments of the currentUser for the post_id
        db.collection("users").document(currentUser.getUid()).collection("comments").whereEqualTo("post_id", postId).get().addOnCompleteListener(task -> {
            // Each matching copy is deleted on its own, and every successful deletion triggers its
            // own decrement.
            if(task.isSuccessful())
            {
                QuerySnapshot result = task.getResult();
                for(QueryDocumentSnapshot document : result)
                    deleteComment(document.getId(), postId, position);
            }
            else
            {
                Log.d("status: ", "error deleting " + postId + task.getException());
                Toast.makeText(this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // This runs alongside the query above; its deletions do not change the count or the list.
        db.collection("posts").document(postId).collection("comments").whereEqualTo("user_id", currentUser.getUid()).get()
                .addOnSuccessListener(comments -> {
                    for (QueryDocumentSnapshot document : comments)
                        db.collection("posts").document(postId).collection("comments").document(document.getId()).delete();
                });
    }

    private void deleteComment(String docCommentId, String postId, int position)
    {
        // delete comment from users collection
        db.collection("users").document(currentUser.getUid()).collection("comments").document(docCommentId).delete().addOnSuccessListener(aVoid -> {
            // The toast and the decrement run only after the copy is actually deleted.
            updateUI();
            decrementPostComments(postId, position);
        }).addOnFailureListener(e -> Log.d("status: ", "error deleting " + postId));
    }

    private void decrementPostComments(String postId, int position)
    {
        // remove the user's comments from the list and the recyclerview
        list.removeIf(comment -> currentUser.getUid().equals(comment.getUserId()));
        // commentAdapter must be set here, so the post's comments must already be showing.
        commentAdapter.notifyDataSetChanged();

        // decrement comment count for posts collection
        db.collection("posts").document(postId).update("comment_count", FieldValue.increment(-1))
                .addOnSuccessListener(aVoid -> Log.d("status: ", postId + " liked"))
                .addOnFailureListener(e -> Log.d("status: ", postId + " not liked. " + e.getMessage()));
    }

    private void updateUI()
    {
        // Shown once for each deleted copy.
        Toast.makeText(this, "comment deleted", Toast.LENGTH_SHORT).show();
    }

}
