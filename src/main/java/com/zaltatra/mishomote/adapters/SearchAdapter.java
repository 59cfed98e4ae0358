/*
 * Fills search-result rows with a user's name, follower count, location and circular profile
 * picture from a list of UserModel objects, and wires each row's taps. Tapping the picture or the
 * name stores that user in Controller as the current user model and then opens
 * UserProfileActivity. Tapping the follow panel or its icon reads Controller.isFollowing at click
 * time, switches the row's look at once, and passes the uid and bound position to the hosting
 * SearchableActivity to follow or unfollow. The list and Context come from the caller and are read
 * on every bind.
 */
package com.zaltatra.mishomote.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.UserProfileActivity;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.models.UserModel;
import com.zaltatra.mishomote.search.SearchableActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

    /**
     * Rows are read from this list by index, and its size is the item count; the field holds the
     * caller's list object itself.
     */
    private ArrayList<UserModel> list;
    /**
     * Used for Glide loads and cast to SearchableActivity when the follow state is toggled, so the
     * adapter must be created with that activity.
     */
    private Context context;

    /**
     * Child views are looked up once when a row is inflated, so later binds only set their
     * contents.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgProfile;
        private LinearLayout linearFollow;
        private ImageView imgFollow;
        private TextView txtUsername;
        private TextView txtConnection;
        private TextView txtFollowers;
        private TextView txtLocation;

        private MyViewHolder(View v) {
            super(v);
            imgProfile = v.findViewById(R.id.imgProfile);
            linearFollow = v.findViewById(R.id.linearFollow);
            imgFollow = v.findViewById(R.id.imgFollow);
            txtUsername = v.findViewById(R.id.txtUsername);
            txtConnection = v.findViewById(R.id.txtConnection);
            txtFollowers = v.findViewById(R.id.txtFollowers);
            txtLocation = v.findViewById(R.id.txtLocation);
        }
    }

    public SearchAdapter(ArrayList<UserModel> list, Context ctx) {
        this.list = list;
        this.context = ctx;
    }

    @Override
    public SearchAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row gets its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_search_results, parent, false);
        return new SearchAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SearchAdapter.MyViewHolder holder, final int position) {
        final UserModel result = list.get(position);

        holder.txtUsername.setText(result.getName());

        // getFollowers returns an object shown through toString, so a user with 12 followers gets
        // the text "12_FOLLOWERS".
        String followerCount = result.getFollowers().toString() + "_FOLLOWERS";
        holder.txtFollowers.setText(followerCount);

        // Province comes first, then a comma and the city.
        String location = result.getProvince() + ", " + result.getCity();
        holder.txtLocation.setText(location);

        if (result != null) {
            // Loading into the row's ImageView replaces any earlier request on it, so a reused row
            // shows the placeholder rather than the previous user's picture until the new image
            // arrives.
            Glide.with(context)
                    .load(result.getImageUrl())
                    .placeholder(R.drawable.ic_account_circle_gray_24dp)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.imgProfile);
        }

        // The user is handed over only through Controller, since the intent carries no extras, so
        // the store has to happen before the activity starts.
        holder.imgProfile.setOnClickListener((v) -> {
            Controller.setCurrentUserModel(result);
            Intent intent = new Intent(holder.imgProfile.getContext(), UserProfileActivity.class);
            holder.imgProfile.getContext().startActivity(intent);
        });

        // Same action as the picture tap, starting the activity from the picture's Context.
        holder.txtUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Controller.setCurrentUserModel(result);
                Intent intent = new Intent(holder.imgProfile.getContext(), UserProfileActivity.class);
                holder.imgProfile.getContext().startActivity(intent);
            }
        });

        // One listener is shared by the panel and the icon. The branch is chosen from Controller
        // at tap time, not from the look set at bind time, and the row's look changes before the
        // activity is asked to follow or unfollow.
        View.OnClickListener clickListener = v -> {
            if (!Controller.isFollowing(result.getUid())) {
                holder.linearFollow.setBackgroundColor(Color.WHITE);
                holder.imgFollow.setImageResource(R.drawable.ic_person_primary_24dp);
                holder.txtConnection.setVisibility(View.VISIBLE);
                holder.txtConnection.setText("Following");
                holder.txtConnection.setTextColor(holder.txtConnection.getContext().getResources().getColor(R.color.colorPrimary));

                ((SearchableActivity) context).addFollowing(result.getUid(), position);
            } else {
                // INVISIBLE hides the label but keeps its space, so the row layout does not shift.
                holder.linearFollow.setBackgroundColor(Color.WHITE);
                holder.imgFollow.setImageResource(R.drawable.ic_person_gray_24dp);
                holder.txtConnection.setVisibility(View.INVISIBLE);
                holder.txtConnection.setTextColor(holder.txtConnection.getContext().getResources().getColor(android.R.color.darker_gray));

                ((SearchableActivity) context).unfollowUser(result.getUid(), position);
            }
        };

        holder.linearFollow.setOnClickListener(clickListener);
        holder.imgFollow.setOnClickListener(clickListener);

        // Initial look comes from Controller: a followed user shows "Following"; otherwise the
        // label stays hidden unless the user follows back, in which case it reads "Follows you".
        if(!Controller.isFollowing(result.getUid())) {
            holder.imgFollow.setImageResource(R.drawable.ic_person_gray_24dp);
            holder.txtConnection.setVisibility(View.INVISIBLE);
            // Being a follower only counts when not following, so "Following" wins if both hold.
            if(Controller.isFollower(result.getUid())) {
                holder.txtConnection.setVisibility(View.VISIBLE);
                holder.txtConnection.setText("Follows you");
                holder.txtConnection.setTextColor(holder.txtConnection.getContext().getResources().getColor(R.color.colorPrimary));
            }
        } else {
            holder.linearFollow.setBackgroundColor(Color.WHITE);
            holder.imgFollow.setImageResource(R.drawable.ic_person_primary_24dp);
            holder.txtConnection.setVisibility(View.VISIBLE);
            holder.txtConnection.setText("Following");
            holder.txtConnection.setTextColor(holder.txtConnection.getContext().getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
