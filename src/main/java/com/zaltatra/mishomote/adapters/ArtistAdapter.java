/*
 * Shows a list of users as rows with a name, following and follower counts, a profile picture and
 * a follow toggle. Each bind reads one UserModel from the list and loads its picture through Glide
 * into the row layout's background. It then sets the toggle's look from Controller.isFollowing. A
 * tap on the toggle follows or unfollows through the hosting activity, which is cast to
 * FollowActivity or else to MainActivity. The tap also updates the row and the model's follower
 * count at once, without a rebind.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.follow.FollowActivity;
import com.zaltatra.mishomote.models.UserModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.MyViewHolder> {
  /**
   * Backing list, read by position on every bind; changes made by its owner reach the rows only
   * after the adapter is notified.
   */
  private ArrayList<UserModel> list;
  /**
   * Used for Glide requests and as the host for follow calls. onClick casts it to FollowActivity
   * when its class is exactly that, and to MainActivity otherwise.
   */
  private Context context;
  private Boolean preview;

  /**
   * Looks up each row view once per inflated row, so binding does no findViewById calls.
   */
  static class MyViewHolder extends RecyclerView.ViewHolder {
    public TextView txtDisplayName, txtFollowingLabel;
    public TextView txtFollowing;
    public TextView txtFollowers;
    public LinearLayout linearProfilePic;
    public LinearLayout linearFollow;
    public ImageView imgFollow;

    private MyViewHolder(View itemView) {
      super(itemView);
      txtDisplayName = itemView.findViewById(R.id.txtDisplayName);
      txtFollowing = itemView.findViewById(R.id.txtFollowing);
      txtFollowers = itemView.findViewById(R.id.txtFollowers);
      linearProfilePic = itemView.findViewById(R.id.linearProfilePicture);
      linearFollow = itemView.findViewById(R.id.linearFollow);
      imgFollow = itemView.findViewById(R.id.imgFollow);
      txtFollowingLabel = itemView.findViewById(R.id.txtFollowingLabel);
    }
  }

  public ArtistAdapter(ArrayList<UserModel> list, Context context, Boolean preview) {
    this.list = list;
    this.context = context;
    this.preview = preview;
  }

  /**
   * Inflates list_artists without attaching it to the parent, since RecyclerView attaches the row
   * itself.
   */
  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_artists, parent, false);

    return new MyViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
    final UserModel model = list.get(position);

    holder.txtDisplayName.setText(model.getName());
    holder.txtFollowing.setText(model.getFollowing().toString());
    holder.txtFollowers.setText(model.getFollowers().toString());
    // The picture is set as the LinearLayout's background, so a custom target is used instead of
    // loading into an ImageView. It is bound to the layout, so a load for a reused row cancels the
    // row's earlier load, and the placeholder shows until the picture is ready.
    Glide.with(context)
        .load(model.getImageUrl())
        .placeholder(R.drawable.purple_background)
        .into(
            new CustomViewTarget<LinearLayout, Drawable>(holder.linearProfilePic) {
              @Override
              public void onResourceReady(@NonNull Drawable resource,
                                          @Nullable Transition<? super Drawable> transition) {
                holder.linearProfilePic.setBackground(resource);
              }

              @Override
              public void onLoadFailed(@Nullable Drawable errorDrawable) {
                holder.linearProfilePic.setBackground(errorDrawable);
              }

              @Override
              protected void onResourceCleared(@Nullable Drawable placeholder) {
                holder.linearProfilePic.setBackground(placeholder);
              }
            });

      // Check if user is being followed
      if (Controller.isFollowing(model.getUid())) {
        // Both branches set all three views because a recycled row may still show another user's
        // opposite state.
        holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_primary);
        holder.imgFollow.setImageResource(R.drawable.ic_person_primary_24dp);
        holder.txtFollowingLabel.setVisibility(View.VISIBLE);
      }
      else{
        holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_white);
        holder.imgFollow.setImageResource(R.drawable.ic_person_add_white_24dp);
        holder.txtFollowingLabel.setVisibility(View.GONE);
      }

      // The listener is replaced on every bind and captures this row's model and holder, so a
      // reused row never acts on its previous user.
      holder.imgFollow.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The count is computed locally, kept in the model and shown at once. For example,
              // 12 followers shows 13 after a follow and 12 again after an unfollow. parseInt
              // throws if the followers text is not an integer.
              int followers = Integer.parseInt(model.getFollowers().toString());

              // Check if user is being followed
              if (!Controller.isFollowing(model.getUid())) {
                followers++;
                // Exact class comparison: a subclass of FollowActivity goes to the MainActivity
                // branch.
                if(context.getClass().equals(FollowActivity.class))
                  ((FollowActivity)context).followUser(model.getUid());
                else
                  ((MainActivity)context).followUser(model.getUid());
                // The row is updated right after the request is handed to the activity; Controller
                // is consulted again only on the next bind or tap.
                holder.txtFollowers.setText(String.valueOf(followers));
                holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_primary);
                holder.imgFollow.setImageResource(R.drawable.ic_person_primary_24dp);
                holder.txtFollowingLabel.setVisibility(View.VISIBLE);
              } else {
                followers--;
                if(context.getClass().equals(FollowActivity.class))
                  ((FollowActivity)context).unfollowUser(model.getUid());
                else
                  ((MainActivity)context).unfollowUser(model.getUid());
                holder.txtFollowers.setText(String.valueOf(followers));
                holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_white);
                holder.imgFollow.setImageResource(R.drawable.ic_person_add_white_24dp);
                holder.txtFollowingLabel.setVisibility(View.GONE);
              }
              // Writing the new count back means a rebind shows the updated number and the next
              // tap starts counting from it.
              model.setFollowers((long) followers);
            }
          });
  }

  @Override
  public int getItemCount() {
    return this.list.size();
  }
}
