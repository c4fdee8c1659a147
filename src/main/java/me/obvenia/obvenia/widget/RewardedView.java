/*
 * Shows a reward notice as a white overlay built from layout_rewarded_dialog. The event
 * constructor inflates the layout into this view, then a posted task finds the children, fills in
 * avatar, sender, message and amount, and wires up both buttons. Both buttons detach the view from
 * its parent. The second button first calls onRewardToYou on the context, which must be a
 * BaseActivity4.
 */
package me.obvenia.obvenia.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.BaseActivity4;
import me.obvenia.obvenia.model.agora.AgoraRewardedEvent;
import me.obvenia.obvenia.util.DensityUtil;

public class RewardedView extends FrameLayout{

	private ImageView avatarView;
	private TextView fromText;
	private TextView messageText;
	private TextView priceText;

	/**
	 * Only this constructor builds content; views made through the AttributeSet constructors stay
	 * empty because initView is never called.
	 */
	public RewardedView(Context context, AgoraRewardedEvent event) {
		super(context);
		initView(event);
	}
	
	public RewardedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RewardedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initView(AgoraRewardedEvent event) {
		setId(R.id.rewarded_view_id);
		setBackgroundColor(getResources().getColor(R.color.white));
		LayoutInflater.from(getContext()).inflate(R.layout.layout_rewarded_dialog, this, true);
		// Binding runs in a later pass of the UI message queue, so the four view fields stay null
		// until then, and fillEvent must not be called before that.
		post(() -> bindViews(event));
	}

	void bindViews(AgoraRewardedEvent event) {
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		fromText = (TextView) findViewById(R.id.tv_reward_from);
		messageText = (TextView) findViewById(R.id.tv_reward_message);
		priceText = (TextView) findViewById(R.id.tv_reward_price);
		fillEvent(event);
		findViewById(R.id.iv_reward_close).setOnClickListener(v -> onCloseClick(v));
		findViewById(R.id.btn_reward_toyou).setOnClickListener(v -> onToYouClick(v));
	}

	void onCloseClick(View v) {
		removeSelf();
	}

	void onToYouClick(View v) {
		((BaseActivity4) getContext()).onRewardToYou();
		removeSelf();
	}

	public void fillEvent(AgoraRewardedEvent event) {
		// isDestroyed only exists from API 17, so below that the avatar always loads; on newer
		// versions Glide is skipped for a destroyed activity, but the texts are still set.
		if(isActivityAlive((BaseActivity4) getContext())) {
			Glide.with(getContext()).load(event.remote_avatar).into(avatarView);
		}
		fromText.setText(event.nick_name);
		messageText.setText(event.msg);
		priceText.setText(event.money_format);
		priceText.setCompoundDrawables(DensityUtil.getDrawable(R.drawable.icon_unit_kouliang, getContext()), null, null, null);
		priceText.setCompoundDrawablePadding(4);
	}

	private void removeSelf() {
		((ViewGroup)getParent()).removeView(this);
	}

	private boolean isActivityAlive(Activity activity) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
	}
}
