/*
 * Shows each post in a list as an image tile loaded with Glide and opens the post when a tile is
 * tapped. A tap stores that PostModel in Controller as the current post, then starts
 * ViewPostActivity with the post id and the overflow flag set to false.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.ViewPostActivity;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.PostModel;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class UserPhotosAdapter extends RecyclerView.Adapter<UserPhotosAdapter.MyViewHolder> {

    /**
     * Tiles are read from this list by index; its size is the item count.
     */
    private ArrayList<PostModel> list;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgProfile;

        private MyViewHolder(View v) {
            super(v);
            imgProfile = v.findViewById(R.id.imgProfile);
        }
    }

    public UserPhotosAdapter(ArrayList<PostModel> list) {
        this.list = list;
    }

    @Override
    public UserPhotosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_photos, parent, false);
        return new UserPhotosAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final UserPhotosAdapter.MyViewHolder holder, int position) {
        final PostModel result = list.get(position);

        // Glide is tied to the tile's own Context; loading into a reused ImageView replaces its
        // earlier request, and the gray placeholder shows until the image is ready.
        Glide.with(holder.imgProfile.getContext())
                .load(result.getImageUri())
                .placeholder(R.drawable.gray_background)
                .into(holder.imgProfile);


        holder.imgProfile.setOnClickListener((v) -> {
            // The current post is stored before viewPost starts the activity.
            Controller.setCurrentPostModel(result);
            viewPost(v, result.getPostId());
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Sends post_id and show_overflow=false as extras and starts the activity from the tapped
     * view's Context.
     */
    private void viewPost(View v, String postId){
        Intent intent = new Intent(v.getContext(), ViewPostActivity.class);
        intent.putExtra("show_overflow", false);
        intent.putExtra("post_id", postId);
        v.getContext().startActivity(intent);
    }
}
