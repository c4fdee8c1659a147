/*
 * Shows a refreshable list of friends and lets the user pick one to send to. A
 * SelectFriendPresenter drives the screen: it is created, told to initView, and then told to
 * loadData. It then calls back into the public methods to attach the adapter, toggle the empty
 * view, stop the refresh spinner, start watching the search field and ask for confirmation.
 * Confirming a friend hands that user to presenter.sendToFriend, and the presenter is destroyed
 * with the activity.
 */
package me.obvenia.obvenia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewAfterTextChangeEvent;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.recycler.SelectFriendAdapter;
import me.obvenia.obvenia.model.FriendModel;
import me.obvenia.obvenia.presenter.SelectFriendPresenter;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.widget.ActionDialog;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SelectFriendActivity extends BaseActivity3 {

    private SelectFriendPresenter presenter;
    @Bind(R.id.et_search_friend)
    EditText et_search_friend;

    @Bind(R.id.tv_confirm)
    TextView tv_confirm;

    @Bind(R.id.table_view_friends)
    SwipeRefreshTableView table_view_friends;

    @Bind(R.id.ll_empty)
    LinearLayout ll_empty;

    private ActionDialog confirmDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);

        presenter = new SelectFriendPresenter(this);
        // initView runs before loadData, so the presenter sets up the view before data is
        // requested.
        presenter.initView();

        presenter.loadData();
    }

    public void setupView(SelectFriendAdapter adapter) {

        table_view_friends.setAdapter(adapter);
        // Pull-to-refresh goes to presenter.refresh; the spinner keeps showing until
        // stopRefreshing is called.
        table_view_friends.setOnRefreshListener(this::refreshFriends);
    }


    void refreshFriends() {
        presenter.refresh();
    }

    public void stopRefreshing() {
        table_view_friends.setRefreshing(false);
    }

    public void hideEmptyView() {
        ll_empty.setVisibility(View.GONE);
    }

    public void showEmptyView() {
        ll_empty.setVisibility(View.VISIBLE);
    }

    public void showConfirmDialog(final FriendModel.Friend.User user) {
        // A dialog that is still visible is dismissed before being replaced, so at most one
        // confirmation shows at a time.
        if (confirmDialog != null && confirmDialog.isVisible()) {
            confirmDialog.dismissDialog();
        }

        // The message puts the user's display name, taken from uid and name, into the confirmation
        // text.
        confirmDialog = ActionDialog.builder().setMessage(String.format("确认发送给%s", BackgroundUploader.getDisplayName(user.uid, user.name, this))).setConfirmText("确认").setCancelText("取消").build();
        confirmDialog.setOnClickListener(new ActionDialog.ConfirmDialogListener() {

            @Override
            public void onConfirm(boolean isCancelable) {
                // Confirming only sends; this listener does not dismiss the dialog.
                presenter.sendToFriend(user);
            }

            @Override
            public void onCancel(boolean dialogIsOut) {
                confirmDialog.dismissDialog();
            }
        });
        confirmDialog.showDialog(getSupportFragmentManager(), "showMessageDialog");
    }

    public void observeSearchInput() {
        // afterTextChangeEvents emits after every edit to the field. The subscription joins the
        // presenter's subscription set, so it is released along with the presenter's other work.
        // onError is empty, so an error silently ends the stream.
        Subscription subscription = RxTextView.afterTextChangeEvents(et_search_friend).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent textViewTextChangeEvent) {
                        // The key is read from the field and trimmed, so text made only of spaces
                        // clears the search instead of searching.
                        String key = et_search_friend.getText().toString().trim();
                        if (!TextUtils.isEmpty(key)) {
                            presenter.search(key);
                        } else {
                            presenter.clearSearch();
                        }
                    }
                });
        presenter.getSubscriptions().add(subscription);
    }

    @Override
    protected void onReloadData() {
        // super runs first, then the presenter reloads its data.
        super.onReloadData();
        presenter.reload();
    }

    @Override
    protected void onDestroy() {
        // Here super.onDestroy runs before the presenter is destroyed, the reverse of the order
        // used in SearchableActivity.
        super.onDestroy();
        presenter.destroy();
    }
}
