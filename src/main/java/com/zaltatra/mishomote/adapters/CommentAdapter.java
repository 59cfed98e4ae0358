/*
 * Shows comments as single text lines, each starting with the author's name in bold, followed by
 * the comment text. The author is looked up by user id through Controller at bind time. Tapping
 * the line stores that user as Controller's current user model, then opens UserProfileActivity.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.CommentModel;
import com.zaltatra.mishomote.models.UserModel;
import com.zaltatra.mishomote.UserProfileActivity;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.MyViewHolder> {
  private ArrayList<CommentModel> list;

  static class MyViewHolder extends RecyclerView.ViewHolder {
    private TextView txtComment;

    private MyViewHolder(View itemView) {
      super(itemView);
      txtComment = itemView.findViewById(R.id.txtComment);
    }
  }

  public CommentAdapter(ArrayList<CommentModel> list) {
    this.list = list;
  }

  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View itemView =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comment, parent, false);

    return new MyViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
    final CommentModel model = list.get(position);
    // Looked up on every bind, so a changed user record shows the next time the row is bound.
    UserModel userModel = Controller.getUserModel(model.getUserId());
    String name = userModel.getName();
    // Example: name "Kai" and description "nice work" give "Kai nice work". The bold span covers
    // indices 0 to 3, only the name. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over
    // text inserted at its edges.
    SpannableString ss = new SpannableString(name + " " + model.getDescription());
    StyleSpan style = new StyleSpan(Typeface.BOLD);
    ss.setSpan(style, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    holder.txtComment.setText(ss);
    // The listener is reset per bind so it opens this comment's author, not a previous row's.
    holder.txtComment.setOnClickListener(v -> viewProfile(v,userModel));
  }

    /**
     * The user is stored before the activity starts, so the selection is already set when
     * UserProfileActivity is created.
     */
    private void viewProfile(View view, UserModel userModel){
      Controller.setCurrentUserModel(userModel);
      Intent intent = new Intent(view.getContext(), UserProfileActivity.class);
      view.getContext().startActivity(intent);
    }

  @Override
  public int getItemCount() {
    return this.list.size();
  }
}
