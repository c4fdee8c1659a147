/*
 * Fills feed post rows of a recycler list from Feed.Pub items and passes taps on them to the
 * FeedFlowPresenter. The base adapter calls createItemViewHolder, which inflates a row and fixes
 * the title bar's visibility once from presenter.shouldHideTitle(). It then calls bindViewHolder,
 * which casts the holder to FlowViewHolder and runs bindItem. Because holders are reused across
 * items, bindItem resets text, visibility and each listener on every bind. Click handlers capture
 * the item and position at bind time and hand them to the presenter, which does the image loading,
 * navigation and liking.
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
import me.obvenia.obvenia.presenter.FeedFlowPresenter;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.TimeUtils;
import me.obvenia.obvenia.widget.BaseViewHolder;
import me.obvenia.obvenia.widget.ExpandableTextView;
import me.obvenia.obvenia.widget.FeedGridImageView;

public class FeedFlowAdapter extends BaseAdapter {

	private FeedFlowPresenter presenter;

	@Override
	public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		return createFlowViewHolder(parent,viewType);
	}

	@Override
	public void bindViewHolder(BaseViewHolder h, int position) {
		bindItem((FlowViewHolder) h, position);
	}

	public FeedFlowAdapter(Context context, FeedFlowPresenter presenter) {
		super(context);
		this.presenter = presenter;
	}

	/**
	 * Load-more rows use type 1, which keeps them apart from the single item type 0 that
	 * getItemType returns for every position.
	 */
	@Override
	public int getLoadMoreViewType() {
		return 1;
	}

	@Override
	public int getItemType(int position) {
		return 0;
	}

	public void bindItem(FlowViewHolder holder, int position) {
		// getItem is untyped here, so every position is assumed to hold a Feed.Pub; a different
		// object would fail this cast.
		final Feed.Pub item = (Feed.Pub) getItem(position);
		presenter.loadImage(item.user.avatar_thumbnail, holder.iv_avatar);
		holder.iv_avatar.setOnClickListener(v -> onAvatarClick(item, v));
		holder.tv_name.setText(item.user.name);
		bindTitle(holder, item);
		bindTopic(holder.tv_title, item);
		// The factor 1000L makes the product long. If create_time were an int, plain 1000 would
		// overflow for any value above 2,147,483.
		holder.tv_create_time.setText(TimeUtils.formatTime(item.create_time * 1000L));
		holder.v_expandable_textView.setText(item.content, item.extra.replaces);
		// A fresh listener is attached on each bind, so mention, hashtag and link taps forward the
		// tapped text for whatever item the holder now shows.
		holder.v_expandable_textView.setOnTextClickListener(new ExpandableTextView.OnTextClickListener() {

			@Override
			public void onMentionClick(String text) {
				presenter.openMention(text);
			}

			@Override
			public void onHashtagClick(String text) {
				presenter.openHashtag(text);
			}

			@Override
			public void onLinkClick(String text) {
				presenter.openLink(text);
			}

		});
		bindLocation(holder.tv_location, item.location);
		bindImages(holder.fgv_feed_images, item, position);
		bindPraise(holder.tv_praise, item.like_number, item.is_like);
		// position is the one captured at bind time, and it is passed to praisePub together with
		// the post id and the author uid.
		holder.tv_praise.setOnClickListener(v -> onPraiseClick(item, position, v));
		bindLikers(holder.v_praise_container, item.id, item.likers, item.user.uid);
		bindSayHello(holder.tv_say_hello, item);
		bindActionMore(holder.v_action_more, item, position);
	}

	void onSayHelloClick(Feed.Pub item, View v) {
		presenter.sayHello(item.user.uid);
	}

	void onActionMoreClick(Feed.Pub item, int position, View v) {
		presenter.showActionMenu(item, position);
	}

	private void bindTitle(FlowViewHolder holder, final Feed.Pub item) {
		// The visibility was fixed when the holder was created, so a hidden title bar only needs
		// its listener cleared; the tag and arrow are left untouched.
		if (holder.v_feed_title.getVisibility() == View.GONE) {
			holder.v_feed_title.setOnClickListener(null);
		} else {
			// A pinned post (is_top == 1) shows the right tag in place of the arrow; any other
			// value shows the arrow.
			if (item.is_top == 1) {
				holder.v_tag_right.setVisibility(View.VISIBLE);
				holder.v_arrow_right.setVisibility(View.GONE);
			} else {
				holder.v_tag_right.setVisibility(View.GONE);
				holder.v_arrow_right.setVisibility(View.VISIBLE);
			}
			// Without a topic the bar is not clickable, which also keeps onTopicClick from reading
			// a null topic.
			holder.v_feed_title.setOnClickListener(item.topic != null ? v -> onTopicClick(item, v) : null);
		}
	}

	void onTopicClick(Feed.Pub item, View v) {
		presenter.openTopic(item.topic.id, item.topic.content);
	}

	private void bindTopic(TextView tv_title, final Feed.Pub item) {
		if (item.topic != null) {
			// For example, topic content "travel" is shown as "#travel". A null topic clears the
			// text so a recycled row keeps no old topic.
			tv_title.setText("#" + item.topic.content);
		} else {
			tv_title.setText(null);
		}
	}

	public FlowViewHolder createFlowViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.feed_flow_item, parent, false);
		View v_feed_title = itemView.findViewById(R.id.v_feed_title);
		// This is decided per created holder, not per bind, and bindTitle relies on the resulting
		// visibility to choose its branch.
		if (presenter.shouldHideTitle()) {
			v_feed_title.setVisibility(View.GONE);
		} else {
			v_feed_title.setVisibility(View.VISIBLE);
		}
		return new FlowViewHolder(itemView);
	}

	private void bindActionMore(View v_action_more, Feed.Pub item, int position) {
		v_action_more.setOnClickListener(v -> onActionMoreClick(item, position, v));
	}

	void onPraiseClick(Feed.Pub item, int position, View v) {
		presenter.praisePub(item.id, item.user.uid, position);
	}

	private void bindSayHello(TextView tv_say_hello, final Feed.Pub item) {
		// Authors the viewer already follows get no say-hello button: the view is hidden and its
		// listener dropped.
		if (presenter.isFollowing(item.user.uid)) {
			tv_say_hello.setOnClickListener(null);
			tv_say_hello.setVisibility(View.GONE);
		} else {
			tv_say_hello.setVisibility(View.VISIBLE);
			tv_say_hello.setOnClickListener(v -> onSayHelloClick(item, v));
		}
	}

	void onAvatarClick(Feed.Pub item, View v) {
		presenter.openFeedDetail(item);
	}

	private void bindLikers(LinearLayout v_praise_container, String pubId, List<Feed.Pub.Liker> likers, int uid) {
		// Liker avatars appear only when the post's author is followed and the list is non-empty.
		// Otherwise the container is emptied and made unclickable.
		if (presenter.isFollowing(uid) && likers != null && likers.size() > 0) {
			// Clearing first is needed because a reused holder may still contain avatars from a
			// previous item.
			v_praise_container.removeAllViews();
			// show at most three liker avatars
			for (int i = 0; i < likers.size(); i++) {
				// With five likers, indices 0, 1 and 2 each add a 36 by 36 pixel ImageView, and
				// the last two of them get a left margin of 12. At i = 3 the loop reaches the
				// break.
				if (i <= 2) {
					Feed.Pub.Liker liker = likers.get(i);
					ImageView iv_avatar = new ImageView(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(36, 36);
					if (i > 0) {
						params.setMargins(12, 0, 0, 0);
					}
					v_praise_container.addView(iv_avatar, params);
					presenter.loadImage(liker.avatar_thumbnail, iv_avatar);
				} else {
					break;
				}
			}
			// Tapping the avatar row calls presenter.openText with the post id.
			v_praise_container.setOnClickListener(v -> onTextClick(pubId, v));
		} else {
			v_praise_container.removeAllViews();
			v_praise_container.setOnClickListener(null);
		}
	}

	void onTextClick(String pubId, View v) {
		presenter.openText(pubId);
	}

	private void bindLocation(TextView tv_location, String location) {
		// A null or empty location uses INVISIBLE, which keeps the view's space in the layout. The
		// old text is not cleared but stays hidden.
		if (TextUtils.isEmpty(location)) {
			tv_location.setVisibility(View.INVISIBLE);
		} else {
			tv_location.setVisibility(View.VISIBLE);
			tv_location.setText(location);
		}
	}

	private void bindImages(FeedGridImageView feedGridImageView, final Feed.Pub item, int position) {
		// A null or empty image list hides the grid and drops its listener. extra itself is read
		// without a null check, as bindItem also reads extra.replaces.
		if (item.extra.images == null || item.extra.images.size() <= 0) {
			feedGridImageView.setOnItemClickListener(null);
			feedGridImageView.setVisibility(View.GONE);
		} else {
			feedGridImageView.setVisibility(View.VISIBLE);
			feedGridImageView.setExtra(item.extra);
			// The grid reports the tapped index, and previewImages receives it together with the
			// full image list.
			feedGridImageView.setOnItemClickListener(index -> onImageClick(item, index));
		}
	}

	void onImageClick(Feed.Pub item, int position) {
		presenter.previewImages(item.extra.images, position);
	}

	private void bindPraise(TextView tv_praise, int likeNumber, int isLike) {
		tv_praise.setText(String.valueOf(likeNumber));
		// Only is_like == 1 picks icon_flow_like_p; any other value picks icon_flow_like_n.
		// setCompoundDrawables draws with each drawable's existing bounds, so the drawable
		// returned by DensityUtil.getDrawable needs bounds set to be visible.
		if (isLike == 1) {
			tv_praise.setCompoundDrawables(DensityUtil.getDrawable(R.drawable.icon_flow_like_p, context), null, null, null);
		} else {
			tv_praise.setCompoundDrawables(DensityUtil.getDrawable(R.drawable.icon_flow_like_n, context), null, null, null);
		}
	}

	public void clear2() {
	}

	static class FlowViewHolder extends BaseViewHolder {

		@Bind(R.id.v_tag_right)
		View		v_tag_right;
		@Bind(R.id.v_arrow_right)
		ImageView v_arrow_right;
		@Bind(R.id.iv_avatar)
		ImageView iv_avatar;
		@Bind(R.id.tv_name)
		TextView tv_name;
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

		public FlowViewHolder(View itemView) {
			super(itemView);
		}
	}
}
