/*
 * A horizontal strip of image paths whose selection is managed by QuickSwitchAdapter, plus a more
 * button in the bottom-left corner that calls the MoreActionListener. init builds the RecyclerView
 * around the imagePaths list that the adapter also holds, then posts loadImages. loadImages
 * fetches paths from ImageUtils on an IO thread and fills that list on the main thread. A running
 * load is cancelled when a new one starts and when the view is detached. The selection limit, the
 * selection listener and the selected results pass straight through to the adapter.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.QuickSwitchAdapter;
import me.obvenia.obvenia.util.ImageUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedImageQuickSwitchView extends FrameLayout {

    private List<String> imagePaths;
    private QuickSwitchAdapter adapter;

    private MoreActionListener moreListener;
    private rx.Subscription loadSubscription;

    public FeedImageQuickSwitchView(Context context) {
        super(context);
        init();
    }

    public FeedImageQuickSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedImageQuickSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        imagePaths = new ArrayList<>();

        RecyclerView rv = new RecyclerView(getContext());
        rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layoutManager);
        // The adapter is given imagePaths itself, so loadImages fills this same list in place
        // rather than replacing it.
        adapter = new QuickSwitchAdapter(getContext(), imagePaths);
        rv.setAdapter(adapter);

        addView(rv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView moreBtn = new ImageView(getContext());
        moreBtn.setImageResource(R.drawable.ic_switch_all_images);
        moreBtn.setOnClickListener(this::onMoreClick);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Margins are raw pixels, not density-scaled: 10 px from the left and bottom edges.
        params.setMargins(10, 0, 0, 10);
        addView(moreBtn, params);

        // Loading is posted rather than run in the constructor, so it starts from the main
        // thread's queue after construction.
        postInitialLayout();
    }

    void onMoreClick(View view) {
        if (moreListener != null) {
            moreListener.onMoreAction();
        }
    }

    final void loadImages() {
        // Cancelling first keeps at most one load running, so the results of an older request
        // cannot overwrite a newer one.
        cancelLoad();
        loadSubscription = ImageUtils.ImageCompressor.loadImagePaths(getContext(), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.i<List<String>>() {
                    @Override
                    public void m_() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void a(Throwable e) {
                    }

                    // a(List) clears and refills the shared list without notifying the adapter;
                    // the adapter is notified only in m_.
                    @Override
                    public void a(List<String> strings) {
                        imagePaths.clear();
                        imagePaths.addAll(strings);
                    }
                });
    }

    private void cancelLoad() {
        // Works even when no load is in progress; clearing the reference makes later calls do
        // nothing until a new load starts.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        loadSubscription = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelLoad();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    private void postInitialLayout() {
        this.post(this::loadImages);
    }

    public void setImages(ArrayList<String> arrayList) {
        if (arrayList != null) {
            adapter.setImages(arrayList);
        }
    }

    public List<String> getSelectedImages() {
        return adapter.getSelectedImages();
    }

    public void setOnMoreActionClickListener(MoreActionListener moreActionListener) {
        this.moreListener = moreActionListener;
    }

    public void setSelectedChangeListener(SelectionChangeListener selectedChangeListener) {
        if (adapter != null) {
            adapter.setSelectedChangeListener(selectedChangeListener);
        }
    }

    public void setMaxSelected(int max) {
        if (adapter != null) {
            adapter.setMaxSelected(max);
        }
    }

    public interface MoreActionListener {
        void onMoreAction();
    }

    public interface SelectionChangeListener {
        void onSelectionChanged();
    }

}
