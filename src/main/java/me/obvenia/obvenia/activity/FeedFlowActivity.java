/*
 * Shows a pull-to-refresh, pageable feed screen and forwards user and lifecycle events to a
 * FeedFlowPresenter created in onCreate. The presenter calls back into the public methods:
 * setupViews hands over the adapter, and the show and hide methods toggle the empty view, send
 * button, network tips banner and refresh spinner. The presenter is notified before and after
 * super.onResume, before super.onPause, and is released then detached before super.onDestroy.
 */
package me.obvenia.obvenia.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.recycler.FeedFlowAdapter;
import me.obvenia.obvenia.presenter.FeedFlowPresenter;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class FeedFlowActivity extends BaseActivity3 {
    private FeedFlowPresenter presenter;

    @Bind(2131755734) SwipeRefreshTableView table_view_feed;
    @Bind(2131755320) View v_empty;
    @Bind(R.id.fab_send) View fab_send;
    @Bind(2131756008) TextView tv_network_tips;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later callback and click uses presenter, so it has to exist before them.
        presenter = new FeedFlowPresenter(this);
    }

    public void setupViews(FeedFlowAdapter adapter) {
        table_view_feed.setAdapter(adapter);
        // Pull-to-refresh ends in presenter.loadFeeds(true) through showLoading, and load-more
        // ends in loadFeeds(false) through hideLoading.
        table_view_feed.setOnRefreshListener(this::showLoading);
        table_view_feed.setOnLoadMoreListener(this::hideLoading);
    }

    void showLoading() {
        presenter.loadFeeds(true);
    }

    void hideLoading() {
        presenter.loadFeeds(false);
    }

    public void hideEmptyView() {
        v_empty.setVisibility(View.GONE);
    }

    public void showEmptyView() {
        v_empty.setVisibility(View.VISIBLE);
    }

    public void scrollToTop() {
        table_view_feed.getRecyclerView().getLayoutManager().scrollToPosition(0);
        // Posting defers turning the spinner on to the view's message queue, after the scroll
        // request above.
        table_view_feed.post(this::showRefreshing);
    }

    public void updateTableLayout() {
        table_view_feed.post(this::hideRefreshing);
    }

    void showRefreshing() {
        table_view_feed.setRefreshing(true);
    }

    public void hideRefreshing() {
        table_view_feed.setRefreshing(false);
    }

    @Override public void onResume() {
        presenter.beforeResume();
        super.onResume();
        presenter.afterResume();
    }

    @Override public void onPause() {
        presenter.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        presenter.release();
        presenter.detach();
        super.onDestroy();
    }

    @Override public void click(View view) {
        // Ids other than these two cases are ignored.
        switch (view.getId()) {
            case R.id.fab_send:
                presenter.onSendClick();
                break;
            case R.id.tv_network_tips:
                presenter.onNetworkTipsClick();
                break;
        }
    }

    /**
     * 显示发送按钮
     */
    public void showFab() {
        // Acts only from GONE: the button is set to zero scale before it becomes visible, so the
        // posted animateFabIn grows it to full size. A call while it is already visible does
        // nothing.
        if (fab_send.getVisibility() == View.GONE) {
            fab_send.setScaleX(0f);
            fab_send.setScaleY(0f);
            fab_send.setVisibility(View.VISIBLE);
            fab_send.post(this::animateFabIn);
        }
    }

    void animateFabIn() {
        fab_send.animate().scaleX(1f).scaleY(1f).start();
    }

    /**
     * 隐藏发送按钮
     */
    public void hideFab() {
        // Hides at once without animation, so a later showFab starts again from zero scale.
        if (fab_send.getVisibility() != View.GONE) {
            fab_send.setVisibility(View.GONE);
        }
    }


    /**
     * 显示网络状态指示
     *
     * @param tips 状态描述
     */
    public void showNetworkTips(String tips) {
        // From GONE the banner starts fully transparent and fades in on the next message loop.
        // While a fade-out is running the view is still VISIBLE, so a call then takes the else
        // branch, only changes the text, and the fade-out still ends in GONE.
        if (tv_network_tips.getVisibility() == View.GONE) {
            tv_network_tips.setText(tips);
            tv_network_tips.setAlpha(0f);
            tv_network_tips.setVisibility(View.VISIBLE);
            tv_network_tips.post(this::fadeInNetworkTips);
        }
        else tv_network_tips.setText(tips);
    }

    void fadeInNetworkTips() {
        // setListener(null) clears the GONE-on-end listener that fadeOutNetworkTips may have left
        // on the view's shared animator; without it the fade-in would hide the banner when it
        // finishes.
        tv_network_tips.animate().alpha(1f).setListener(null).start();
    }

    /**
     * 淡出网络状态描述
     */
    public void fadeOutNetworkTips() {
        if (tv_network_tips.getVisibility() != View.GONE) {
            // The view becomes GONE only when the fade ends, which is what showNetworkTips checks
            // to decide whether to fade in again.
            tv_network_tips.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    tv_network_tips.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * 设置App bar高度
     *
     * @param height px高度
     */
    public void setAppBarHeight(int height) {
        View appbar = findViewById(R.id.appbar);
        if (appbar != null) {
            ViewGroup.LayoutParams lp = appbar.getLayoutParams();
            lp.height = height;
            appbar.setLayoutParams(lp);
        }
    }

    @Override public void setTitle(CharSequence title) {
        View v_title = findViewById(R.id.tv_title);
        if (v_title != null) {
            ((TextView) v_title).setText(title);
            // When the layout has its own title view, the collapsing toolbar's title is cleared so
            // only that view shows the text.
            View toolbar = findViewById(R.id.collapsing_toolbar);
            if (toolbar != null) {
                ((CollapsingToolbarLayout) toolbar).setTitle(null);
            }
        }
        else super.setTitle(title);
    }

    /**
     * 修改网络状态指示背景色
     */
    public void setNetworkTipsColor() {
        View tips = findViewById(R.id.tv_network_tips);
        if (tips != null) tips.setBackgroundColor(Color.parseColor("#24ddf5"));
    }
}
