/*
 * Shows one row of a gift-combo display: a panel that slides in from the left with sender,
 * receiver, gift image and a "+N" count, pulses the count while queued combos with the same combo
 * id keep arriving, then fades upward and moves on to the next queued combo. Combos wait in two
 * queues, and the self queue is always drained before the other queue. The four animator sets are
 * chained through their listeners. Slide-in end starts the scale set, the scale and bounce sets
 * alternate while the next queued combo shares the current combo id, and slide-out end resets the
 * view and calls showNextCombo. An EffectPlayer receives effect and progress-completion callbacks.
 */
package me.zennerel.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.call.common.ColorRes;
import app.call.common.DrawableRes;
import app.resources.IdRes;
import app.call.common.LayoutRes;

import app.download.CommonUtils;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

import me.zennerel.model.data.gift.Gift;
import me.zennerel.model.data.gift.GiftCombo;
import me.zennerel.model.data.gift.GiftMode;
import me.zennerel.model.data.gift.GiftStyle;

/**
 * 动画效果view
 */

@SuppressWarnings("unused")
public class GiftAnimatorItemView extends RelativeLayout {
    /**
     * Slide-in length in milliseconds.
     */
    private static final long ANIM_IN_DURATION = 200L;

    /**
     * Length of one pass of the count pulse, shared by the scale set and the bounce set.
     */
    private static final long ANIM_COMBO_DURATION = 600L;
    /**
     * Slide-out length; the upward move and the fade run together for this long.
     */
    private static final long ANIM_OUT_DURATION = 500L;

    /**
     * Scale the combo count starts each pulse from; every pulse animates it from 4x back to normal
     * size.
     */
    private static final float ANIM_INITIAL_SCALE = 4.0F;

    public CircleImageView avatarView;
    public ImageView borderView;
    public ImageView giftImageView;
    public TextView senderNameView;
    public TextView giftNameView;
    public GiftNumberProgressView progressView;
    public TextView comboCountView;

    public LinearLayout panelLayout;

    /**
     * Combos from others; polled only when selfComboQueue is empty.
     */
    public LinkedList<GiftCombo> otherComboQueue;
    /**
     * Combos with priority over otherComboQueue. release() sets both queues to null, and after
     * that the add methods drop combos until a size getter recreates the queue.
     */
    public LinkedList<GiftCombo> selfComboQueue;
    /**
     * Its combo id decides whether the next queued combo continues the pulse or the panel slides
     * out.
     */
    public GiftCombo currentCombo;
    public AnimatorSet slideInSet;
    /**
     * The scale and bounce sets are identical apart from their listeners, and the pulse alternates
     * between them.
     */
    public AnimatorSet comboScaleSet;
    public AnimatorSet comboBounceSet;
    public AnimatorSet slideOutSet;

    /**
     * Row index given by the two-argument constructor; row 0 does not auto-dismiss and is advanced
     * through replayCombo.
     */
    public int position;
    /**
     * Start delay in milliseconds applied to the slide-out.
     */
    public int dismissDelay = 0;
    /**
     * Negative view width, set in initAnimators; it is the off-screen left point that slide-in
     * starts from, and stays 0 until then.
     */
    public int startX;
    public Space spaceView;
    /**
     * The three limits are combo counts per progress-bar cycle for each gift style, set by
     * setupEffectLimit and used as divisors in updateComboProgress.
     */
    public int defaultEffectLimit;
    public int dynamicEffectLimit;
    public int fullScreenEffectLimit;

    /**
     * Only disposed in release; nothing in this class adds to it.
     */
    public CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Once setLarkGiftPop sets it, updateStyle ignores the gift style and always uses the lark
     * background and static count color.
     */
    public boolean larkPop;

