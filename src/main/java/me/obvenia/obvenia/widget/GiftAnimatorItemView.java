/*
 * Shows gift notifications one at a time as a banner that slides in, bounces a combo counter and
 * fades out, and queues gifts that arrive meanwhile. Callers add gifts to a self queue or an other
 * queue and call showNextGift; the self queue is polled first wherever a gift is taken. The
 * animator sets chain through their listeners: slide-in, then a combo bounce that repeats while
 * the next queued gift belongs to the same combo, then a delayed fade-out whose end shows the next
 * gift. The id sets only store ids and answer lookups for callers, and release tears everything
 * down.
 */
package me.obvenia.obvenia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.g_2;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.live.ComboGiftModel;

public class GiftAnimatorItemView extends RelativeLayout {

    private AnimatorSet slideInAnimator;
    private AnimatorSet comboScaleAnimator;
    private AnimatorSet comboPulseAnimator;
    private AnimatorSet slideOutAnimator;

    private TextView describeView;
    private TextView comboView;
    private CircleImageView portraitView;
    private ImageView giftImageView;
    private TextView nameView;
    private ComboGiftModel currentGiftModel;

    /**
     * Pending gifts; selfGiftQueue is always polled before otherGiftQueue.
     */
    private LinkedList<ComboGiftModel> otherGiftQueue;
    private LinkedList<ComboGiftModel> selfGiftQueue;
    /**
     * Combo ids recorded through rememberOtherGiftId and rememberSelfGiftId and queried with the
     * has methods; nothing in this class reads them for display.
     */
    private HashSet<String> otherGiftIds;
    private HashSet<String> selfGiftIds;

    /**
     * Negative width of the view, set once the view is laid out; at this offset the banner sits
     * one full width to the left of its place.
     */
    private int hiddenTranslationX;

    /**
     * True from the start of a slide-in until the fade-out ends, so callers can tell whether to
     * call showNextGift or only enqueue.
     */
    private boolean animating = false;

    public GiftAnimatorItemView(Context context) {
        super(context);
        initView(context);
    }

    public GiftAnimatorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GiftAnimatorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(me.obvenia.obvenia.R.layout.layout_live_gift_anim_item, this, true);
        portraitView = (CircleImageView) findViewById(me.obvenia.obvenia.R.id.iv_portrait);
        nameView = (TextView) findViewById(R.id.tv_name);
        describeView = (TextView) findViewById(me.obvenia.obvenia.R.id.tv_gift_name);

        giftImageView = (ImageView) findViewById(me.obvenia.obvenia.R.id.iv_gift_avatar);
        ViewGroup.LayoutParams lp = giftImageView.getLayoutParams();
        // 66 dp wide with a 158:111 aspect ratio. For example, at 3 px per dp the image is 198 px
        // wide and 198*111/158 = 139 px high after integer division.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
        lp.height = lp.width * 111 / 158;
        giftImageView.setLayoutParams(lp);

        comboView = (TextView) findViewById(me.obvenia.obvenia.R.id.tv_combo);
        // The combo text starts at four times its size, which matches the start value of both
        // combo animators.
        comboView.setScaleX(4);
        comboView.setScaleY(4);

        otherGiftQueue = new LinkedList<ComboGiftModel>();
        selfGiftQueue = new LinkedList<ComboGiftModel>();
        otherGiftIds = new HashSet<String>(128);
        selfGiftIds = new HashSet<String>(128);

