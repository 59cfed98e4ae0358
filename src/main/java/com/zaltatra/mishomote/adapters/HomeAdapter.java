/*
 * Builds the home feed. Each row shows a post's image, caption, counts, date, artwork type, author
 * name and location, plus like, comment and menu controls. Authors come from userMap, keyed by
 * user id, and the user's likes come from likeMap, keyed by post id; both are passed in by the
 * owner and read on every bind. Comment taps store the post and author in Controller, then open
 * ViewPostActivity for a result. Likes, deletes, edits and notification pauses are handed to the
 * hosting MainActivity with the row position.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.ViewPostActivity;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.models.UserModel;
import com.zaltatra.mishomote.UserProfileActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
  /**
   * Request code for ViewPostActivity. It is started through MainActivity.startActivityForResult,
   * so the result is delivered to that activity.
   */
  public static final int VIEW_POST_CODE = 2;
  private ArrayList<PostModel> list;
  private HashMap<String, UserModel> userMap;
  /**
   * Only its keys are checked here, and the adapter never writes to it.
   */
  private HashMap<String, String> likeMap;
  /**
   * Compared with each post's author id to decide whether the overflow menu shows and whether the
   * post opens with its overflow menu.
   */
  private String userId;
  private Context context;

  public HomeAdapter(ArrayList<PostModel> list,
                     HashMap<String, UserModel> userMap,
                      Context context,
                      HashMap<String, String> likeMap,
                     String userId) {
    this.list = list;
    this.userMap = userMap;
    this.likeMap = likeMap;
    this.userId = userId;
    this.context = context;
  }

  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_home, parent, false);

    return new MyViewHolder(itemView);
  }

  /**
   * Passes the post id and an owner flag as extras. It launches through context cast to
   * MainActivity rather than the view's context, so the result returns there.
   */
  private void viewPost(View view, String postId, boolean showOverflow){
    Intent intent = new Intent(view.getContext(), ViewPostActivity.class);
    intent.putExtra("post_id", postId);
    intent.putExtra("show_overflow", showOverflow);

    ((MainActivity)context).startActivityForResult(intent, VIEW_POST_CODE);
  }

  /**
   * Stores the user as Controller's current user model before starting UserProfileActivity.
   */
  private void viewProfile(View view, UserModel userModel){
    Controller.setCurrentUserModel(userModel);
    Intent intent = new Intent(view.getContext(), UserProfileActivity.class);
    view.getContext().startActivity(intent);
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
    final PostModel model = list.get(position);
    // This is null when the author is missing from userMap. The username and location are then
    // cleared, and the profile listener receives null.
    UserModel userModel = userMap.get(model.getUserId());

    // Glide loading into the ImageView cancels a recycled row's earlier request. The placeholder
    // shows until the image is ready.
    Glide.with(holder.imgMain.getContext())
        .load(model.getImageUri().toString())
        .placeholder(R.drawable.gray_background)
        .into(holder.imgMain);

    // compareTo differing from 0 means the post belongs to another user, so the overflow menu
    // (delete, edit, pause) is hidden; a reused row shows it again for the user's own post.
    if(model.getUserId().compareTo(userId) != 0){
      holder.imgMore.setVisibility(View.GONE);
    }
    else
      holder.imgMore.setVisibility(View.VISIBLE);

    holder.txtCaption.setText(model.getCaption());

    // %d needs integral counts; any other type makes String.format throw
    // IllegalFormatConversionException.
    holder.txtComment1.setText(String.format("%d", model.getCommentCount()));
    holder.txtLike.setText(String.format("%d", model.getLikeCount()));
    holder.txtDate.setText(model.getPostDateString());

    // A post with a null artwork type shows the prompt_photo string instead.
    if(model.getArtworkType() == null)
      holder.txtArtworkType.setText(holder.txtArtworkType.getContext().getResources().getString(R.string.prompt_photo));
    else
      holder.txtArtworkType.setText(model.getArtworkType());

    if(userModel != null) {
      // The display name is preferred, and the plain name is used when it is null.
      if (userModel.getDisplayName() == null)
        holder.txtUsername.setText(userModel.getName());
      else
        holder.txtUsername.setText(userModel.getDisplayName());
    }
    else
      holder.txtUsername.setText(null);
    holder.txtUsername.setOnClickListener(v -> viewProfile(v, userModel));

    // Example: city "Town" and province "Region" give "Town, Region". Without an author, loc stays
    // null and the location text is cleared.
    String loc = null;
    if(userModel != null)
      loc = userModel.getCity()
          + ", "
          + userModel.getProvince();
    holder.txtLocation.setText(loc);

    holder.imgMore.setOnClickListener(
        v -> showPopup(v, model, position));

    // The comment area and the comment icon do the same thing. They store the post and author,
    // then open the post with its overflow menu shown only for the user's own post.
    holder.linearComment.setOnClickListener(
          v ->{
            Controller.setCurrentPostModel(model);
            Controller.setCurrentUserModel(userModel);
            if(model.getUserId().compareTo(userId) != 0) {
              viewPost(v, model.getPostId(), false);
            }
            else{
              viewPost(v, model.getPostId(), true);
            }
          });

    holder.imgComment.setOnClickListener(
        v ->{
          Controller.setCurrentPostModel(model);
          Controller.setCurrentUserModel(userModel);
          if(model.getUserId().compareTo(userId) != 0) {
            viewPost(v, model.getPostId(), false);
          }
          else{
            viewPost(v, model.getPostId(), true);
          }
        });

      // Set on every bind from likeMap, so a reused row drops the previous post's like icon.
      if(likeMap.containsKey(model.getPostId())){
        holder.imgLike.setImageResource(R.drawable.like_highlighted);
      }else{
        holder.imgLike.setImageResource(R.drawable.like_normal);
      }

    // The icon changes at once on tap, while the like is recorded or removed through MainActivity
    // with this row's position.
    holder.imgLike.setOnClickListener(
          v->{
            // Check if user has previously liked the post
            if(likeMap.containsKey(model.getPostId())){
              ((MainActivity)context).removeLike(model.getPostId(), position);
              holder.imgLike.setImageResource(R.drawable.like_normal);
            }
            else{
              if(context instanceof MainActivity){

                ((MainActivity) context).recordLike(model, position);

                holder.imgLike.setImageResource(R.drawable.like_highlighted);
                // A new MediaPlayer is created for each like, and the completion listener releases
                // it once the sound finishes.
                MediaPlayer mediaPlayer = MediaPlayer.create(holder.imgLike.getContext(), R.raw.like_sound);
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
              }
            }
          });
  }

  @Override
  public int getItemCount() {

    return list.size();
  }

  static class MyViewHolder extends RecyclerView.ViewHolder {
    private TextView txtCaption;
    private ImageView imgMain;
    private TextView txtArtworkType;
    private TextView txtDate;
    private TextView txtComment1;
    private TextView txtUsername;
    private TextView txtLocation;
    private TextView txtLike;
    private ImageView imgMore;
    private ImageView imgLike;
    private ImageView imgComment;
    private LinearLayout linearComment;
    private LinearLayout linearImage;

    private MyViewHolder(View itemView) {
      super(itemView);
      linearComment = itemView.findViewById(R.id.linearComment);
      imgComment = itemView.findViewById(R.id.imgComment);
      txtCaption = itemView.findViewById(R.id.txtCaption);
      imgMain = itemView.findViewById(R.id.imageView);
      txtArtworkType = itemView.findViewById(R.id.txtArtworkType);
      txtDate = itemView.findViewById(R.id.txtDate);
      imgMore = itemView.findViewById(R.id.imgMore);
      imgLike = itemView.findViewById(R.id.imgLike);
      txtLike = itemView.findViewById(R.id.txtLike);
      txtComment1 = itemView.findViewById(R.id.txtComment1);
      txtUsername = itemView.findViewById(R.id.txtUsername);
      txtLocation = itemView.findViewById(R.id.txtLocation);
      linearImage = itemView.findViewById(R.id.linearImage);
    }
  }



  /**
   * Builds the overflow menu from overflow_list_home, anchored to the tapped icon. Each item first
   * stores the post as Controller's current post model, then passes the menu item to MainActivity.
   * Delete also records the row position first. The listener returns true for every item, marking
   * the click as handled.
   */
  private void showPopup(View v, PostModel model, int position){
    PopupMenu popUp = new PopupMenu(v.getContext(), v);
    MenuInflater menuInflater = popUp.getMenuInflater();
    menuInflater.inflate(R.menu.overflow_list_home,popUp.getMenu());

    popUp.setOnMenuItemClickListener(
        item -> {

          switch (item.getItemId()){
          case R.id.itemDelete:
            Controller.setCurrentPostModel(model);
            ((MainActivity)context).setDeletePosition(position);
            ((MainActivity)context).deletePost(item);
            break;

          case R.id.itemEdit:
            Controller.setCurrentPostModel(model);
            ((MainActivity)context).editPost(item);
            break;

          case R.id.itemPause:
            Controller.setCurrentPostModel(model);
            ((MainActivity)context).pauseNotifications(item);
            break;
        }
          return true;
    });
    popUp.show();
  }
}
