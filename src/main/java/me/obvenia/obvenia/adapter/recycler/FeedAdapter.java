/*
 * Binds feed posts into a RecyclerView list on top of BaseAdapter, which adds the load-more
 * footer; every non-footer row uses one layout and one holder type. bindFeedViewHolder fills a row
 * from a Feed.Pub and attaches click listeners that forward to the FeedPresenter with the item or
 * its position. The only extra state is pendingPosition, which is set when images are opened and
 * consumed by loadFullImage; that method flags the item to load full images and redraws its row.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import java.util.List;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.userinfo.Feed;
import me.obvenia.obvenia.presenter.FeedPresenter;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.TimeUtils;
import me.obvenia.obvenia.widget.BaseViewHolder;
import me.obvenia.obvenia.widget.ExpandableTextView;
import me.obvenia.obvenia.widget.FeedGridImageView;

public class FeedAdapter extends BaseAdapter<Feed.Pub, BaseViewHolder> {
    /**
     * Row index of the feed whose images were last opened, or -1 when none is waiting.
     */
    private int pendingPosition = -1;
    /**
     * Receives every user action from a row and also answers visibility checks and loads avatars.
     */
    private FeedPresenter presenter;

    @Override
    public int getLoadMoreViewType() {
        // Footer type 1 differs from the single item type 0 returned below, which keeps
        // createHolder's routing correct.
        return 1;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createFeedViewHolder(parent, viewType);
    }

    @Override
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        // The cast holds because every non-footer holder is created by createFeedViewHolder.
        bindFeedViewHolder((FeedViewHolder) holder, position);
    }

    public FeedAdapter(Context context, FeedPresenter presenter) {
        super(context);
        this.presenter = presenter;
    }

    public FeedViewHolder createFeedViewHolder(ViewGroup parent, int viewType) {
        return new FeedViewHolder(inflater.inflate(R.layout.layout_feed_item, parent, false));
    }

    public void bindFeedViewHolder(FeedViewHolder holder, final int position) {
        final Feed.Pub feedPub = getItem(position);
        holder.tv_title.setText("#" + feedPub.topic.content);
        // create_time is scaled by 1000 using a long literal, so for example 1500000000 becomes
        // 1500000000000 instead of overflowing int.
        holder.tv_create_time.setText(TimeUtils.formatTime(feedPub.create_time * 1000L));
        holder.v_expandable_textView.setText(feedPub.content, feedPub.extra.replaces);
        holder.v_expandable_textView.setOnTextClickListener(new ExpandableTextView.OnTextClickListener() {
            @Override
            public void onTextClick(String text) {
                presenter.openText(text);
            }

            @Override
            public void onLinkClick(String text) {
                presenter.openLink(text);
            }

            @Override
            public void onHashtagClick(String text) {
                presenter.openHashtag(text);
            }
        });
        bindLocation(holder.tv_location, feedPub.location);
        bindImages(holder.fgv_feed_images, feedPub, position);
        bindPraiseCount(holder.tv_praise, feedPub.like_number, feedPub.is_like);
        // Listeners capture feedPub and position at bind time, so they act on the item this row
        // was last bound to.
        holder.tv_praise.setOnClickListener(view -> onPraiseClick(feedPub, position, view));
        if (feedPub.user != null) {
            bindLikers(holder.v_praise_container, feedPub.id, feedPub.likers, feedPub.user.uid);
        }
        bindSayHello(holder.tv_say_hello, feedPub);
        bindFeedTitle(holder.v_feed_title, feedPub);
        bindMoreAction(holder.v_action_more, feedPub, position);
    }

    void onMoreClick(Feed.Pub feedPub, int position, View view) {
        presenter.showMore(feedPub, position);
    }

    private void bindMoreAction(View v_action_more, final Feed.Pub feedPub, final int position) {
        v_action_more.setOnClickListener(view -> onMoreClick(feedPub, position, view));
    }

    void onPraiseClick(Feed.Pub feedPub, int position, View view) {
        // Praise needs the owner's uid, so feeds without a user ignore the tap.
        if (feedPub.user == null) {
            return;
        }
        presenter.praise(feedPub.id, feedPub.user.uid, position);
    }

    private void bindFeedTitle(View v_feed_title, final Feed.Pub feedPub) {
        v_feed_title.setOnClickListener(view -> onTopicClick(feedPub, view));
    }

    void onTopicClick(Feed.Pub feedPub, View view) {
        presenter.openTopic(feedPub.topic.id, feedPub.topic.content);
    }

    private void bindSayHello(TextView tv_say_hello, final Feed.Pub feedPub) {
        // The greeting button is hidden and unhooked when there is no user or isVisibleTo returns
        // true for the owner; clearing the listener matters because rows are recycled.
        if (feedPub.user == null || presenter.isVisibleTo(feedPub.user.uid)) {
            tv_say_hello.setOnClickListener(null);
            tv_say_hello.setVisibility(View.GONE);
        } else {
            tv_say_hello.setVisibility(View.VISIBLE);
            tv_say_hello.setOnClickListener(view -> onFeedClick(feedPub, view));
        }
    }

    void onFeedClick(Feed.Pub feedPub, View view) {
        presenter.openFeed(feedPub);
    }

    private void bindLikers(LinearLayout v_praise_container, final String pubId, List<Feed.Pub.Liker> likers, int feedOwnerUid) {
        // If the owner is not visible, the avatars and the click handler are cleared before
        // returning.
        if (!presenter.isVisibleTo(feedOwnerUid)) {
            v_praise_container.removeAllViews();
            v_praise_container.setOnClickListener(null);
            return;
        }
        if (likers != null && likers.size() > 0) {
            v_praise_container.removeAllViews();
            // Show at most the first three likers' avatars
            for (int i = 0; i < likers.size() && i <= 2; i++) {
                Feed.Pub.Liker liker = likers.get(i);
                ImageView imgHead = new ImageView(context);
                // Each avatar is 36 by 36 and each one after the first gets a 12 left margin;
                // LayoutParams takes these values as raw pixels.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(36, 36);
                if (i > 0) {
                    lp.setMargins(12, 0, 0, 0);
                }
                v_praise_container.addView(imgHead, lp);
                presenter.loadAvatar(liker.avatar_thumbnail, imgHead);
            }
            v_praise_container.setOnClickListener(view -> onLocationClick(pubId, view));
            return;
        }
        // Reached when likers is null or empty, and it clears avatars left by a recycled row.
        v_praise_container.removeAllViews();
        v_praise_container.setOnClickListener(null);
    }

    void onLocationClick(String pubId, View view) {
        presenter.openLocation(pubId);
    }

    private void bindPraiseCount(TextView tv_praise, int likeCount, int isLike) {
        tv_praise.setText(String.valueOf(likeCount));
        // Only is_like equal to 1 selects the _p icon; any other value shows the _n icon.
        if (isLike == 1) {
            tv_praise.setCompoundDrawables(DensityUtil.getDrawable(R.drawable.icon_flow_like_p, context), null, null, null);
        } else {
            tv_praise.setCompoundDrawables(DensityUtil.getDrawable(R.drawable.icon_flow_like_n, context), null, null, null);
        }
    }

    private void bindLocation(TextView tv_location, String location) {
        if (TextUtils.isEmpty(location)) {
            // INVISIBLE rather than GONE keeps the location's space in the layout.
            tv_location.setVisibility(View.INVISIBLE);
        } else {
            tv_location.setVisibility(View.VISIBLE);
            tv_location.setText(location);
        }
    }

    private void bindImages(FeedGridImageView fgv_feed_images, final Feed.Pub feedPub, final int position) {
        // A null or empty image list hides the grid and clears its listener so a recycled row
        // cannot open stale images.
        if (feedPub.extra.images == null || feedPub.extra.images.size() <= 0) {
            fgv_feed_images.setOnItemClickListener(null);
            fgv_feed_images.setVisibility(View.GONE);
            return;
        }
        fgv_feed_images.setVisibility(View.VISIBLE);
        fgv_feed_images.setExtra(feedPub.extra);
        fgv_feed_images.setOnItemClickListener(imagePosition -> onImageClick(position, feedPub, imagePosition));
    }

    void onImageClick(int itemPosition, Feed.Pub feedPub, int imagePosition) {
        // Remembers which row opened the viewer so loadFullImage can mark it later; only the
        // latest tap is kept.
        pendingPosition = itemPosition;
        presenter.openImages(feedPub.extra.images, imagePosition);
    }

    public void loadFullImage() {
        // The range check excludes the footer index, which equals size, and indexes left stale by
        // list changes. For example, pendingPosition 3 with 5 items marks item 3, redraws row 3
        // and then resets to -1, so a second call does nothing.
        if (pendingPosition >= 0 && pendingPosition < size()) {
            getItem(pendingPosition).extra.shoudLoadFullImage = true;
            notifyItemChanged(pendingPosition);
            pendingPosition = -1;
        }
    }

    static class FeedViewHolder extends BaseViewHolder {
        @Bind(R.id.tv_title)
        TextView tv_title;
        @Bind(R.id.tv_create_time)
        TextView tv_create_time;
        @Bind(R.id.v_expandable_textView)
        ExpandableTextView v_expandable_textView;
        @Bind(R.id.tv_location)
        TextView tv_location;
        @Bind(R.id.tv_praise)
        TextView tv_praise;
        @Bind(R.id.v_praise_container)
        LinearLayout v_praise_container;
        @Bind(R.id.tv_say_hello)
        TextView tv_say_hello;
        @Bind(R.id.fgv_feed_images)
        FeedGridImageView fgv_feed_images;
        @Bind(R.id.v_feed_title)
        View v_feed_title;
        @Bind(R.id.v_action_more)
        View v_action_more;

        public FeedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
