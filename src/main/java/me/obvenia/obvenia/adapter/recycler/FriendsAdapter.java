/*
 * Renders the friends list as header and friend rows and passes taps to the FriendsPresenter. An
 * item with a null user marks the header: getItemType returns 1 for it and createItemViewHolder
 * inflates a HeaderHolder. Items with a user get type 0 and a FriendsViewHolder. The header shows
 * focusCount and showFocusTips, which updateFocus changes before redrawing position 0. Friend rows
 * show the avatar, a gender colour, a display name where the app's remark wins, a constellation or
 * country flag, the sign-in time and a price icon.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.FriendModel;
import me.obvenia.obvenia.presenter.FriendsPresenter;
import me.obvenia.obvenia.util.TimeUtils;
import me.obvenia.obvenia.widget.BaseViewHolder;

public class FriendsAdapter extends BaseAdapter<FriendModel.Friend,BaseViewHolder> {

	/**
	 * Resolved once in the constructor so that binding does not look the colors up for every row.
	 */
	private int maleColor, femaleColor;

	private FriendsPresenter presenter;

	private int focusCount;
	private boolean showFocusTips;
	private boolean flag = false;

	/**
	 * The application context is cast to ObveniaApp, so construction fails with a
	 * ClassCastException under any other application class.
	 */
	private ObveniaApp app;

	public FriendsAdapter(Context context ,FriendsPresenter presenter) {
		super(context);
		maleColor = ContextCompat.getColor(context, R.color.c_list_male);
		femaleColor = ContextCompat.getColor(context, R.color.c_list_female);
		this.presenter = presenter;
		this.app = (ObveniaApp) context.getApplicationContext();
	}

	@Override
	public int getLoadMoreViewType() {
		// Load-more rows use type 2, which keeps them apart from friend rows (0) and the header
		// (1).
		return 2;
	}

	@Override
	public int getItemType(int position) {
		FriendModel.Friend item = (FriendModel.Friend) getItem(position);
		// an entry without user data is the header row
		if(item.user == null){
			return 1;
		}
		return 0;
	}

	@Override
	public void bindViewHolder(BaseViewHolder holder, int position) {
		// The holder's class decides the branch. It agrees with the item because
		// createItemViewHolder builds a HeaderHolder only for type 1.
		if(holder instanceof HeaderHolder){
			HeaderHolder h = (HeaderHolder) holder;
			h.tv_focus_count.setText(String.valueOf(focusCount));
			if (showFocusTips) {
				h.iv_focus_tips.setVisibility(View.VISIBLE);
			} else {
				h.iv_focus_tips.setVisibility(View.GONE);
			}
			h.rl_focus_list.setOnClickListener(v -> onFocusListClick(v));
		}else{
			FriendsViewHolder h = (FriendsViewHolder) holder;
			FriendModel.Friend item = getItem(position);
			Glide.with(context)
			.load(item.user.avatar_thumbnail)
			.a(R.drawable.ic_default_avatar)
			.b(R.drawable.ic_default_avatar)
			.a(new jp.a.a.a.b_2(context, 10, 0))
			.d()
			.into(h.iv_uface);
			// Only gender 2 gets the female color; any other value, 0 included, falls back to the
			// male color.
			if (item.user.gender == 2) {
				h.v_gender_indicator.setBackgroundColor(femaleColor);
			} else {
				h.v_gender_indicator.setBackgroundColor(maleColor);
			}
			h.tv_uname.setText(resolveName(item.user.uid, item.user.name));
			h.tv_des.setText(item.user.slogan);
			if(presenter.isJackEnabled()){
				// With the feature on, any country code other than "CN", null included, replaces
				// the constellation with a flag. getCountryFlagRes receives icon_default_jack as
				// its second argument.
				if (item.user != null && !"CN".equals(item.user.country_code)) {
					h.tv_gender_constellation.setVisibility(View.GONE);
					h.iv_jack.setVisibility(View.VISIBLE);
					int resId = presenter.getCountryFlagRes(item.user.country_code, R.drawable.icon_default_jack);
					h.iv_jack.setImageResource(resId);
				} else {
					h.tv_gender_constellation.setVisibility(View.VISIBLE);
					h.iv_jack.setVisibility(View.GONE);
					h.tv_gender_constellation.setText(TimeUtils.getConstellation(item.user.birthday));
				}
			}else{
				h.tv_gender_constellation.setVisibility(View.VISIBLE);
				h.iv_jack.setVisibility(View.GONE);
				h.tv_gender_constellation.setText(TimeUtils.getConstellation(item.user.birthday));
			}
			h.tv_signtime.setText(TimeUtils.formatRelativeTime(item.signin_time));
			//价格
			if(item.user.price > 0){
				h.iv_price_icon.setVisibility(View.VISIBLE);
			}else{
				h.iv_price_icon.setVisibility(View.GONE);
			}
			// Listeners are reset on every bind and capture this item, so a recycled row never
			// acts on the friend it showed before.
			h.iv_quick_call.setOnClickListener(v -> onQuickCallClick(item, v));
			h.itemView.setOnClickListener(v -> onAvatarClick(item, v));
			// onAvatarLongClick returns true, which consumes the long press so the row's click
			// listener does not also fire.
			h.itemView.setOnLongClickListener(v -> onAvatarLongClick(item, v));
		}
	}
	void onFocusListClick(View v) {
		presenter.openFocusList();
	}

	void onQuickCallClick(FriendModel.Friend item, View view) {
		presenter.startCall(item.user.uid);
	}

	void onAvatarClick(FriendModel.Friend item, View view) {
		presenter.openProfile(item.user.uid);
	}

	boolean onAvatarLongClick(FriendModel.Friend item, View view) {
		presenter.showFriendMenu(item);
		return true;
	}

	/**
	 * A non-empty remark stored for uid takes precedence; a null or empty remark falls back to
	 * orgName.
	 */
	private String resolveName(int uid, String orgName) {
		String remark = app.getRemark(uid);
		if (!TextUtils.isEmpty(remark)) {
			return remark;
		}
		return orgName;
	}

	@Override
	public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		BaseViewHolder h;
		if(viewType == 1){
			View headerView = inflater.inflate(R.layout.layout_friends_herader, parent, false);
			h = new HeaderHolder(headerView);
		}else{
			h = new FriendsViewHolder(inflater.inflate(R.layout.pwcontacts_item, parent, false));
		}
		return h;
	}

	/**
	 * A negative count keeps the previous focusCount, while showFocusTips is always updated.
	 * Position 0, where the header is expected, is refreshed only when the list has items.
	 */
	public void updateFocus(int count, boolean showFocusTips) {
		if (count >= 0) {
			this.focusCount = count;
		}
		this.showFocusTips = showFocusTips;
		if(size() != 0){
			notifyItemChanged(0);
		}
	}

	static class FriendsViewHolder extends BaseViewHolder{

		@Bind(R.id.iv_uface)
		ImageView iv_uface;
		@Bind(R.id.iv_quick_call)
		ImageView iv_quick_call;
		@Bind(R.id.tv_uname)
		TextView tv_uname;
		@Bind(R.id.tv_signtime)
		TextView tv_signtime;
		@Bind(R.id.tv_des)
		TextView tv_des;
		@Bind(R.id.iv_price_icon)
		ImageView iv_price_icon;
		@Bind(R.id.tv_gender_constellation)
		TextView tv_gender_constellation;
		@Bind(R.id.v_gender_indicator)
		View			v_gender_indicator;
		@Bind(R.id.iv_jack)
		ImageView iv_jack;

		public FriendsViewHolder(View itemView) {
			super(itemView);
		}
	}

	static class HeaderHolder extends  BaseViewHolder{

		@Bind(R.id.tv_focus_count)
		TextView tv_focus_count;
		@Bind(R.id.iv_focus_tips)
		ImageView iv_focus_tips;
		@Bind(R.id.rl_focus_list)
		View		rl_focus_list;

		public HeaderHolder(View itemView) {
			super(itemView);
		}
	}
}
