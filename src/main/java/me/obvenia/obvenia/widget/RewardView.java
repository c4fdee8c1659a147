/*
 * Panel that shows a reward offer's message and price, with close, tips, refresh and action
 * controls. It removes itself from its parent when closed or acted on. Only the constructor that
 * takes an event inflates the layout. View lookups and the first data bind run later through post,
 * so the view fields stay null until then, and each updater checks for null. Click handlers cast
 * the context to BaseActivity4, so the view must be created with such an activity.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.BaseActivity4;
import me.obvenia.obvenia.fragment.RewardTipsDialog;
import me.obvenia.obvenia.model.agora.AgoraIntentRewardResponseEvent;
import me.obvenia.obvenia.util.DensityUtil;

public class RewardView extends RelativeLayout {

	private TextView messageView;
	private TextView priceView;
	private Button actionButton;
	private TextView refreshPriceView;
	private AgoraIntentRewardResponseEvent rewardEvent;

	
	public RewardView(Context context,AgoraIntentRewardResponseEvent event) {
		super(context);
		this.setupView(event);
	}

	/**
	 * No layout is inflated here, so the view fields stay null and the setters below do nothing.
	 */
	public RewardView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	public RewardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private void setupView(AgoraIntentRewardResponseEvent event){
		setId(R.id.reward_view_id);
		setBackgroundColor(getResources().getColor(R.color.white));
		LayoutInflater.from(this.getContext()).inflate(R.layout.layout_reward_dialog, this, true);
		// Posted runnables run in order, so work that show or postActionText posts later runs
		// after the views have been found.
		this.post(() -> bindEvent(event));
	}

	void bindEvent(AgoraIntentRewardResponseEvent event){
		// Sets rewardEvent to the constructor's event, replacing any event passed to updateData
		// before this ran.
		this.rewardEvent=event;
		this.messageView = (TextView) findViewById(R.id.tv_reward_message);
		this.priceView = (TextView) findViewById(R.id.tv_reward_price);
		this.actionButton = (Button) findViewById(R.id.btn_reward_action);
		this.refreshPriceView = (TextView) findViewById(R.id.tv_refresh_reward_price);
		this.updateData(rewardEvent);
		
		
		findViewById(R.id.iv_reward_close).setOnClickListener(this::onCloseClick);
		findViewById(R.id.iv_reward_tips).setOnClickListener(this::onTipsClick);
		this.refreshPriceView.setOnClickListener(this::onRefreshClick);
		findViewById(R.id.btn_reward_action).setOnClickListener(this::onActionClick);
	}

	void onCloseClick(View view){
		this.dismiss();
		
	}
	
	void onTipsClick(View view){
		RewardTipsDialog.newInstance()
				.showDialog(((BaseActivity4) getContext()).getSupportFragmentManager(), "RewardDialogTipsFragment");
		
	}

	void onRefreshClick(View view){
		((BaseActivity4) this.getContext()).refreshRewardPrice();
		
	}
	
	/**
	 * Reports the current rewardEvent to the activity, then the panel removes itself.
	 */
	void onActionClick(View view){

		((BaseActivity4) this.getContext()).onRewardAction(rewardEvent);
		this.dismiss();
		
	}
	
	/**
	 * Requires the view to be attached to a ViewGroup parent.
	 */
	private void dismiss(){
		((ViewGroup) this.getParent()).removeView(this);
	}
	
	public void show(){
		this.post(this::hideRefreshPrice);
	}
	
	void hideRefreshPrice(){
		if(this.refreshPriceView!=null){
			// INVISIBLE keeps the refresh view's space in the layout.
			this.refreshPriceView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void updateData(AgoraIntentRewardResponseEvent event){
		if(event!=null){
			this.rewardEvent=event;
			if(this.priceView!=null){
				this.priceView.setText(TextUtils.isEmpty(event.money_format)?"":event.money_format);
				this.priceView.setCompoundDrawables(DensityUtil.getDrawable(R.drawable.icon_unit_kouliang, this.getContext()), null, null, null);
				// The padding is 4 raw pixels at any screen density.
				this.priceView.setCompoundDrawablePadding(4);
				}
			if(this.messageView!=null){
				this.messageView.setText(TextUtils.isEmpty(event.msg)?"":event.msg);
			}
		}
		
	}
	
	public void postActionText(String text){
		this.post(() -> setActionText(text));
		
	}
	
	void setActionText(String text){
		if(this.actionButton!=null){
			this.actionButton.setText(text);
		}
	}
}
