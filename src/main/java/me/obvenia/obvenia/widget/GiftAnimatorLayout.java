/*
 * Shows two stacked gift-animation rows and sends incoming combo gifts to them. A gift goes to the
 * row that already remembers its combo_id. Otherwise it goes to the row with the shorter queue of
 * that kind, and then an idle row is told to show its next gift. Each row keeps separate queues
 * and remembered ids for self gifts and for other users' gifts, so the two add methods share only
 * the idle-row check. Tapping a row reports the uid of the gift it is showing to the registered
 * listener.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import me.obvenia.obvenia.model.live.ComboGiftModel;

public class GiftAnimatorLayout extends LinearLayout {

	private GiftAnimatorItemView itemViewTwo;

	private GiftAnimatorItemView itemViewOne;

	private GiftItemClickListener itemClickListener;

	public GiftAnimatorLayout(Context context) {
		super(context);
		initViews();
	}

	public GiftAnimatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GiftAnimatorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public void initViews(){
		setOrientation(VERTICAL);
		itemViewOne = new GiftAnimatorItemView(getContext());
		itemViewTwo = new GiftAnimatorItemView(getContext());
		// itemViewTwo is added first, so in this vertical layout it sits above itemViewOne.
		this.addView(itemViewTwo);
		this.addView(itemViewOne);
		itemViewOne.setOnClickListener(this::onItemOneClick);
		itemViewTwo.setOnClickListener(this::onItemTwoClick);
	}

	/**
	 * Does nothing unless a listener is set and this row has a current gift.
	 */
	void onItemTwoClick(View view) {
		if(itemClickListener != null){
			ComboGiftModel model = itemViewTwo.getCurrentGiftModel();
			if(model != null){
				itemClickListener.onItemClick(model.uid);
			}
		}
	}

	void onItemOneClick(View view) {
		if(itemClickListener != null){
			ComboGiftModel model = itemViewOne.getCurrentGiftModel();
			if(model != null){
				itemClickListener.onItemClick(model.uid);
			}
		}
	}
	
	public void addOtherGift(ComboGiftModel model){
		if(model == null){
			Log.e("Gift", "model == null");
		}else{
			// A row that already remembers this combo_id gets the later gifts of the same combo.
			// Only combos placed by the size comparison below are remembered.
			if(itemViewOne.hasOtherGiftId(model.combo_id)){
				itemViewOne.enqueueOtherGift(model);
			}else if(itemViewTwo.hasOtherGiftId(model.combo_id)){
				itemViewTwo.enqueueOtherGift(model);
			}else if(itemViewOne.getOtherGiftQueueSize() <= itemViewTwo.getOtherGiftQueueSize()){
				itemViewOne.enqueueOtherGift(model);
				itemViewOne.rememberOtherGiftId(model.combo_id);
			}else{
				itemViewTwo.enqueueOtherGift(model);
				itemViewTwo.rememberOtherGiftId(model.combo_id);
			}
			// Only one row is started per call, and itemViewOne is preferred when both are idle.
			if(!itemViewOne.isAnimating()){
				itemViewOne.showNextGift();
			}else if(!itemViewTwo.isAnimating()){
				itemViewTwo.showNextGift();
			}
		}
	}
	
	public void addSelfGift(ComboGiftModel model){
		if(model == null){
			Log.e("Gift", "model == null");
		}else{
			if(itemViewOne.hasSelfGiftId(model.combo_id)){
				itemViewOne.enqueueSelfGift(model);
			}else if(itemViewTwo.hasSelfGiftId(model.combo_id)){
				itemViewTwo.enqueueSelfGift(model);
			}else if(itemViewOne.getSelfGiftQueueSize() <= itemViewTwo.getSelfGiftQueueSize()){
				itemViewOne.enqueueSelfGift(model);
				itemViewOne.rememberSelfGiftId(model.combo_id);
			}else{
				itemViewTwo.enqueueSelfGift(model);
				itemViewTwo.rememberSelfGiftId(model.combo_id);
			}
			if(!itemViewOne.isAnimating()){
				itemViewOne.showNextGift();
			}else if(!itemViewTwo.isAnimating()){
				itemViewTwo.showNextGift();
			}
		}
	}
	
	/**
	 * Both rows stay attached; only their gift state is released.
	 */
	public void clearGifts(){
		itemViewOne.release();
		itemViewTwo.release();
	}
	
	public interface GiftItemClickListener{
		public void onItemClick(int uid);
	}
	
	public void setGiftAnimItemClickListener(GiftItemClickListener listener){
		this.itemClickListener = listener;
	}
}
