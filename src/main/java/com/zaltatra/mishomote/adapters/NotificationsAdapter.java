/*
 * Lists notifications; each row shows the sender's picture and name, an action text, a date and a
 * type icon. The sender is looked up by uid through Controller at bind time. Tapping the picture
 * stores that user as Controller's current user model, then opens UserProfileActivity. The action
 * text and icon are chosen by the notification's type string.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.UserProfileActivity;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.NotificationModel;
import com.zaltatra.mishomote.models.UserModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.MyViewHolder> {
  private ArrayList<NotificationModel> list;

  static class MyViewHolder extends RecyclerView.ViewHolder {
    private ImageView imgIcon;
    private TextView txtUsername;
    private TextView txtAction;
    private TextView txtDate;
    private ImageView imgMain;

    private MyViewHolder(View itemView) {
      super(itemView);

      imgIcon = itemView.findViewById(R.id.imgIcon);
      txtUsername = itemView.findViewById(R.id.txtUsername);
      txtAction = itemView.findViewById(R.id.txtAction);
      txtDate = itemView.findViewById(R.id.txtDate);
      imgMain = itemView.findViewById(R.id.imageView);
    }
  }

  public NotificationsAdapter(ArrayList<NotificationModel> list) {
    this.list = list;
  }

  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_notifications, parent, false);

    return new MyViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
    final NotificationModel model = list.get(position);
    UserModel userModel = Controller.getUserModel(model.getUid());
      // An unknown sender gets the placeholder picture, and no name.
      if(userModel != null){
      // circleCropTransform crops the picture to a circle, and the gray account icon shows while
      // it loads.
      Glide.with(holder.imgMain.getContext())
        .load(userModel.getImageUrl())
        .placeholder(R.drawable.ic_account_circle_gray_24dp)
        .apply(RequestOptions.circleCropTransform())
        .into(holder.imgMain);
      }
      else
        Glide.with(holder.imgMain.getContext()).load(R.drawable.ic_account_circle_gray_24dp).into(holder.imgMain);
    String name = userModel != null ? userModel.getName() : null;

    // The listener captures userModel as it was at bind time, including null when no user was
    // found.
    holder.imgMain.setOnClickListener(v -> {
      Controller.setCurrentUserModel(userModel);
      Intent intent = new Intent(holder.imgMain.getContext(), UserProfileActivity.class);
      holder.imgMain.getContext().startActivity(intent);
    });


    // A switch on a String compares with equals, so getType must not return null or the switch
    // throws NullPointerException.
    switch (model.getType()){
      case "follow":
        holder.txtUsername.setText(name);
        holder.txtAction.setText("followed you");
        // The date is converted with toDate and shown in Date.toString form, which uses the
        // device's default time zone.
        holder.txtDate.setText(model.getDate().toDate().toString());
        holder.imgIcon.setImageResource(R.drawable.ic_person_primary_24dp);
        break;

      case "like":
        holder.txtUsername.setText(name);
        holder.txtAction.setText("liked your post");
        holder.txtDate.setText(model.getDate().toDate().toString());
        holder.imgIcon.setImageResource(R.drawable.ic_favorite_red_24dp);
        break;

      case "comment":
        holder.txtUsername.setText(name);
        holder.txtAction.setText("commented on your post");
        holder.txtDate.setText(model.getDate().toDate().toString());
        holder.imgIcon.setImageResource(R.drawable.comment2);
        break;

      // The "fb" type sets none of the row's texts or icon.
      case "fb":
        break;
    }
  }

  @Override
  public int getItemCount() {
    return this.list.size();
  }
}
