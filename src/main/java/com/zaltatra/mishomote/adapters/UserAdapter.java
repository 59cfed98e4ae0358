/*
 * Fills user rows with a display name, following and follower counts and a profile picture drawn
 * as a layout background, and lets the follow icon toggle following. Each bind reads the follow
 * state from Controller to style the follow panel. A tap on the icon updates the row, calls
 * followUser or unfollowUser on the host activity, and writes the changed follower count back into
 * the UserModel so later binds show it. The host Context must be a FollowActivity or a
 * MainActivity, because the tap casts it to one of them.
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

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.MyViewHolder> {

    /**
     * Child views are found once per inflated row and reused on every bind of that row.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtDisplayName;
        public TextView txtFollowing;
        public TextView txtFollowers;
        public LinearLayout linearProfilePic;
        public LinearLayout linearFollow;
        public ImageView imgFollow;
        public TextView txtFollowingLabel;

        private MyViewHolder(View v) {
            super(v);
            txtDisplayName = v.findViewById(R.id.txtDisplayname);
            txtFollowing = v.findViewById(R.id.txtFollowing);
            txtFollowers = v.findViewById(R.id.txtFollowers);
            linearProfilePic = v.findViewById(R.id.linearProfilePicture);
            linearFollow = v.findViewById(R.id.linearFollow);
            imgFollow = v.findViewById(R.id.imgFollow);
            txtFollowingLabel = v.findViewById(R.id.txtFollowingLabel);
        }
    }

    /**
     * Rows are read by index; the UserModel objects in it are changed in place when a follow tap
     * alters the follower count.
     */
    private ArrayList<UserModel> list;
    /**
     * Serves both as the Glide context and as the activity that receives follow and unfollow
     * calls.
     */
    private Context context;
    private Boolean preview;

    public UserAdapter(ArrayList<UserModel> list, Context ctx, Boolean preview) {
        this.list = list;
        this.context = ctx;
        this.preview = preview;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_users, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final UserModel result = list.get(position);

        holder.txtDisplayName.setText(result.getName());
        // Both counts are objects and are shown through toString.
        holder.txtFollowing.setText(result.getFollowing().toString());
        holder.txtFollowers.setText(result.getFollowers().toString());

        // A LinearLayout is not an ImageView target, so the loaded drawable is applied as the
        // layout's background through a custom target. It is bound to the layout, so a load for a
        // reused row cancels the row's earlier load, and the placeholder shows until it is ready.
        Glide.with(context)
                .load(result.getImageUrl())
                .placeholder(R.drawable.purple_background)
                .into(new CustomViewTarget<LinearLayout, Drawable>(holder.linearProfilePic) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        holder.linearProfilePic.setBackground(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        holder.linearProfilePic.setBackground(errorDrawable);
                    }

                    // Runs when the load is cleared, for example when the row is rebound;
                    // restoring the placeholder keeps the previous user's picture off the layout.
                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        holder.linearProfilePic.setBackground(placeholder);
                    }
                });

        // The followed state sets the panel background, icon and label; a reused row is reset.
        if (Controller.isFollowing(result.getUid())) {
            holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_primary);
            holder.imgFollow.setImageResource(R.drawable.ic_person_primary_24dp);
            holder.txtFollowingLabel.setVisibility(View.VISIBLE);
        } else {
            holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_white);
            holder.imgFollow.setImageResource(R.drawable.ic_person_add_white_24dp);
            holder.txtFollowingLabel.setVisibility(View.GONE);
        }

        // The model's count goes up or down by one and is shown, so a user with 10 followers shows
        // 11 after following. The count must be integer text, or parseInt throws
        // NumberFormatException.
        holder.imgFollow.setOnClickListener(v -> {
            int followers = Integer.parseInt(result.getFollowers().toString());

            // Only the icon has this listener; the panel around it does not react to taps.
            if (!Controller.isFollowing(result.getUid())) {
                followers++;

                holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_primary);

                // The check is an exact class match, so a subclass of FollowActivity fails it and
                // takes the MainActivity cast, and any other host throws ClassCastException.
                if(context.getClass().equals(FollowActivity.class)) {
                    ((FollowActivity) context).followUser(result.getUid());
                } else {
                    ((MainActivity) context).followUser(result.getUid());
                }

                holder.txtFollowers.setText(String.valueOf(followers));

                holder.txtFollowingLabel.setVisibility(View.VISIBLE);
                holder.imgFollow.setImageResource(R.drawable.ic_person_primary_24dp);
            } else {
                followers--;

                // Unfollow mirrors the follow branch: white outline, add-person icon, label
                // removed with GONE.
                holder.linearFollow.setBackgroundResource(R.drawable.rounded_outline_white);
                if(context.getClass().equals(FollowActivity.class)) {
                    ((FollowActivity) context).unfollowUser(result.getUid());
                } else {
                    ((MainActivity) context).unfollowUser(result.getUid());
                }

                holder.txtFollowers.setText(String.valueOf(followers));

                holder.txtFollowingLabel.setVisibility(View.GONE);
                holder.imgFollow.setImageResource(R.drawable.ic_person_add_white_24dp);
            }
            // Without this write-back a rebind would show the old count, and the next tap would
            // parse the old value and be off by one.
            result.setFollowers((long) followers);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
