/*
 * Pull-to-refresh container that creates and owns a vertical RecyclerView filling it.
 * setRefreshing is posted to the UI thread: true also calls the stored refresh listener, so
 * refreshing from code triggers the same load as a swipe, and false clears the loading flag. A
 * scroll listener fires the load-more listener once when scrolling stops with the adapter in the
 * required state. It then stays blocked until setRefreshing(false) is called.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.recycler.BaseAdapter;

public class SwipeRefreshTableView extends SwipeRefreshLayout {

    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private RecyclerView recyclerView;
    private BaseAdapter adapter;
    private LinearLayoutManager layoutManager;
    private OnLoadMoreListener loadMoreListener;

    public SwipeRefreshTableView(Context context) {
        super(context);
        init(context);
    }

    public SwipeRefreshTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setColorSchemeResources(R.color.schemeColor1, R.color.schemeColor2,
                R.color.schemeColor3, R.color.schemeColor4);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.b(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // scrollListener is a field initializer, and field initializers run before the constructor
        // body, so it is already set when init runs.
        recyclerView.a(scrollListener);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        post(() -> applyRefreshing(refreshing));
    }

    void applyRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (refreshing) {
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        } else {
            // This is the only place that re-enables load-more after the scroll listener has set
            // loading.
            loading = false;
        }
    }

    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        // The listener is kept here so that applyRefreshing can also invoke it for refreshes
        // started from code.
        refreshListener = listener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(BaseAdapter adapter) {
        // The adapter is stored for the scroll check; while it is null, load-more never fires.
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    public static interface OnLoadMoreListener {

        void onLoadMore();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    private boolean loading = false;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (adapter != null) {
                // All four conditions must hold at once; if adapter.a() returns 20, load-more
                // fires only when layoutManager.p() returns 19, and loading blocks any repeat
                // until refreshing is turned off.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !loading
                        && adapter.c() && layoutManager.p() == adapter.a() - 1) {
                    loading = true;
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        }
    };
}
