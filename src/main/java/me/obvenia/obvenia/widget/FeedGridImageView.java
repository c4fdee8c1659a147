/*
 * Lays out a feed entry's images and rebuilds its content on each setExtra call. One image becomes
 * a single ImageView sized from the image's width and height; several images become a three-column
 * grid. Both paths load either full images or thumbnails, according to the extra's flag, through
 * Glide or GridImageAdapter. Clicks are reported to the ImageClickListener as a position.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.GridImageAdapter;
import me.obvenia.obvenia.model.ImageModel;
import me.obvenia.obvenia.model.userinfo.Feed;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.ImageSize;
import me.obvenia.obvenia.util.ImageUtils;

public class FeedGridImageView extends FrameLayout {

    private Context context;
    private ImageClickListener listener;

    public FeedGridImageView(Context context) {
        this(context, null);
    }

    public FeedGridImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedGridImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setExtra(Feed.Pub.Extra extra) {
        removeAllViews();
        // Any count other than one, zero included, goes to the grid. removeAllViews first drops
        // the previous layout, so views do not stack up when the view is rebound.
        if (extra.images.size() == 1) {
            addSingleImage(extra.width, extra.height, extra.images.get(0), extra.shoudLoadFullImage);
        } else {
            addImageGrid(extra.images, extra.shoudLoadFullImage);
        }
    }

    private void addSingleImage(int w, int h, final ImageModel imageModel, boolean loadFull) {
        int containerHalf = DensityUtil.dip2px(getContext(), 240);

        ImageView iv = new ImageView(getContext());
        // calculateDisplaySize receives the image's own size and two bounds: the dip2px result for
        // 240 and two thirds of it. For example, a device where dip2px gives 720 passes 720 and
        // 480.
        ImageSize imageSize = ImageUtils.ImageCompressor.calculateDisplaySize(w, h, containerHalf, containerHalf * 2 / 3);
        addView(iv, new ViewGroup.LayoutParams(imageSize.getWidth(), imageSize.getHeight()));

        if (loadFull) {
            Glide.with(context).load(imageModel.image_url).a(R.drawable.ic_default_avatar).b(R.drawable.ic_default_avatar).d().into(iv);
        } else {
            Glide.with(context).load(imageModel.thumbnail_url).a(R.drawable.ic_default_avatar).b(R.drawable.ic_default_avatar).d().into(iv);
        }

        // A single image has no grid position, so its click is reported as position 0.
        iv.setOnClickListener(this::onImageClick);
    }

    void onImageClick(View view) {
        if (listener != null) {
            listener.onItemClick(0);
        }
    }

    private void addImageGrid(List<ImageModel> images, boolean loadFull) {
        int grid_space = DensityUtil.dip2px(getContext(), 4);
        PWGridView gv = new PWGridView(getContext());
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setNumColumns(3);
        gv.setHorizontalSpacing(grid_space);
        gv.setVerticalSpacing(grid_space);
        gv.setGravity(Gravity.CENTER);

        int gridWidth = DensityUtil.dip2px(getContext(), 240);
        addView(gv, new ViewGroup.LayoutParams(gridWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The adapter receives the fixed grid width and spacing along with the images and the
        // flag, while the grid's height wraps its rows.
        gv.setAdapter(new GridImageAdapter(getContext(), images, gridWidth, grid_space, loadFull));
        gv.setOnItemClickListener(this::onGridItemClick);
    }

    void onGridItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (listener != null) {
            listener.onItemClick(i);
        }
    }

    public void setOnItemClickListener(ImageClickListener listener) {
        this.listener = listener;
    }

    public interface ImageClickListener {
        void onItemClick(int position);
    }
}
