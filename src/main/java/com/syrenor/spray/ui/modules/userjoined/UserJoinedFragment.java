/*
 * Shows a scrolling list of the users passed in through setUserList, sorted by user id, with each
 * row built by the injected UserJoinedLayout. The list is read only once, in onViewCreated, so
 * setUserList has to be called before the view is created; later calls do not reach an adapter
 * that is already on screen. The top bar's right button closes the screen by popping the back
 * stack.
 */
package com.syrenor.spray.ui.modules.userjoined;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrenor.spray.ObservableFragment;
import com.syrenor.spray.R;
import com.syrenor.spray.sqlite.models.User;
import com.syrenor.spray.ui.modules.maintabs.util.RecyclingListAdapter;
import com.syrenor.spray.ui.widget.CustomButton;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarListener;
import com.syrenor.spray.ui.widget.topbar.CustomTopBarView;
import com.syrenor.spray.util.Utils;
import com.google.inject.Inject;

import java.util.Comparator;
import java.util.List;

public class UserJoinedFragment extends ObservableFragment {

    @Inject
    private UserJoinedLayout userJoinedLayout;

    private List<User> userList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_joined, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CustomTopBarView customTopBarView = (CustomTopBarView) view.findViewById(R.id.fragment_user_joined_top_bar);
        customTopBarView.setCustomTopBarListener(new CustomTopBarListener() {
            @Override
            public void onRightButtonClick(CustomButton customButton) {
                // Pops at once, so the fragment is removed before the click handler returns.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Lets the layout manager hand its rows back to the recycler pool when the RecyclerView is
        // detached.
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.friends_list_recycler);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemViewCacheSize(20);
        // Orders rows by user id through Utils.compare; the casts mean every item compared must be
        // a User, or a ClassCastException is thrown.
        Comparator<Object> contactComparator = new Comparator<Object>() {
            @Override
            public int compare(Object e1, Object e2) {
                return Utils.compare(((User) e1).getId(), ((User) e2).getId());
            }
        };
        RecyclingListAdapter recyclingListAdapter =
                new RecyclingListAdapter(contactComparator, userJoinedLayout);
        // Replaces the adapter's content with the whole user list before the adapter is attached.
        recyclingListAdapter.addAllWithReplace(userList);
        recyclerView.setAdapter(recyclingListAdapter);
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }
}