    /**
     * Skips both memory and disk cache, so every bind loads the image again; the placeholder
     * covers loading, errors and a null url.
     */
    public RequestOptions giftRequestOptions = new RequestOptions()
            .placeholder(DrawableRes.gift_place_holder)
            .error(DrawableRes.gift_place_holder)
            .fallback(DrawableRes.gift_place_holder)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE);

    /**
     * Same caching as the gift options, plus dontAnimate so the image appears without a
     * transition.
     */
    public RequestOptions avatarRequestOptions = new RequestOptions()
            .placeholder(DrawableRes.gift_place_holder)
            .error(DrawableRes.gift_place_holder)
            .fallback(DrawableRes.gift_place_holder)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate();

    /**
     * When false, playIfSameCombo does nothing, so after a pulse the panel neither continues nor
     * slides out by itself. playEffect clears it for dynamic and full-screen gifts.
     */
    public boolean autoDismiss = true;
    /**
     * True from slide-in start until slide-out end; isPlaying reports it.
     */
    public boolean effectPlaying = false;

    public EffectPlayer effectPlayer;

    /**
     * Subtracted from the gift image's window x before showGiftAtPosition.
     */
    public int halfGiftWidth;

    public GiftAnimatorItemView(Context context) {
        this(context, null);
    }

    public GiftAnimatorItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftAnimatorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Row 0 gets a 10 ms dismiss delay and no auto-dismiss; any other row keeps auto-dismiss and
     * waits 1500 ms before sliding out.
     */
    public GiftAnimatorItemView(Context context, int position) {
        this(context);
        this.position = position;
        if (this.position == 0) {
            dismissDelay = 10;
            autoDismiss = false;
        } else {
            dismissDelay = 1500;
        }
    }

    /**
     * Queues are created before inflation. Animator creation is posted, so initAnimators reads the
     * view's width and height later rather than during construction.
     */
    public final void init(Context context) {
        otherComboQueue = new LinkedList<>();
        selfComboQueue = new LinkedList<>();
        inflateViews(context);
        post(this::initAnimators);
    }

    /**
     * Keeps at most three characters, e.g. "Alexander" becomes "Ale..." while "Bob" stays as is;
     * null or empty gives "".
     */
    public final String ellipsizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name.length() > 3 ? name.substring(0, 3) + "..." : name;
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this view, which
     * are then looked up by id.
     */
    public final void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.widget_gift_combo, this, true);
        this.setPadding(0, 0, 0, CommonUtils.dipToPx(getContext(), 5.0F));
        panelLayout = (LinearLayout) findViewById(IdRes.ll_gift_panel);
        avatarView = (CircleImageView) findViewById(IdRes.iv_portrait);
        senderNameView = (TextView) findViewById(IdRes.tv_user_tuser_name);
        giftNameView = (TextView) findViewById(IdRes.tv_gift_name);
        giftImageView = (ImageView) findViewById(IdRes.iv_gift_avatar);
        borderView = (ImageView) findViewById(IdRes.iv_gift_self_border);
        progressView = (GiftNumberProgressView) findViewById(IdRes.gift_number_progress);
        comboCountView = (TextView) findViewById(IdRes.tv_combo);
        spaceView = (Space) findViewById(IdRes.v_space);
        ViewGroup.LayoutParams lp = giftImageView.getLayoutParams();
        // The gift image is fixed at 50dp wide. The height uses integer math at 111/158 of the
        // width: 100 px wide gives 11100 / 158 = 70 px tall.
        lp.width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        lp.height = 111 * lp.width / 158; // gift image ratio equals 158/111
        giftImageView.setLayoutParams(lp);
        halfGiftWidth = giftImageView.getWidth() / 2;
        comboCountView.setTypeface(StrokeTextView.getStrokeTypeface(getContext()));
        comboCountView.setScaleX(ANIM_INITIAL_SCALE); // scaled down to 1 by the combo animation
        comboCountView.setScaleY(ANIM_INITIAL_SCALE); // scaled down to 1 by the combo animation
    }

    /**
     * Chooses the panel background, count color and avatar border by gift style, and the lark flag
     * overrides all of them. A null gift leaves the previous style in place. Style codes are
     * compared with enum ordinals, so stored style ints must follow the enum's declaration order.
     */
    public final void updateStyle(GiftCombo mCurrentCombo) {
        if (larkPop) {
            panelLayout.setBackgroundResource(DrawableRes.widget_gift_combo_lark);
            comboCountView.setTextColor(getResources().getColor(ColorRes.gift_combo_tv_static));
            return;
        }
        if (mCurrentCombo.getGift() == null) {
            return;
        }
        if (mCurrentCombo.getGift().getStyle() == GiftStyle.DYNAMIC.ordinal()) {
            panelLayout.setBackgroundResource(DrawableRes.widget_gift_combo_green_yellow);
            comboCountView.setTextColor(getResources().getColor(ColorRes.gift_combo_tv_dynamic));
            avatarView.setBorderColor(getContext().getResources().getColor(ColorRes.gift_combo_avatar_border_dynamic));
        } else if (mCurrentCombo.getGift().getStyle() == GiftStyle.FULL_SCREEN.ordinal()) {
            panelLayout.setBackgroundResource(DrawableRes.widget_gift_combo_red_orange);
            comboCountView.setTextColor(getResources().getColor(ColorRes.gift_combo_tv_full_screen));
            avatarView.setBorderColor(getContext().getResources().getColor(ColorRes.gift_combo_avatar_border_fullscreen));
        } else {
            panelLayout.setBackgroundResource(DrawableRes.widget_gift_combo_default);
            comboCountView.setTextColor(getResources().getColor(ColorRes.gift_combo_tv_static));
            avatarView.setBorderColor(getContext().getResources().getColor(ColorRes.gift_combo_avatar_border_static));
        }
    }

    public final void initAnimators() {
        // Slide-in runs from one full width off to the left, and slide-out moves up by half the
        // height.
        startX = -getWidth();
        int slideOutY = -getHeight() / 2;
        // Parks the panel one width to the right of its slot until bindCombo moves it to startX.
        setTranslationX(-startX);

        slideInSet = createSlideInAnimator(this, startX, new SlideInListener(this) /* on slide in complete  -> call comboScaleSet */);
        comboScaleSet = createScaleAnimator(comboCountView, new ComboScaleListener(this) /* on combo change complete  -> call comboBounceSet or slide out */);
        comboBounceSet = createScaleAnimator(comboCountView, new ComboAdvanceListener(this) /* on combo complete  -> call comboScaleSet or slide out */);
        slideOutSet = createSlideOutAnimator(this, slideOutY, new SlideOutListener(this));
    }

    /**
     * Takes the next combo, self queue first, binds it and starts slide-in, then triggers any
     * dynamic or full-screen effect.
     */
    public void showNextCombo() {
        GiftCombo combo = pollCombo(selfComboQueue);
        if (combo == null) {
            // If release nulled the other queue, it is recreated empty instead of polled, so combo
            // stays null.
            if (otherComboQueue == null) {
                otherComboQueue = new LinkedList<>();
            } else {
                combo = pollCombo(otherComboQueue);
            }
        }
        // A combo missing its gift, sender or receiver is dropped. If either queue still holds
        // items, recursion tries the next one, one stack frame per dropped entry.
        if (combo != null && combo.getGift() != null &&
                combo.getSender() != null && combo.getReceiver() != null) {
            // Undoes the offset and transparency left by the previous slide-out.
            setTranslationY(0);
            setAlpha(1.0f);
            // A VIP combo becomes current without binding views or sliding in; its effect still
            // plays below.
            if (combo.isVipEffect()) {
                currentCombo = combo;
            } else {
                bindCombo(combo);
                if (slideInSet != null) {
                    slideInSet.start();
                }
            }
            Gift gift = combo.getGift();
            if (gift != null) {
                playEffect(gift.getStyle(), gift.getGiftId(), gift.getName());
            }
        } else if (selfComboQueue != null && selfComboQueue.size() > 0 || otherComboQueue != null && otherComboQueue.size() > 0) {
            showNextCombo();
        }
    }

    /**
     * 动画重播的触发入口 位置为0的那个view有用
     */
    public void replayCombo() {
        // Only row 0 reacts. It continues the pulse with the next queued combo if that combo
        // shares the current combo id, and slides out otherwise.
        if (position == 0) {
            // end() fires the scale listener's end callback. While autoDismiss is false, row 0's
            // default, that callback does nothing, so only the steps below decide what happens
            // next.
            if (comboScaleSet != null && comboScaleSet.isRunning()) {
                comboScaleSet.end();
            }
            GiftCombo nextCombo = peekNextCombo(this);
            // A different combo id, a null id or empty queues all lead to slide-out.
            if (nextCombo != null && nextCombo.getComboId() != null &&
                    nextCombo.getComboId().equals(currentCombo.getComboId())) {
                GiftCombo combo = pollNextCombo(this);
                setCurrentCombo(combo);
                if (comboScaleSet != null) {
                    comboScaleSet.start();
                }
                Gift gift = combo.getGift();
                if (gift != null) {
                    playEffect(gift.getStyle(), gift.getGiftId(), gift.getName());
                }
            } else {
                startSlideOut();
            }
        }

    }

    /**
     * Lark mode hides the progress bar and widens the spacer to 50dp; updateStyle then always
     * applies the lark look.
     */
    public void setLarkGiftPop() {
        larkPop = true;
        // 送出礼物的进度条
        progressView.setVisibility(View.GONE);
        ViewGroup.LayoutParams spaceLp = spaceView.getLayoutParams();
        spaceLp.width = (int) CommonUtils.dipToPxFloat(getContext(), 50.0F);
        spaceView.setLayoutParams(spaceLp);
    }

    /**
     * Call with nonzero values before the first pulse, since updateComboProgress takes the combo
     * total modulo each limit.
     */
    public void setupEffectLimit(final int defaultEffectLimit, final int dynamicEffectLimit, final int fullScreenEffectLimit) {
        this.defaultEffectLimit = defaultEffectLimit;
        this.dynamicEffectLimit = dynamicEffectLimit;
        this.fullScreenEffectLimit = fullScreenEffectLimit;
    }

    /**
     * Only dynamic and full-screen styles trigger, and only when an effect player is set. Both
     * clear autoDismiss, so this row stops advancing on its own until setAutoDismiss(true).
     */
    public final void playEffect(final int style, final int giftId, final String giftName) {
        if (effectPlayer != null) {
            if (style == GiftStyle.DYNAMIC.ordinal()) {
                autoDismiss = false;
                effectPlayer.playDynamicEffect(giftId, giftName);
            } else if (style == GiftStyle.FULL_SCREEN.ordinal()) {
                autoDismiss = false;
                effectPlayer.playFullScreenEffect(giftId, giftName);
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Nulling the queues makes later add calls no-ops, and poll and peek calls return null.
        if (disposables != null) {
            disposables.dispose();
        }
        if (otherComboQueue != null) {
            otherComboQueue.clear();
            otherComboQueue = null;
        }
        if (selfComboQueue != null) {
            selfComboQueue.clear();
            selfComboQueue = null;
        }

        // Listeners are removed before end() because end() fires onAnimationEnd, which would
        // otherwise start the next animator or showNextCombo during teardown.
        if (slideInSet != null) {
            slideInSet.removeAllListeners();
            slideInSet.end();
            slideInSet = null;
        }
        if (comboScaleSet != null) {
            comboScaleSet.removeAllListeners();
            comboScaleSet.end();
            comboScaleSet = null;
        }
        if (comboBounceSet != null) {
            comboBounceSet.removeAllListeners();
            comboBounceSet.end();
            comboBounceSet = null;
        }
        if (slideOutSet != null) {
            slideOutSet.removeAllListeners();
            slideOutSet.end();
            slideOutSet = null;
        }
        // With no player, later playEffect and progress-completion callbacks are skipped.
        effectPlayer = null;
    }

    /**
     * Moves translationX from startX to 0 over 200 ms, speeding up toward the end.
     */
    public final AnimatorSet createSlideInAnimator(View view, float startX, Animator.AnimatorListener listener) {
        ObjectAnimator xAnim = ObjectAnimator.ofFloat(view, TRANSLATION_X, startX, 0);
        AnimatorSet inSet = new AnimatorSet();
        inSet.setDuration(ANIM_IN_DURATION);
        inSet.setInterpolator(new AccelerateInterpolator());
        inSet.play(xAnim);
        inSet.setTarget(view);
        inSet.addListener(listener);
        return inSet;
    }

    /**
     * Moves up from 0 to endY while fading from opaque to transparent, both at constant speed over
     * 500 ms.
     */
    public final AnimatorSet createSlideOutAnimator(View view, float endY, Animator.AnimatorListener listener) {
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, endY);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f, 0.0f);
        AnimatorSet outSet = new AnimatorSet();
        outSet.setDuration(ANIM_OUT_DURATION);
        outSet.setInterpolator(new LinearInterpolator());
        outSet.playTogether(yAnim, alphaAnim);
        outSet.setTarget(view);
        outSet.addListener(listener);
        return outSet;
    }

    /**
     * Scales the count from 4x to 1x on both axes over 600 ms, using a custom bounce curve.
     */
    public final AnimatorSet createScaleAnimator(TextView comboCountView, Animator.AnimatorListener listener) {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(comboCountView,
                SCALE_X, ANIM_INITIAL_SCALE, 1);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(comboCountView,
                SCALE_Y, ANIM_INITIAL_SCALE, 1);
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.setDuration(ANIM_COMBO_DURATION);
        // Four parabolic pieces of the form 8(t - c)^2 + b. The first rises from 0 to about 1 at t
        // = 0.3535, and the others dip to 0.7, 0.9 and 0.95, each meeting about 1 at its boundary:
        // 8 x (0.7408 - 0.54719)^2 + 0.7 is about 1.0. Fraction 0.7 maps to 4 - 3 x 0.7 = 1.9x, so
        // the count shrinks to near normal and then rebounds. At t = 1 the last piece gives about
        // 0.965, i.e. about 1.1x.
        scaleSet.setInterpolator(new BounceInterpolator() {
            @Override
            public float getInterpolation(float input) {
                if (input < 0.3535f) return applyEaseFrom((input));
                else if (input < 0.7408f) return applyEaseFrom(input - 0.54719f) + 0.7f;
                else if (input < 0.9644f) return applyEaseFrom(input - 0.8526f) + 0.9f;
                else return applyEaseFrom(input - 1.0435f) + 0.95f;
            }
        });
        scaleSet.playTogether(scaleXAnim, scaleYAnim);
        scaleSet.setTarget(comboCountView);
        scaleSet.addListener(listener);
        return scaleSet;
    }

    /**
     * Returns 8x^2: 0.3535 gives about 1.0 and 0 gives 0.
     */
    public final float applyEaseFrom(float input) {
        return input * input * 8.0F;
    }


    /**
     * Re-enables auto-advance after playEffect or the row-0 constructor cleared it.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setDynamicEffectPlayer(EffectPlayer effectPlayer) {
        this.effectPlayer = effectPlayer;
    }

    /**
     * Used when the pulse advances to a freshly polled combo.
     */
    private void setCurrentCombo(GiftCombo currentCombo) {
        this.currentCombo = currentCombo;
    }

    public GiftCombo getCurrentCombo() {
        return currentCombo;
    }

    /**
     * Loads the images, applies the style, writes the texts and then hides the count and moves the
     * panel to its slide-in start. A missing context or gift returns before currentCombo changes.
     */
    public final void bindCombo(GiftCombo combo) {
        if (getContext() == null || combo.getGift() == null) {
            return;
        }
        this.currentCombo = combo;
        // In SELF mode the gift image and its border are shown in place of the sender avatar;
        // otherwise the border is hidden and the sender avatar is loaded.
        if (combo.getGift().getMode() == GiftMode.SELF.ordinal()) {
            Glide
                    .with(getContext())
                    .load(combo.getGift().getImageUrl()).apply(avatarRequestOptions.circleCrop())
                    .into(giftImageView);
            avatarView.setVisibility(View.GONE);
            borderView.setVisibility(View.VISIBLE);
            Glide
                    .with(getContext())
                    .load(combo.getGift().getBorderUrl()).apply(avatarRequestOptions.circleCrop())
                    .into(borderView);

        } else {
            borderView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            Glide
                    .with(getContext())
                    .load(combo.getGift().getImageUrl())
                    .apply(giftRequestOptions)
                    .into(giftImageView);
            if (combo.getSender() != null) {
                Glide
                        .with(getContext())
                        .load(combo.getSender().getAvatar())
                        .apply(avatarRequestOptions.circleCrop())
                        .into(avatarView);
            }
        }
        updateStyle(combo);
        // Names are shortened with ellipsizeName, and a receiver that is the owner is shown with a
        // fixed label. The span covers only index senderName.length() + 1: for "Tom 给 " that is
        // index 4, the character after the first space.
        if (combo.getSender() != null && combo.getReceiver() != null) {
            String senderName = ellipsizeName(combo.getSender().getName());
            String receiverName = combo.getReceiver().getOwner()
                    ? "主播" : ellipsizeName(combo.getReceiver().getName());
            ForegroundColorSpan span = new ForegroundColorSpan(
                    ContextCompat.getColor(getContext(),
                            ColorRes.gift_combo_sender_name));
            SpannableStringBuilder style = new SpannableStringBuilder(
                    String.format("%s 给 ", senderName));
            style.setSpan(span, senderName.length() + 1, senderName.length() + 2,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.append(receiverName);
            senderNameView.setText(style);
        }
        giftNameView.setText(String.format("送了一个%s", combo.getGift().getName()));
        comboCountView.setText(String.format("+ %s", combo.getComboTotal()));
        // The count stays invisible until the scale listener's start sets alpha 1, and the panel
        // waits off to the left for slide-in.
        comboCountView.setAlpha(0);
        setTranslationX(startX);
    }

    public boolean isPlaying() {
        return effectPlaying;
    }

    /**
     * Recreates an empty queue if release nulled it, which lets addSelfCombo accept combos again.
     */
    public int getSelfComboQueueSize() {
        if (selfComboQueue == null) {
            selfComboQueue = new LinkedList<>();
        }
        return selfComboQueue.size();
    }

    /**
     * index must lie between 0 and the queue size, or LinkedList.add throws
     * IndexOutOfBoundsException. Incomplete combos, or a null queue, are ignored.
     */
    public void addSelfCombo(int index, GiftCombo combo) {
        if (selfComboQueue != null && combo != null &&
                combo.getGift() != null && combo.getSender() != null &&
                combo.getReceiver() != null) {
            selfComboQueue.add(index, combo);
        }
    }

    public final GiftCombo peekCombo(LinkedList<GiftCombo> comboQueue) {
        if (comboQueue != null) {
            return comboQueue.peekFirst();
        }
        return null;
    }

    public int getOtherComboQueueSize() {
        if (otherComboQueue == null) {
            otherComboQueue = new LinkedList<>();
        }
        return otherComboQueue.size();
    }

    /**
     * Matches with GiftCombo.equals; returns -1 when the queue is null, empty or lacks the combo.
     */
    public int indexInSelfQueue(GiftCombo combo) {
        if (selfComboQueue != null && selfComboQueue.size() > 0) {
            return selfComboQueue.lastIndexOf(combo);
        }
        return -1;
    }

    /**
     * Same rules as addSelfCombo, for the other queue.
     */
    public void addOtherCombo(int index, GiftCombo combo) {
        if (otherComboQueue != null && combo != null &&
                combo.getGift() != null && combo.getSender() != null &&
                combo.getReceiver() != null) {
            otherComboQueue.add(index, combo);
        }
    }

    public int indexInOtherQueue(GiftCombo combo) {
        if (otherComboQueue != null && otherComboQueue.size() > 0) {
            return otherComboQueue.lastIndexOf(combo);
        }
        return -1;
    }

    /**
     * Pulse step: if the peer's next queued combo has the current combo id, it becomes the peer's
     * current combo and comboScale starts; otherwise the panel slides out. Nothing happens while
     * autoDismiss is false.
     */
    public final void playIfSameCombo(GiftAnimatorItemView peerView, AnimatorSet comboScale) {
        if (peerView != null && autoDismiss) {
            GiftCombo nextCombo = peekNextCombo(peerView);
            if (nextCombo != null && nextCombo.getComboId() != null &&
                    nextCombo.getComboId().equals(currentCombo.getComboId())) {
                peerView.setCurrentCombo(pollNextCombo(peerView));
                comboScale.start();
            } else {
                startSlideOut();
            }
        }
    }

    /**
     * Does nothing before initAnimators or after release. The delay is 10 ms for row 0 and 1500 ms
     * for other rows built with a position.
     */
    public final void startSlideOut() {
        if (slideOutSet == null) {
            return;
        }
        slideOutSet.setStartDelay(dismissDelay);
        slideOutSet.start();
    }

    public final GiftCombo pollCombo(LinkedList<GiftCombo> comboQueue) {
        if (comboQueue != null) {
            return comboQueue.pollFirst();
        }
        return null;
    }

    /**
     * Looks without removing, self queue first, then the other queue.
     */
    public final GiftCombo peekNextCombo(GiftAnimatorItemView peerView) {
        GiftCombo nextCombo = peekCombo(peerView.selfComboQueue);
        if (nextCombo == null) {
            nextCombo = peekCombo(peerView.otherComboQueue);
        }
        return nextCombo;
    }

    /**
     * Same order as peekNextCombo, but removes the combo it returns.
     */
    public final GiftCombo pollNextCombo(GiftAnimatorItemView peerView) {
        GiftCombo nextCombo = pollCombo(peerView.selfComboQueue);
        if (nextCombo == null) {
            nextCombo = pollCombo(peerView.otherComboQueue);
        }
        return nextCombo;
    }

    /**
     * Runs at the start of every pulse: refreshes the style and the "+N" text, reveals the count
     * and updates the progress bar.
     */
    public final void syncComboWith(GiftAnimatorItemView peerView) {
        if (peerView != null && currentCombo != null) {
            updateStyle(currentCombo);
            peerView.comboCountView.setText(String.format("+ %s", peerView.currentCombo.getComboTotal()));
            peerView.comboCountView.setAlpha(1);
            updateComboProgress();
        }
    }

    /**
     * The bar shows how far the combo total is into the current limit-sized cycle. With a dynamic
     * limit of 10, total 23 gives 3 / 10 = 0.3, while total 30 leaves remainder 0 and gives 1.0.
     */
    public final void updateComboProgress() {
        if (currentCombo != null && currentCombo.getGift() != null) {
            float progress = 1.0F;
            // Dynamic gift effect:
            if (currentCombo.getGift().getStyle() == GiftStyle.DYNAMIC.ordinal()) {
                if (currentCombo.getComboTotal() % dynamicEffectLimit != 0) {
                    progress = (1.0F * (currentCombo.getComboTotal()
                            % dynamicEffectLimit)) / dynamicEffectLimit;
                }
            }
            // Full screen effect:
            else if (currentCombo.getGift().getStyle() == GiftStyle.FULL_SCREEN.ordinal()) {
                if (currentCombo.getComboTotal() % fullScreenEffectLimit != 0) {
                    progress = (1.0F * (currentCombo.getComboTotal()
                            % fullScreenEffectLimit)) / fullScreenEffectLimit;
                }
            }
            // Default effect:
            else {
                if (currentCombo.getComboTotal() % defaultEffectLimit != 0) {
                    progress = (1.0F * (currentCombo.getComboTotal() % defaultEffectLimit)) / defaultEffectLimit;
                }
            }
            progressView.setProgress(progress);
            // Progress is exactly 1 only when the total is a multiple of the style's limit, so
            // completion callbacks fire once per full cycle.
            if (progress == 1 && effectPlayer != null) {
                // Dynamic gift effect:
                if (currentCombo.getGift().getStyle() == GiftStyle.DYNAMIC.ordinal()) {
                    effectPlayer.onDynamicComboComplete(currentCombo.getGift().getGiftId(), "dynamic_effect");
                }
                // Full screen effect:
                else if (currentCombo.getGift().getStyle() == GiftStyle.FULL_SCREEN.ordinal()) {
                    effectPlayer.onFullScreenComboComplete(currentCombo.getGift().getGiftId(), "fullscreen_effect");
                }
                // Default effect:
                else {
                    // For default-style gifts, the gift image's window position, shifted left by
                    // halfGiftWidth, goes to the player with this row's position.
                    int[] location = new int[2];
                    giftImageView.getLocationInWindow(location);
                    int x = location[0] - halfGiftWidth;
                    int y = location[1];
                    effectPlayer.showGiftAtPosition(x, y, position,
                            currentCombo.getGift().getMode(),
                            currentCombo.getGift().getImageUrl(),
                            currentCombo.getGift().getBorderUrl());
                }
            }
        }
    }

    /**
     * Marks the row busy when slide-in starts and starts the first pulse when it ends. The view is
     * held through a SoftReference, and each callback skips its work once that reference is
     * cleared.
     */
    public class SlideInListener extends AnimatorListenerAdapter {
        public SoftReference<GiftAnimatorItemView> viewRef;

        public SlideInListener(GiftAnimatorItemView view) {
            this.viewRef = new SoftReference<>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.effectPlaying = true;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.comboScaleSet.start();
            }
        }
    }

    /**
     * Start refreshes the count and progress; end hands over to the bounce set if the combo
     * continues.
     */
    public class ComboScaleListener extends AnimatorListenerAdapter {
        public SoftReference<GiftAnimatorItemView> viewRef;

        public ComboScaleListener(GiftAnimatorItemView view) {
            this.viewRef = new SoftReference<>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            syncComboWith(view);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Writes the outer peerView field. Listeners are built with this view, so the peer is
            // this same view.
            peerView = viewRef.get();
            playIfSameCombo(peerView, peerView.comboBounceSet);
        }
    }

    /**
     * Mirror of ComboScaleListener: start refreshes, and end hands back to the scale set if the
     * combo continues.
     */
    public class ComboAdvanceListener extends AnimatorListenerAdapter {
        public SoftReference<GiftAnimatorItemView> viewRef;

        public ComboAdvanceListener(GiftAnimatorItemView view) {
            this.viewRef = new SoftReference<>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            syncComboWith(view);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            peerView = viewRef.get();
            playIfSameCombo(peerView, peerView.comboScaleSet);
        }
    }

    /**
     * Set by the pulse listeners' end callbacks just before playIfSameCombo reads the peer's
     * queues.
     */
    public GiftAnimatorItemView peerView;


    /**
     * After the fade it clears the busy flag, moves the panel back to the left start point and
     * shows the next queued combo.
     */
    public class SlideOutListener extends AnimatorListenerAdapter {
        public SoftReference<GiftAnimatorItemView> viewRef;

        public SlideOutListener(GiftAnimatorItemView view) {
            this.viewRef = new SoftReference<>(view);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            GiftAnimatorItemView view = viewRef.get();
            if (view != null) {
                view.effectPlaying = false;
                view.setTranslationX(startX);
                view.showNextCombo();
            }
        }
    }

    /**
     * The combo-complete callbacks receive the fixed strings "dynamic_effect" and
     * "fullscreen_effect" in their name parameter, not the gift name.
     */
    public interface EffectPlayer {
        void playDynamicEffect(int giftId, String giftName);

        void playFullScreenEffect(int giftId, String giftName);

        /**
         * Called for default-style gifts at each completed progress cycle, with window
         * coordinates, the row position, the gift mode and both image urls.
         */
        void showGiftAtPosition(int x, int y, int position, int type, String imageUrl, String borderUrl);

        void onFullScreenComboComplete(int giftId, String giftName);

        void onDynamicComboComplete(int giftId, String giftName);
    }
}
