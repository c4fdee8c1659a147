/*
 * Shows a swipeable full-screen preview of image URLs passed in the launching intent, opening at a
 * given position, and lets the user delete the image on screen. The activity and its pager adapter
 * share one URL list, so removing an entry and calling notifyDataSetChanged rebuilds the pages
 * from the shorter list. onPageSelected keeps currentPosition in step with the pager, and that
 * index drives the title counter and which entry a delete removes. The back key and the back
 * button both return the remaining list with RESULT_OK.
 */
package me.obvenia.obvenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.ImageCacheManager;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class InformationPreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public static String EXTRA_IMG_URL_LIST = "img_url_list";

    public static String EXTRA_INIT_POSITION = "init_position";

    @Bind(R.id.viewpager_preview)
    ViewPager viewpager_preview;

    @Bind(R.id.tv_title)
    TextView tv_title;

    @Bind(R.id.iv_delete)
    ImageView iv_delete;

    @Bind(R.id.btn_back)
    ImageView btn_back;

    private ArrayList<String> imageUrls = new ArrayList<>();
    private int               currentPosition;
    private String            currentUrl;

    private PreviewPagerAdapter adapter;

    private CompositeSubscription subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_preview);
        subscriptions = new CompositeSubscription();
        setupViews();
    }

    private void setupViews() {
        Intent intent = getIntent();

        // An absent or empty list closes the activity at once, and the return skips the setup
        // below, which indexes into the list.
        imageUrls = intent.getStringArrayListExtra(EXTRA_IMG_URL_LIST);
        if (imageUrls == null || imageUrls.size() == 0) {
            finish();
            return;
        }
        currentPosition = intent.getIntExtra(EXTRA_INIT_POSITION, 0);
        currentUrl = imageUrls.get(currentPosition);
        adapter = new PreviewPagerAdapter(imageUrls);
        viewpager_preview.setAdapter(adapter);
        viewpager_preview.setCurrentItem(currentPosition);
        viewpager_preview.setOnPageChangeListener(this);

        // The counter is one-based, so position 0 of 5 images shows "1 / 5".
        tv_title.setText((currentPosition + 1) + " / " + imageUrls.size());

        // Both click subscriptions go into subscriptions so that onDestroy can drop them together.
        Subscription deleteSubscription =
            RxView.clicks(iv_delete).a(AndroidSchedulers.mainThread()).a(this::onDeleteClick);
        subscriptions.add(deleteSubscription);

        Subscription backSubscription =
            RxView.clicks(btn_back).a(AndroidSchedulers.mainThread()).a(this::onBackClick);
        subscriptions.add(backSubscription);
    }

    void onDeleteClick(Void v) {
        deleteCurrentImage();
    }

    void onBackClick(Void v) {
        onBackPressed();
    }

    private void deleteCurrentImage() {
        ImageCacheManager.getInstance().removeCache(currentUrl);
        // Removes by index and leaves currentPosition unchanged. For example, deleting position 1
        // of 3 leaves 2 entries, the old third image moves to position 1, and the title reads "2 /
        // 2".
        imageUrls.remove(currentPosition);
        // Deleting the last image leaves the activity and returns the now empty list.
        if (imageUrls.size() == 0) {
            onBackPressed();
        } else {
            adapter.notifyDataSetChanged();
            viewpager_preview.setCurrentItem(currentPosition);
            tv_title.setText((currentPosition + 1) + " / " + imageUrls.size());
        }
    }

    /**
     * The system back key also comes here, so the caller receives the list with deletions applied
     * under EXTRA_IMG_URL_LIST.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putStringArrayListExtra(EXTRA_IMG_URL_LIST, imageUrls);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (subscriptions != null) {
            // Stops click delivery to an activity that is being destroyed.
            subscriptions.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // deleteCurrentImage relies on this index matching the visible page.
        currentPosition = position;
        tv_title.setText((currentPosition + 1) + " / " + imageUrls.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Inflates one image page per URL. getCount reads the list the activity edits, so the count
     * follows deletions.
     */
    private class PreviewPagerAdapter extends PagerAdapter {

        private List<String>  imageUrls = new ArrayList<>();
        private LayoutInflater inflater;

        public PreviewPagerAdapter(List<String> imageUrls) {
            // An empty argument leaves the adapter on its own empty list rather than sharing the
            // caller's list.
            if (!imageUrls.isEmpty()) {
                this.imageUrls = imageUrls;
            }
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        // Forces pages to be rebuilt after notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page's key is its root view, because instantiateItem returns that view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.item_album_view_pager, container, false);
            ImageView iv = (ImageView) itemView.findViewById(R.id.album_full_screen_img);
            // Memory and disk caching are both off, so Glide fetches a page's image again each
            // time the page is rebuilt.
            String imgUrl = DensityUtil.getFullUrl(imageUrls.get(position));
            Glide.with(InformationPreviewActivity.this)
                .load(imgUrl)
                .a(R.drawable.ic_default_avatar)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(iv);
            ((ViewPager) container).addView(itemView, 0);
            // The returned view is also the key that destroyItem removes.
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            (container).removeView((View) object);
        }

    }
}
