/*
 * Shows the friend list in a pull-to-refresh table and leaves the loading work to a
 * FriendsPresenter. The presenter is created in onCreate and started once the views are bound. It
 * then calls back setupView, the refresh and empty-view methods, and setTitleCount. The public
 * load, unload and refresh methods, and permission results, are passed straight on to the
 * presenter.
 */
package me.obvenia.obvenia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Locale;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.kt.FriendListActivity;
import me.obvenia.obvenia.adapter.recycler.FriendsAdapter;
import me.obvenia.obvenia.presenter.FriendsPresenter;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

/**
 * 好友列表页
 */
public class TabFriendFragment extends BaseFragment {

    private FriendsPresenter presenter;

    @Bind(R.id.iv_friends_empty)
    ImageView iv_friends_empty;
    @Bind(R.id.table_view_friends)
    SwipeRefreshTableView table_view_friends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FriendsPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_pw_contacts, container, false);
        ButterKnife.bind(this, rootView);
        // Starts the presenter only after binding, because it may call setupView, which uses
        // table_view_friends.
        presenter.start();
        return rootView;
    }


    public void setupView(FriendsAdapter mFriendsAdapter) {
        table_view_friends.setAdapter(mFriendsAdapter);
        // A pull gesture calls the presenter's refreshFriends directly.
        table_view_friends.setOnRefreshListener(presenter::refreshFriends);
    }

    public void refreshTable() {
        // Posted so that the spinner is turned on after the table has been attached and laid out.
        table_view_friends.post(this::startRefreshing);
    }

    void startRefreshing() {
        table_view_friends.setRefreshing(true);
    }

    public void stopRefreshing() {
        table_view_friends.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        // Stops the presenter before the views go away.
        presenter.destroy();
        super.onDestroyView();
    }

    public void showEmptyView() {
        iv_friends_empty.setVisibility(View.VISIBLE);
    }

    public void hideEmptyView() {
        iv_friends_empty.setVisibility(View.GONE);
    }

    public void loadFriends() {
        presenter.loadFriends();
    }

    public void unloadFriends() {
        presenter.unloadFriends();
    }

    public void refreshFriends() {
        presenter.refreshFriends();
    }

    public void setTitleCount(int totalNum) {
        ((FriendListActivity) getActivity())
                .setContentTitle(String.format(Locale.getDefault(), "友達(%d)", totalNum));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The result is handed to the presenter without calling super.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
