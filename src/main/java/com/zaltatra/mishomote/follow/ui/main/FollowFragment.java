/*
 * Builds one page of the follow screen's pager. The index argument picks a two-column grid of
 * every user (1) or every artist (2) from Controller, and the see-more link is hidden. Any other
 * index gives the artist layout with no adapter, so the grid stays empty.
 */
package com.zaltatra.mishomote.follow.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.adapters.ArtistAdapter;
import com.zaltatra.mishomote.adapters.UserAdapter;
import com.zaltatra.mishomote.controllers.Controller;
import com.zaltatra.mishomote.follow.FollowActivity;
import com.zaltatra.mishomote.models.UserModel;

import java.util.ArrayList;

public class FollowFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Defaults to 1, the users page, when no arguments were set.
     */
    int index = 1;
    FollowActivity followActivity;

    /**
     * Keeps the page number in the arguments bundle, which Android restores with the fragment when
     * the system recreates it.
     */
    public static FollowFragment newInstance(int index) {
        FollowFragment fragment = new FollowFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException if any other activity hosts this fragment.
        followActivity = ((FollowActivity) getActivity());

        View root;
        // The adapter passes position + 1, so tab 0 maps to 1 and tab 1 maps to 2.
        switch (index) {
            case 1: {
                ArrayList<UserModel> userModelArrayList = Controller.getUsersList();
                root = inflater.inflate(R.layout.fragment_follow_users, container, false);
                RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
                TextView txtSeeMore = root.findViewById(R.id.txtSeeMore);

                // Takes the whole Controller list, where MainFragment passes a copy of at most six
                // items; the third argument is false here and true there.
                UserAdapter userAdapter = new UserAdapter(userModelArrayList, getContext(), false);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(userAdapter);
                txtSeeMore.setVisibility(View.GONE);
                break;
            }
            case 2: {
                ArrayList<UserModel> userModelArrayList = Controller.getArtistsList();
                root = inflater.inflate(R.layout.fragment_follow_artists, container, false);
                RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
                TextView txtSeeMore = root.findViewById(R.id.txtSeeMore);

                ArtistAdapter artistAdapter = new ArtistAdapter(userModelArrayList, getContext(), false);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(artistAdapter);
                txtSeeMore.setVisibility(View.GONE);
                break;
            }
            // Inflates the artist layout without a RecyclerView adapter, leaving an empty page.
            default:
                root = inflater.inflate(R.layout.fragment_follow_artists, container, false);
                break;
        }
        return root;
    }
}
