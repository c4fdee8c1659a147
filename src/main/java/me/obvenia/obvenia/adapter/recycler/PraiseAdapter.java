/*
 * Shows a list of users who praised something, using a single view type. Each row gets the user's
 * avatar thumbnail through Glide, the name and the formatted praise time, and tapping a row opens
 * that user's profile. The holder's views are declared with @Bind and filled in by the matching
 * ViewBinder.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.PraiseModel;
import me.obvenia.obvenia.util.TimeUtils;
import me.obvenia.obvenia.util.UserProfileNavigator;
import me.obvenia.obvenia.widget.BaseViewHolder;

public class PraiseAdapter extends BaseAdapter<PraiseModel.User, BaseViewHolder> {

	private Context context2;

	public PraiseAdapter(Context context) {
		super(context);
		context2 = context;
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
		// The cast holds because there is one item type and createViewHolder only makes
		// PraiseViewHolder.
		final PraiseViewHolder holder2 = (PraiseViewHolder) h;
		final PraiseModel.User user = getItem(position);
		Glide.with(context2).load(user.avatar_thumbnail).into(holder2.iv_uface);
		holder2.tv_uname.setText(user.name);
		// like_time is in seconds
		holder2.tv_praise_time.setText(TimeUtils.formatTime(user.like_time * 1000L));
		holder2.itemView.setOnClickListener(v -> openUserProfile(user, v));
	}


	void openUserProfile(PraiseModel.User user, View view) {
		// The base adapter's context is cast to Activity, so the adapter must be built with an
		// Activity for a row tap to work.
		UserProfileNavigator.from((Activity) context).uid(user.uid).start();
	}

	@Override
	public PraiseViewHolder createViewHolder(ViewGroup parent, int viewType) {
		return new PraiseViewHolder(inflater.inflate(R.layout.pwpraise_item, parent, false));
	}

	static final class PraiseViewHolder extends BaseViewHolder {
		@Bind(R.id.iv_uface)
		ImageView iv_uface;
		@Bind(R.id.tv_uname)
		TextView tv_uname;
		@Bind(R.id.tv_praise_time)
		TextView tv_praise_time;


		public PraiseViewHolder(View itemView) {
			super(itemView);
		}
	}

}
