/*
 * Displays a feed for a pair of user ids, with a swipe-refresh list and an empty-state view.
 * newInstance stores both ids in the arguments, onCreate reads them back to build the presenter,
 * and onCreateView binds the views before calling into it, so the presenter exists before any view
 * is created. Pull-to-refresh and load-more both route to the same presenter call, differing only
 * in the boolean passed. The public setupView and show/hide methods let other code set the adapter
 * and drive the list's refreshing and empty states.
 */
package me.obvenia.obvenia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.recycler.FeedAdapter;
import me.obvenia.obvenia.presenter.cc;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class FeedListFragment extends BaseFragment {

    @Bind(R.id.table_view_feed)
    SwipeRefreshTableView table_view_feed;

    private cc feedPresenter;

    @Bind(R.id.v_empty)
    View v_empty;

    /**
     * Arguments survive the fragment being re-created through its no-argument constructor, which
     * constructor parameters would not.
     */
    public static FeedListFragment newInstance(int selfUid, int remoteUid) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args  = new Bundle();
        args.putInt("self_uid", selfUid);
        args.putInt("remote_uid", remoteUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getInt returns 0 for a missing key, so a fragment built without newInstance gets 0 for
        // both ids.
        int remoteUid = args.getInt("remote_uid");
        int selfUid = args.getInt("self_uid");
        feedPresenter = new cc(this, selfUid, remoteUid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, container, false);
        ButterKnife.bind(this, view);
        feedPresenter.c();
        return view;
    }

    public void setupView(FeedAdapter feedAdapter) {
        table_view_feed.setAdapter(feedAdapter);
        table_view_feed.setOnRefreshListener(() -> beginLoading());
        table_view_feed.setOnLoadMoreListener(() -> endLoading());
    }
    
    void beginLoading() {
        feedPresenter.a(true);
    }

    void endLoading() {
        feedPresenter.a(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }
    
    @Override
    public void onDestroyView() {
        feedPresenter.n();
        feedPresenter.h_();
        super.onDestroyView();
    }

    public void loadData() {
        feedPresenter.f();
    }

    public void showRefreshing() {
        table_view_feed.setRefreshing(true);
    }

    public void hideRefreshing() {
        table_view_feed.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        feedPresenter.e();
    }

    public void hideEmptyView() {
        v_empty.setVisibility(View.GONE);
    }

    public void showEmptyView() {
        v_empty.setVisibility(View.VISIBLE);
    }

    public void scrollToTop() {
        // Posting queues showRefreshing on the view so it runs on a later main-thread pass instead
        // of inline.
        table_view_feed.getRecyclerView().getLayoutManager().e(0);
        table_view_feed.post(() -> showRefreshing());
    }
}
