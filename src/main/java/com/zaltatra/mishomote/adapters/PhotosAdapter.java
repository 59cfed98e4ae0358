/*
 * Shows post images, one per row. Tapping an image stores that post as Controller's current post
 * model, then opens the profile package's ViewPostActivity.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.profile.ViewPostActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.MyViewHolder> {
  private ArrayList<PostModel> list;

  static class MyViewHolder extends RecyclerView.ViewHolder {
    private ImageView imgProfile;

    private MyViewHolder(View itemView) {
      super(itemView);
      imgProfile = itemView.findViewById(R.id.imgProfile);
    }
  }

  public PhotosAdapter(ArrayList<PostModel> list) {
    this.list = list;
  }

  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_photos, parent, false);

    return new MyViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
    final PostModel model = list.get(position);

    // The URI is passed to Glide as is. Loading into the ImageView cancels a recycled row's
    // earlier request, with the gray placeholder showing until the image arrives.
    Glide.with(holder.imgProfile.getContext())
        .load(model.getImageUri())
        .placeholder(R.drawable.gray_background)
        .into(holder.imgProfile);

      // The intent carries no extras, so the post is set in Controller before the activity starts.
      holder.imgProfile.setOnClickListener(
          v->{
            Controller.setCurrentPostModel(model);
            viewPost(v);
          });
  }

    /**
     * Started from the tapped view's context with startActivity, so no result is requested back.
     */
    private void viewPost(View view){
        Intent intent = new Intent(view.getContext(), ViewPostActivity.class);
        view.getContext().startActivity(intent);
    }

  @Override
  public int getItemCount() {
    return this.list.size();
  }
}
