/*
 * Shows a pull-to-refresh list whose data work is delegated to a presenter created in onCreate.
 * Refresh and load-more both go to the same presenter method with true or false, and permission
 * results pass straight through to the presenter. Visibility changes from setUserVisibleHint and
 * from onStop are also forwarded, with onStop always reporting false.
 */
package me.obvenia.obvenia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.recycler.OnlineAdapter;
import me.obvenia.obvenia.presenter.el;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class OnlineFragment extends BaseFragment {

    @Bind(R.id.table_view_online)
    SwipeRefreshTableView table_view_online;

    private el onlinePresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlinePresenter = new el(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_find, container, false);

        ButterKnife.bind(this,view);


        onlinePresenter.f();


        return view;

    }

    @Override
    public void onDestroyView() {
        onlinePresenter.h_();
        super.onDestroyView();
    }

    public void scrollToTop(){
        // Posting delays setting the refresh indicator until the view's queue runs it, after the
        // current work on the main thread.
        table_view_online.post(() -> showRefreshing());
    }

    void showRefreshing() {
        table_view_online.setRefreshing(true);
    }

    public void hideRefreshing() {
        table_view_online.setRefreshing(false);
    }

    public void setupView(OnlineAdapter onlineAdapter){
        table_view_online.setAdapter(onlineAdapter);
        table_view_online.setOnRefreshListener(() -> beginLoading());
        table_view_online.setOnLoadMoreListener(() -> endLoading());
    }

    void beginLoading() {
        onlinePresenter.a(true);
    }

    void endLoading() {
        onlinePresenter.a(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onlinePresenter.a(requestCode, permissions, grantResults);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can run before onCreate, when the presenter does not exist yet, so
        // the call is skipped in that case.
        if (onlinePresenter != null) {
            onlinePresenter.b(isVisibleToUser);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        onlinePresenter.b(false);
    }
}
