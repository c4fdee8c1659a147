/*
 * Fragment that shows the message list and hands every decision to a MessagePresenter, which calls
 * back into the public show/hide and refresh methods to drive the UI. The presenter is created in
 * onCreate, started each time the view is inflated and bound, and destroyed with the view. An add
 * menu popup offers three actions; each one dismisses the popup and forwards to the presenter,
 * while a backdrop view is shown alongside the popup and hidden by its dismiss listener. Page
 * start and end events go to the analytics agent on resume and pause.
 */
package me.obvenia.obvenia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.umeng.analytics.MobclickAgent;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.recycler.message.MessageAdapter;
import me.obvenia.obvenia.model.MessageBridge;
import me.obvenia.obvenia.presenter.MessagePresenter;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class TabMsgFragment extends BaseFragment implements View.OnClickListener {
    @Bind(R.id.table_view_message)
    SwipeRefreshTableView table_view_message;
    @Bind(R.id.v_no_network)
    View v_no_network;
    @Bind(R.id.bar_waiting)
    ProgressBar bar_waiting;
    @Bind(R.id.empty_view)
    View empty_view;
    @Bind(R.id.v_bg)
    View v_bg;

    /**
     * Holds the most recently shown popup; null until showAddPopup is first called.
     */
    private PopupWindow popupWindow;

    private MessagePresenter presenter;

    public static TabMsgFragment newInstance() {
        return new TabMsgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before onCreateView, so it survives view recreation
        // and is ready when start is called below.
        presenter = new MessagePresenter(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MobclickAgent.onEvent(getContext(), "umeTabMessage");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name must be passed to onPageEnd in onPause so the analytics agent can
        // pair the two calls.
        MobclickAgent.onPageStart("音信页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("音信页面");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View messageView = inflater.inflate(R.layout.fragment_message, container, false);
        // Binding must come first: the listener and the presenter's start may touch the bound
        // fields, which are null until now.
        ButterKnife.bind(this, messageView);
        v_no_network.setOnClickListener(this);
        // Called on every view inflation and paired with destroy in onDestroyView.
        presenter.start();
        return messageView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        presenter.destroy();
        super.onDestroyView();
    }

    public void setupView(MessageAdapter adapter) {
        table_view_message.setAdapter(adapter);
        // Pull-to-refresh goes straight to the presenter's refresh method.
        table_view_message.setOnRefreshListener(presenter::refresh);
    }

    @Override
    public void onClick(View v) {
        // Only the no-network view uses this listener; popup items have their own method
        // references.
        switch (v.getId()) {
            case R.id.v_no_network:
                presenter.onNoNetworkClick();
                break;
        }
    }

    public void showNoNetworkView() {
        v_no_network.setVisibility(View.VISIBLE);
    }

    public void hideNoNetworkView() {
        v_no_network.setVisibility(View.GONE);
    }

    public void showLoading() {
        bar_waiting.setVisibility(View.VISIBLE);
    }

    public boolean isLoading() {
        // Loading state is read back from the progress bar's visibility, with no separate flag, so
        // it is true only between showLoading and hideLoading.
        return bar_waiting.getVisibility() == View.VISIBLE;
    }

    public void hideLoading() {
        bar_waiting.setVisibility(View.GONE);
    }

    public void onBridgeUpdate(MessageBridge bridge) {
        presenter.updateBridge(bridge);
    }

    public void scheduleRefresh() {
        // Posting defers turning the indicator on until the table's message queue runs it on the
        // UI thread, rather than inside the caller's current step.
        table_view_message.post(this::startRefreshing);
    }

    /* package */
    void startRefreshing() {
        table_view_message.setRefreshing(true);
    }

    public void stopRefreshing() {
        table_view_message.setRefreshing(false);
    }

    public void hideEmptyView() {
        // The visibility check skips a redundant setVisibility when the view is already gone;
        // showEmptyView does the same for visible.
        if (empty_view.getVisibility() != View.GONE) {
            empty_view.setVisibility(View.GONE);
        }
    }

    public void showEmptyView() {
        if (empty_view.getVisibility() != View.VISIBLE) {
            empty_view.setVisibility(View.VISIBLE);
        }
    }

    public void showAddPopup(View anchor) {
        // Inflated with a null parent, so the popup's size comes from the WRAP_CONTENT values
        // passed to the PopupWindow below.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_popup_window_add, null);
        contentView.findViewById(R.id.ll_action_add_friend).setOnClickListener(this::onAddFriendClick);
        contentView.findViewById(R.id.ll_action_launch_group_chat).setOnClickListener(this::onGroupChatClick);
        contentView.findViewById(R.id.ll_action_use_help).setOnClickListener(this::onHelpClick);

        // A new popup is built on each call and replaces the field, so dismissPopup can reach only
        // the latest one.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Together with focusability and the background drawable, this lets a tap outside the
        // popup dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOnDismissListener(this::hidePopupBackground);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_popup_bg));
        // The 73 dp offset is converted to pixels for this screen and negated, so the dropdown
        // opens shifted left of the anchor's left edge.
        popupWindow.showAsDropDown(anchor, -DensityUtil.dip2px(getContext(), 73.0F), 0);
        // The backdrop is hidden by the dismiss listener, so every dismissal path, whether an
        // outside tap or an item tap, clears it.
        v_bg.setVisibility(View.VISIBLE);
    }

    /* package */
    void onAddFriendClick(View anchor) {
        // Dismissing first hides the popup and its backdrop before the presenter acts on the
        // choice.
        dismissPopup();
        presenter.onAddFriendClick();
    }

    /* package */
    void onGroupChatClick(View anchor) {
        dismissPopup();
        presenter.onGroupChatClick();
    }

    /* package */
    void onHelpClick(View anchor) {
        dismissPopup();
        presenter.onHelpClick();
    }

    /* package */
    void hidePopupBackground() {
        v_bg.setVisibility(View.GONE);
    }

    public void dismissPopup() {
        // The null check covers calls made before any popup was shown; isShowing skips a popup
        // that is already closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // Results are passed to the presenter unchanged.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
