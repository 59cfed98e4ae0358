/*
 * Builds one preview page of the main screen's follow section: a two-column grid of at most six
 * users (index 1) or six artists (index 2), copied from Controller's lists by cloneList. The
 * see-more link on either page opens FollowActivity, which shows the full lists. Any other index
 * gives an empty artist layout.
 */
package com.zaltatra.mishomote.main.follow;

import android.content.Intent;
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

public class MainFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Defaults to 0 when no arguments were set, which falls to the default case.
     */
    private int index = 0;

    /**
     * One listener shared by both pages; getContext() is read at click time, not when the fragment
     * is built.
     */
    private View.OnClickListener listener = v -> {
        startActivity(new Intent(getContext(), FollowActivity.class));
    };

    /**
     * Package-private; this package's SectionsPagerAdapter calls it with position + 1.
     */
    static MainFragment newInstance(int index) {
        MainFragment fragment = new MainFragment();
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
        View root;
        switch (index) {
            case 1: {
                root = inflater.inflate(R.layout.fragment_follow_users, container, false);
                RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
                TextView txtSeeMore = root.findViewById(R.id.txtSeeMore);

                // cloneList returns a new list, so the adapter never holds Controller's own
                // ArrayList, though both lists share the same UserModel objects.
                UserAdapter userAdapter = new UserAdapter(cloneList(Controller.getUsersList()), getContext(), true);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(userAdapter);
                txtSeeMore.setOnClickListener(listener);
                break;
            }
            case 2: {
                root = inflater.inflate(R.layout.fragment_follow_artists, container, false);
                RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
                TextView txtSeeMore = root.findViewById(R.id.txtSeeMore);

                ArtistAdapter artistAdapter = new ArtistAdapter(cloneList(Controller.getArtistsList()), getContext(), true);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(artistAdapter);
                txtSeeMore.setOnClickListener(listener);
                break;
            }
            default:
                root = inflater.inflate(R.layout.fragment_follow_artists, container, false);
                break;
        }
        return root;
    }

    /**
     * Copies up to the first six entries: count starts at 1 and rises after each add, so after six
     * adds it is 7 and the loop breaks. A list of four is copied whole, and an empty list gives an
     * empty copy.
     */
    private ArrayList<UserModel> cloneList(ArrayList<UserModel> userModels){
        ArrayList<UserModel> returnList = new ArrayList<>();
        int count = 1;
        for (UserModel userModel : userModels){
            if(count >= 7){
                break;
            }
            returnList.add(userModel);
            count++;
        }
        return returnList;
    }
}