        // animators need the measured size, so they are built after layout
        this.post(this::initAnimators);
    }

    /**
     * Until this posted call has run, every animator field is null, so showNextGift must not be
     * called before it.
     */
    final void initAnimators() {
        this.hiddenTranslationX = -getWidth();
        // Before the first gift, the view is pushed one width to the right; setNewGiftModel moves
        // it to the left hidden offset before each slide-in.
        this.setTranslationX(-hiddenTranslationX);
        this.slideInAnimator = createSlideAnimator(this, hiddenTranslationX, 0, new SlideInListener(this));
        // The two combo sets have the same shape but different listeners, and each listener starts
        // the other set when a combo continues.
        this.comboScaleAnimator = createComboBounceAnimator(comboView, new ComboPulseListener(this));
        this.comboPulseAnimator = createComboBounceAnimator(comboView, new ComboBounceListener(this));
        this.slideOutAnimator = createFadeOutAnimator(this, 0, -getHeight() / 2, new SlideOutListener(this));
    }

    /**
     * Resets the banner for a new gift: loads the portrait from avatar and the gift image from
     * image_url, fills in name, description and count, and hides the count at alpha 0 until a
     * combo animator reveals it.
     */
    private void setNewGiftModel(ComboGiftModel giftModel) {
        this.currentGiftModel = giftModel;
        g_2.b(getContext()).a(giftModel.avatar).j().b(new com.bumptech.glide.g.b.g<Bitmap>() {
            @Override
            public void a(Bitmap bitmap, com.bumptech.glide.g.a.c_2<? super Bitmap> glideAnimation) {
                portraitView.setImageBitmap(bitmap);
            }

            @Override
            public void a(Drawable placeholder) {
                super.a(placeholder);
                // Shows the gift placeholder drawable in the portrait in place of the supplied
                // one.
                portraitView.setImageResource(R.drawable.ic_gift_place_holder);
            }
        });
        g_2.b(getContext()).a(giftModel.image_url)
                .a(R.drawable.ic_gift_place_holder)
                .b(R.drawable.ic_gift_place_holder)
                .a(giftImageView);
        nameView.setText(giftModel.name);
        describeView.setText(giftModel.describe);
        comboView.setText("X" + giftModel.combo_total);
        comboView.setAlpha(0.0f);

        setTranslationX(hiddenTranslationX);
    }

    /**
     * Only swaps the model; the combo listener's start callback redraws the count from it.
     */
    private void setComboGiftModel(ComboGiftModel sameComboGift) {
        this.currentGiftModel = sameComboGift;
    }

    private AnimatorSet createSlideAnimator(View targetView, float startX, float endX, Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(targetView, TRANSLATION_X, startX, endX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(objectAnimator);
        animatorSet.setTarget(targetView);
        animatorSet.addListener(listener);
        return animatorSet;
    }

    private AnimatorSet createComboBounceAnimator(TextView textView, Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(textView, SCALE_X, 4, 1);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(textView, SCALE_Y, 4, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600);
        // Piecewise parabolas of 8x² that each come to about 1 at their joins and dip to 0.7, 0.9
        // and 0.95 in between, which gives three rebounds. At input 0.3535 the first piece gives
        // 0.9997 and the second gives 8*0.19369²+0.7 ≈ 1.0001. Since the scale runs from 4 to 1, a
        // value of 0.7 means a scale of 1.9.
        animatorSet.setInterpolator(new BounceInterpolator() {
            @Override
            public float getInterpolation(float input) {
                if (input < 0.3535f) {
                    return scaleCurve(input);
                } else if (input < 0.7408f) {
                    return scaleCurve(input - 0.54719f) + 0.7f;
                } else if (input < 0.9644f) {
                    return scaleCurve(input - 0.8526f) + 0.9f;
                } else {
                    return scaleCurve(input - 1.0435f) + 0.95f;
                }
            }
        });
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
        animatorSet.setTarget(textView);
        animatorSet.addListener(listener);
        return animatorSet;
    }

    private static float scaleCurve(float value) {
        return value * value * 8;
    }

    /**
     * Moves the view by endY while fading alpha from 1 to 0 over 500 ms; showNextGift restores
     * both values before the next slide-in.
     */
    private AnimatorSet createFadeOutAnimator(View targetView, float startY, float endY, Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(targetView, TRANSLATION_Y, startY, endY);
        ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(targetView, ALPHA, 1, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(objectAnimatorY, objectAnimatorAlpha);
        animatorSet.setTarget(targetView);
        animatorSet.addListener(listener);
        return animatorSet;
    }

    /**
     * Does nothing when both queues are empty; otherwise it starts the chain, which the listeners
     * carry to the end.
     */
    public void showNextGift() {
        ComboGiftModel giftModel = selfGiftQueue.poll();
        if (giftModel == null) {
            giftModel = otherGiftQueue.poll();
        }
        if (giftModel != null) {
            setNewGiftModel(giftModel);
            // Undoes the translation and alpha that the previous fade-out left behind.
            setTranslationY(0);
            setAlpha(1);
            slideInAnimator.start();
        }
    }

    public boolean isAnimating() {
        return this.animating;
    }

    /**
     * Guarded by otherGiftIds, which release nulls together with this queue, so a call after
     * release is ignored.
     */
    public void enqueueOtherGift(ComboGiftModel comboGiftModel) {
        if (otherGiftIds != null) {
            otherGiftQueue.add(comboGiftModel);
        }
    }

    public void enqueueSelfGift(ComboGiftModel comboGiftModel) {
        selfGiftQueue.add(comboGiftModel);
    }

    public void rememberOtherGiftId(String comboId) {
        // Drops every remembered id once there are more than 1024, so the set holds at most 1025
        // entries before the next call empties it.
        if (otherGiftIds.size() > 1024) {
            otherGiftIds.clear();
        }
        otherGiftIds.add(comboId);
    }

    public void rememberSelfGiftId(String comboId) {
        selfGiftIds.add(comboId);
    }

    public boolean hasOtherGiftId(String id) {
        return otherGiftIds != null && otherGiftIds.contains(id);
    }

    public boolean hasSelfGiftId(String id) {
        return selfGiftIds != null && selfGiftIds.contains(id);
    }

    public int getOtherGiftQueueSize() {
        return otherGiftQueue != null ? otherGiftQueue.size() : 0;
    }

    public int getSelfGiftQueueSize() {
        return selfGiftQueue.size();
    }

    public ComboGiftModel getCurrentGiftModel() {
        return currentGiftModel;
    }

    // skips queued gifts of the current combo whose total is lower than the one shown
    private ComboGiftModel pollNextGift(GiftAnimatorItemView view) {
        ComboGiftModel nextComboGiftModel = view.selfGiftQueue.poll();
        if (nextComboGiftModel == null) {
            nextComboGiftModel = view.otherGiftQueue.poll();
        }
        // Recursive: each dropped gift costs one more call. Example: with combo c shown at total 5
        // and c:3 then c:7 queued, c:3 is dropped and c:7 is returned; a gift of another combo is
        // returned as is.
        if (nextComboGiftModel != null
                && nextComboGiftModel.combo_id.equals(view.currentGiftModel.combo_id)
                && Integer.valueOf(nextComboGiftModel.combo_total) < Integer.valueOf(view.currentGiftModel.combo_total)) {
            return pollNextGift(view);
        } else {
            return nextComboGiftModel;
        }
    }

    /**
     * Empties and nulls the queues and id sets. Listeners are removed before each animator is
     * ended so that end() fires no callbacks that would start the next animation or show another
     * gift.
     */
    public void release() {
        if (otherGiftQueue != null) {
            otherGiftQueue.clear();
            otherGiftQueue = null;
        }
        if (otherGiftIds != null) {
            otherGiftIds.clear();
            otherGiftIds = null;
        }
        if (selfGiftQueue != null) {
            selfGiftQueue.clear();
            selfGiftQueue = null;
        }
        if (selfGiftIds != null) {
            selfGiftIds.clear();
            selfGiftIds = null;
        }
        if (slideInAnimator != null) {
            slideInAnimator.removeAllListeners();
            slideInAnimator.end();
            slideInAnimator = null;
        }
        if (comboScaleAnimator != null) {
            comboScaleAnimator.removeAllListeners();
            comboScaleAnimator.end();
            comboScaleAnimator = null;
        }
        if (comboPulseAnimator != null) {
            comboPulseAnimator.removeAllListeners();
            comboPulseAnimator.end();
            comboPulseAnimator = null;
        }
        if (slideOutAnimator != null) {
            slideOutAnimator.removeAllListeners();
            slideOutAnimator.end();
            slideOutAnimator = null;
        }
    }

    /**
     * Marks the view busy when the slide-in starts and hands over to the first combo bounce when
     * it lands. Like the other listeners, it reaches the view through a weak reference and skips
     * its work if the view is gone.
     */
    class SlideInListener extends AnimatorListenerAdapter {
        private WeakReference<GiftAnimatorItemView> viewRef;

        SlideInListener(GiftAnimatorItemView view) {
            this.viewRef = new WeakReference<GiftAnimatorItemView>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.animating = true;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.comboScaleAnimator.start();
            }
        }
    }

    class ComboPulseListener extends AnimatorListenerAdapter {
        private WeakReference<GiftAnimatorItemView> viewRef;

        ComboPulseListener(GiftAnimatorItemView view) {
            this.viewRef = new WeakReference<GiftAnimatorItemView>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                // The count is refreshed here from currentGiftModel, which setComboGiftModel may
                // have replaced since the last bounce.
                view.comboView.setText("X" + view.currentGiftModel.combo_total);
                view.comboView.setAlpha(1);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                // A gift with the same combo id updates the model and starts the other combo
                // animator, so consecutive combo updates alternate between the two sets.
                ComboGiftModel sameComboGift = pollNextGift(view);
                if (sameComboGift != null && sameComboGift.combo_id.equals(view.currentGiftModel.combo_id)) {
                    view.setComboGiftModel(sameComboGift);
                    view.comboPulseAnimator.start();
                } else {
                    if (sameComboGift != null) {
                        // A gift from another combo goes to the front of the self queue, whichever
                        // queue it came from, so showNextGift picks it next after the fade-out.
                        view.selfGiftQueue.addFirst(sameComboGift);
                    }
                    // The banner stays for 1.5 s before the 500 ms fade-out begins.
                    view.slideOutAnimator.setStartDelay(1500);
                    view.slideOutAnimator.start();
                }
            }
        }
    }

    /**
     * Mirrors ComboPulseListener, but on a continued combo it starts comboScaleAnimator, which
     * closes the alternation.
     */
    class ComboBounceListener extends AnimatorListenerAdapter {
        private WeakReference<GiftAnimatorItemView> viewRef;

        ComboBounceListener(GiftAnimatorItemView view) {
            this.viewRef = new WeakReference<GiftAnimatorItemView>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.comboView.setText("X" + view.currentGiftModel.combo_total);
                view.comboView.setAlpha(1);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                ComboGiftModel sameComboGift = pollNextGift(view);
                if (sameComboGift != null && sameComboGift.combo_id.equals(view.currentGiftModel.combo_id)) {
                    view.setComboGiftModel(sameComboGift);
                    view.comboScaleAnimator.start();
                } else {
                    if (sameComboGift != null) {
                        view.selfGiftQueue.addFirst(sameComboGift);
                    }
                    view.slideOutAnimator.setStartDelay(1500);
                    view.slideOutAnimator.start();
                }
            }
        }
    }

    /**
     * Ends one gift's cycle: clears the busy flag, parks the view at the hidden offset and shows
     * the next queued gift, if there is one.
     */
    class SlideOutListener extends AnimatorListenerAdapter {
        private WeakReference<GiftAnimatorItemView> viewRef;

        SlideOutListener(GiftAnimatorItemView view) {
            this.viewRef = new WeakReference<GiftAnimatorItemView>(view);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.animating = false;
                view.setTranslationX(hiddenTranslationX);
                view.showNextGift();
            }
        }
    }
}
