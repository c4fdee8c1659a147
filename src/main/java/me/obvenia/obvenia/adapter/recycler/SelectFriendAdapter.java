/*
 * Lists friends for selection, using one view type. Each row shows the friend's avatar, a
 * gender-colored indicator and a display name, and a tap hands the friend's user to the
 * SelectFriendPresenter. The avatar is loaded as a bitmap into a custom target. The image view's
 * tag under R.id.iv_avatar records which URL the row currently wants, so late loads for a recycled
 * row are dropped. Both colors are resolved once in the constructor.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import de.hdodenhof.circleimageview.CircleImageView;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.FriendModel.Friend;
import me.obvenia.obvenia.presenter.SelectFriendPresenter;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.widget.BaseViewHolder;

public class SelectFriendAdapter extends BaseAdapter<Friend, BaseViewHolder> {
	private final int maleColor;
	private final int femaleColor;
	private Context context2;
	private SelectFriendPresenter presenter;

	public SelectFriendAdapter(Context context, SelectFriendPresenter presenter) {
		super(context);
		// Resolving the colors here means binding a row only sets an int color that is already
		// known.
		this.maleColor = ContextCompat.getColor(context, R.color.c_list_male);
		this.femaleColor = ContextCompat.getColor(context, R.color.c_list_female);
		this.presenter = presenter;
		this.context2 = context;
	}

	@Override
	public int getItemType(int position) {
		return 0;
	}

	@Override
	public int getItemViewTypeCount() {
		return 1;
	}

	@Override
	public void bindItem(BaseViewHolder h, int position) {
		// Any other holder type is skipped without effect; createViewHolder only makes
		// FriendViewHolder.
		if (h instanceof FriendViewHolder) {
			final FriendViewHolder holder = (FriendViewHolder) h;
			final Friend friend = getItem(position);
			// A friend without a user gets no avatar, color or name, so a recycled
			// holder keeps whatever it showed before; its click listener is cleared.
			holder.itemView.setOnClickListener(null);
			// Clearing the tag first means a pending load from this holder's previous friend no
			// longer matches, so it will not overwrite the row.
			holder.iv_avatar.setTag(R.id.iv_avatar, null);
			if (friend.user != null) {
				final String avatar = friend.user.avatar_thumbnail;
				holder.iv_avatar.setTag(R.id.iv_avatar, avatar);
				// With an empty avatar URL no load starts, and the row shows the default avatar.
				if (!TextUtils.isEmpty(avatar)) {
					// The target sets the decoded bitmap onto the holder's image view if the holder still shows this avatar.
					Glide.with(context).load(avatar).asBitmap().into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
							if (avatar.equals(holder.iv_avatar.getTag(R.id.iv_avatar))) {
								holder.iv_avatar.setImageBitmap(resource);
							}
						}

						@Override
						public void a(Drawable drawable) {
							super.a(drawable);
							if (avatar.equals(holder.iv_avatar.getTag(R.id.iv_avatar))) {
								holder.iv_avatar.setImageResource(R.drawable.ic_default_avatar);
							}
						}
					});
				} else {
					holder.iv_avatar.setImageResource(R.drawable.ic_default_avatar);
				}
				// gender 2 is shown in the female color, anything else in the male color
				if (friend.user.gender == 2) {
					holder.v_gender_indicator.setBackgroundColor(femaleColor);
				} else {
					holder.v_gender_indicator.setBackgroundColor(maleColor);
				}
				String displayName = BackgroundUploader.buildDisplayName(Integer.valueOf(friend.user.uid), friend.user.name, context);
				holder.tv_nickname.setText(displayName);
				// The listener is set only for friends with a user, so a tap never passes a null
				// friend.user to onFriendClick.
				holder.itemView.setOnClickListener(v -> onFriendClick(friend, v));
			}
		}
	}

	void onFriendClick(Friend friend, View v) {
		presenter.selectFriend(friend.user);
	}

	@Override
	public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
		return new FriendViewHolder(inflater.inflate(R.layout.select_friend_item, parent, false));
	}

	class FriendViewHolder extends BaseViewHolder {
		@Bind(R.id.iv_avatar)
		CircleImageView iv_avatar;
		@Bind(R.id.tv_nickname)
		TextView tv_nickname;
		@Bind(R.id.v_gender_indicator)
		View v_gender_indicator;

		public FriendViewHolder(View itemView) {
			super(itemView);
		}
	}

}
