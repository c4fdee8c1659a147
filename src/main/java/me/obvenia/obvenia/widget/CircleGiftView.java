/*
 * Shows incoming gifts in four fixed slots. Each slot has its own FIFO queue, a current gift, and
 * image, name and combo-count views. A gift joins the queue of the slot its combo_id was first
 * given, or a random idle slot for a new combo; addGift then starts every idle slot that has a
 * queued gift. A slot shows a new combo with an enter animation, or a repeat with only a count
 * pop. When the pop ends, the slot shows the next queued gift, or fades out and becomes idle
 * again. The shared state lives in plain collections with no locking.
 */
package me.obvenia.obvenia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.WildGiftModel;

/**
 * 礼物小窗口组件
 */
public class CircleGiftView extends FrameLayout {

    /**
     * Per-slot views: indices 0 to 3 map to first through fourth, and each switch below repeats
     * the same steps with that slot's fields.
     */
    private FrameLayout firstGiftLayout;
    private FrameLayout secondGiftLayout;
    private FrameLayout thirdGiftLayout;
    private FrameLayout fourthGiftLayout;

    private ImageView firstGiftImage;
    private ImageView secondGiftImage;
    private ImageView thirdGiftImage;
    private ImageView fourthGiftImage;

    private TextView firstGiftName;
    private TextView secondGiftName;
    private TextView thirdGiftName;
    private TextView fourthGiftName;

    private TextView firstComboCount;
    private TextView secondComboCount;
    private TextView thirdComboCount;
    private TextView fourthComboCount;

    /**
     * key：combo_id;value:index
     */
    private HashMap<String, Integer> comboIndexMap;

    /**
     * Pending gifts per slot, oldest first; a slot's head is polled when that slot is shown.
     */
    private LinkedList<WildGiftModel> firstQueue;
    private LinkedList<WildGiftModel> secondQueue;
    private LinkedList<WildGiftModel> thirdQueue;
    private LinkedList<WildGiftModel> fourthQueue;

    /**
     * Indices of idle slots, stored as strings so List.remove(Object) removes by value rather than
     * by position. A slot leaves this list when it starts showing and returns only after its queue
     * drains and its fade-out starts.
     */
    private List<String> availableSlots;

    /**
     * Gift last shown in each slot. Its combo_id is compared to tell a repeat from a new combo,
     * and it is null once the slot goes idle.
     */
    private WildGiftModel currentGift1;
    private WildGiftModel currentGift2;
    private WildGiftModel currentGift3;
    private WildGiftModel currentGift4;

    /**
     * Used only by getRandomIndex to pick a slot for a new combo.
     */
    private Random random;

    public CircleGiftView(Context context) {
        this(context, null);
    }

    public CircleGiftView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public CircleGiftView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        // With a root given, the inflated children are attached directly, so the findViewById
        // lookups in bindViews succeed inside the constructor.
        LayoutInflater.from(context).inflate(R.layout.layout_circle_gift, this);

        bindViews();
    }

    private void bindViews() {
        firstGiftLayout = (FrameLayout) findViewById(R.id.fl_first_gift);
        firstGiftImage = (ImageView) findViewById(R.id.iv_first_gift_img);
        firstGiftName = (TextView) findViewById(R.id.tv_first_gift_name);
        firstComboCount = (TextView) findViewById(R.id.tv_first_gift_combo_count);

        secondGiftLayout = (FrameLayout) findViewById(R.id.fl_second_gift);
        secondGiftImage = (ImageView) findViewById(R.id.iv_second_gift_img);
        secondGiftName = (TextView) findViewById(R.id.tv_second_gift_name);
        secondComboCount = (TextView) findViewById(R.id.tv_second_gift_combo_count);

        thirdGiftLayout = (FrameLayout) findViewById(R.id.fl_third_gift);
        thirdGiftImage = (ImageView) findViewById(R.id.iv_third_gift_img);
        thirdGiftName = (TextView) findViewById(R.id.tv_third_gift_name);
        thirdComboCount = (TextView) findViewById(R.id.tv_third_gift_combo_count);

        fourthGiftLayout = (FrameLayout) findViewById(R.id.fl_four_gift);
        fourthGiftImage = (ImageView) findViewById(R.id.iv_four_gift_img);
        fourthGiftName = (TextView) findViewById(R.id.tv_four_gift_name);
        fourthComboCount = (TextView) findViewById(R.id.tv_four_gift_combo_count);

        firstQueue = new LinkedList<>();
        secondQueue = new LinkedList<>();
        thirdQueue = new LinkedList<>();
        fourthQueue = new LinkedList<>();
        comboIndexMap = new HashMap<>();
        availableSlots = new ArrayList<>();
        // All four slots start idle.
        initAvailableSlots();
        random = new Random();

    }

    private void initAvailableSlots() {
        availableSlots.add(String.valueOf(0));
        availableSlots.add(String.valueOf(1));
        availableSlots.add(String.valueOf(2));
        availableSlots.add(String.valueOf(3));
    }

    /**
     * 添加新的礼物
     *
     * @param giftModel 礼物数据模型
     */
    public void addGift(WildGiftModel giftModel) {
        // The gift is queued first so that dispatch, which only looks at non-empty queues, can
        // pick it up.
        enqueueGift(giftModel);
        // With no idle slot the gift waits; a busy slot drains its own queue from the combo-pop
        // end callback.
        if (!availableSlots.isEmpty()) {
            dispatchGifts();
        }
    }

    /**
     * 礼物分别出现在对应位置
     */
    private void dispatchGifts() {
        // Each slot is checked on its own, so one call can start several slots; for example,
        // queued gifts in idle slots 0 and 2 start both.
        if (firstQueue.size() > 0 && availableSlots.contains(String.valueOf(0))) {
            showGiftInSlot(0);
        }
        if (secondQueue.size() > 0 && availableSlots.contains(String.valueOf(1))) {
            showGiftInSlot(1);
        }
        if (thirdQueue.size() > 0 && availableSlots.contains(String.valueOf(2))) {
            showGiftInSlot(2);
        }
        if (fourthQueue.size() > 0 && availableSlots.contains(String.valueOf(3))) {
            showGiftInSlot(3);
        }
    }

    /**
     * 展示一个礼物在对应位置
     *
     * @param slot 位置
     */
    private void showGiftInSlot(final int slot) {
        // Marks the slot busy before any animation, so an addGift during the animation queues the
        // gift instead of starting this slot again.
        availableSlots.remove(String.valueOf(slot));
        switch (slot) {
            case 0:
                // poll is non-null here because callers reach this only with a non-empty queue.
                WildGiftModel gift = firstQueue.poll();
                // Same combo_id as the gift on screen: keep the image and name and only replay the
                // count pop. A new combo reloads both and plays the enter animation before the
                // pop.
                if (currentGift1 != null && currentGift1.combo_id.equals(gift.combo_id)) {
                    currentGift1 = gift;
                    playComboUpdate(slot, firstComboCount, firstQueue, gift);
                } else {
                    currentGift1 = gift;
                    Glide.with(getContext()).load(gift.image_url).a(R.drawable.ic_gift_place_holder).b(R.drawable.ic_gift_place_holder)
                            .into(firstGiftImage);

                    firstGiftName.setText(gift.description);
                    AnimatorSet animatorSet = createEnterAnimator(firstGiftLayout);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The pop starts only after the enter animation ends, so the count
                            // updates once the box has settled at full scale.
                            playComboUpdate(slot, firstComboCount, firstQueue, gift);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                        }
                    });
                    animatorSet.start();
                }
                break;
            case 1:
                // Slots 1 to 3 repeat slot 0's steps with their own queue, current gift and views.
                WildGiftModel gift1 = secondQueue.poll();
                if (currentGift2 != null && currentGift2.combo_id.equals(gift1.combo_id)) {
                    currentGift2 = gift1;
                    playComboUpdate(slot, secondComboCount, secondQueue, gift1);
                } else {
                    currentGift2 = gift1;
                    Glide.with(getContext()).load(gift1.image_url).a(R.drawable.ic_gift_place_holder).b(R.drawable.ic_gift_place_holder)
                            .into(secondGiftImage);

                    secondGiftName.setText(gift1.description);

                    AnimatorSet animatorSet1 = createEnterAnimator(secondGiftLayout);
                    animatorSet1.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            playComboUpdate(slot, secondComboCount, secondQueue, gift1);
                        }
                    });
                    animatorSet1.start();
                }
                break;
            case 2:
                WildGiftModel gift2 = thirdQueue.poll();
                if (currentGift3 != null && currentGift3.combo_id.equals(gift2.combo_id)) {
                    currentGift3 = gift2;
                    playComboUpdate(slot, thirdComboCount, thirdQueue, gift2);
                } else {
                    currentGift3 = gift2;
                    Glide.with(getContext()).load(gift2.image_url).a(R.drawable.ic_gift_place_holder).b(R.drawable.ic_gift_place_holder)
                            .into(thirdGiftImage);
                    thirdGiftName.setText(gift2.description);
                    AnimatorSet animatorSet2 = createEnterAnimator(thirdGiftLayout);
                    animatorSet2.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            playComboUpdate(slot, thirdComboCount, thirdQueue, gift2);
                        }
                    });
                    animatorSet2.start();
                }
                break;
            case 3:
                WildGiftModel gift3 = fourthQueue.poll();
                if (currentGift4 != null && currentGift4.combo_id.equals(gift3.combo_id)) {
                    currentGift4 = gift3;
                    playComboUpdate(slot, fourthComboCount, fourthQueue, gift3);
                } else {
                    currentGift4 = gift3;
                    Glide.with(getContext()).load(gift3.image_url).a(R.drawable.ic_gift_place_holder).b(R.drawable.ic_gift_place_holder)
                            .into(fourthGiftImage);

                    fourthGiftName.setText(gift3.description);
                    AnimatorSet animatorSet3 = createEnterAnimator(fourthGiftLayout);
                    animatorSet3.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            playComboUpdate(slot, fourthComboCount, fourthQueue, gift3);
                        }
                    });
                    animatorSet3.start();
                }
                break;
            default:
                break;
        }

    }

    /**
     * 创建进场动画
     *
     * @param giftLayout 礼物布局
     */
    private AnimatorSet createEnterAnimator(FrameLayout giftLayout) {
        // Scale overshoots from 0 to 1.2 and back to 1, while alpha goes from 0 to 1, all over the
        // same 600 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(giftLayout, View.SCALE_X, 0, 1.2F, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(giftLayout, View.SCALE_Y, 0, 1.2F, 1);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(giftLayout, View.ALPHA, 0, 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(600);
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setTarget(giftLayout);
        return animatorSet;
    }

    /**
     * 属性动画播放combo更新动效
     *
     * @param slot       槽位
     * @param comboView  combo
     * @param queue      队列
     * @param giftModel  礼物实体
     */
    private void playComboUpdate(final int slot, final TextView comboView, final LinkedList<WildGiftModel> queue, final WildGiftModel giftModel) {
        AnimatorSet animatorSet = createComboPopAnimator(comboView);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The count text changes as the pop begins, so the new total is first drawn at the
                // larger scale; combo_total is shown as given, e.g. X5.
                comboView.setText("X" + giftModel.combo_total);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // peek, not poll: showGiftInSlot does the polling, so the gift stays queued until
                // that call.
                WildGiftModel gift = queue.peek();
                // The captured slot picks which fields to reset: the queue and count view were
                // passed in, but the current gift and the layout come from fields.
                switch (slot) {
                    case 0:
                        if (gift == null) {
                            currentGift1 = null;
                            // Queue empty: the slot is freed before its 400 ms fade-out starts, so
                            // a gift arriving during the fade can take the slot right away.
                            availableSlots.add(String.valueOf(slot));
                            createFadeOutAnimator(firstGiftLayout).start();
                        } else {
                            // More gifts are waiting: show the next one, which loops back through
                            // this callback until the queue is empty.
                            showGiftInSlot(slot);
                        }
                        break;
                    case 1:
                        if (gift == null) {
                            currentGift2 = null;
                            availableSlots.add(String.valueOf(slot));
                            createFadeOutAnimator(secondGiftLayout).start();
                        } else {
                            showGiftInSlot(slot);
                        }
                        break;
                    case 2:
                        if (gift == null) {
                            currentGift3 = null;
                            availableSlots.add(String.valueOf(slot));
                            createFadeOutAnimator(thirdGiftLayout).start();
                        } else {
                            showGiftInSlot(slot);
                        }
                        break;
                    case 3:
                        if (gift == null) {
                            currentGift4 = null;
                            availableSlots.add(String.valueOf(slot));
                            createFadeOutAnimator(fourthGiftLayout).start();
                        } else {
                            showGiftInSlot(slot);
                        }
                        break;
                    default:
                        break;
                }

            }
        });
        animatorSet.start();
    }

    /**
     * 创建淡出动画
     *
     * @param giftLayout 礼物布局
     */
    private ObjectAnimator createFadeOutAnimator(FrameLayout giftLayout) {
        // Only alpha is faded; the layout keeps its scale and stays laid out, so it becomes
        // invisible but not gone.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(giftLayout, View.ALPHA, 1, 0);
        alpha.setDuration(400);
        return alpha;
    }

    /**
     * 创建combo动画
     *
     * @param view 文本view
     */
    private AnimatorSet createComboPopAnimator(TextView view) {
        // The count text shrinks from 4x to 1x; with fraction f from the interpolator, scale = 4 -
        // 3f.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 4, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 4, 1);

        AnimatorSet animatorSet = new AnimatorSet();
        // Same 600 ms as the enter animation, so a new gift holds its slot for about 1.2 s before
        // the slot can move on.
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new BounceInterpolator() {
            @Override
            public float getInterpolation(float value) {
                // Four parabolic pieces of 8·t², shifted in time. The first rises to about 1.0 at
                // 0.3535, and the later pieces dip to 0.7, 0.9 and 0.95 at their centers. Example:
                // at 0.54719 the fraction is 0.7, so the scale is 4 - 3 × 0.7 = 1.9.
                if (value < 0.3535f) {
                    return bounceCurve(value);
                } else if (value < 0.7408f) {
                    return bounceCurve(value - (0.54719f)) + (0.7f);
                } else if (value < 0.9644f) {
                    return bounceCurve(value - (0.8526f)) + (0.9f);
                } else {
                    return bounceCurve(value - (1.0435f)) + (0.95f);
                }
            }
        });
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    /**
     * 把礼物信息放到对应的队列
     */
    private void enqueueGift(WildGiftModel giftModel) {
        // A combo seen before goes back to the slot it was first given, so its repeats stay in one
        // slot and can show as count pops; the mappings last until clearGifts.
        if (comboIndexMap.containsKey(giftModel.combo_id)) {
            enqueueToSlot(comboIndexMap.get(giftModel.combo_id).intValue(), giftModel);
        } else {
            enqueueRandomSlot(giftModel);
        }
    }

    /**
     * 随机位置存入礼物
     */
    private void enqueueRandomSlot(WildGiftModel giftModel) {
        // Only new combos reach here, and the chosen slot is recorded for the combo_id.
        int index = getRandomIndex();
        switch (index) {
            case 0:
                firstQueue.offer(giftModel);
                comboIndexMap.put(giftModel.combo_id, index);
                break;
            case 1:
                secondQueue.offer(giftModel);
                comboIndexMap.put(giftModel.combo_id, index);
                break;
            case 2:
                thirdQueue.offer(giftModel);
                comboIndexMap.put(giftModel.combo_id, index);
                break;
            case 3:
                fourthQueue.offer(giftModel);
                comboIndexMap.put(giftModel.combo_id, index);
                break;
            default:
                break;
        }
    }

    /**
     * 放入对应位置的队列
     */
    private void enqueueToSlot(int index, WildGiftModel giftModel) {
        // Repeat combos append to the mapped slot's queue whether or not that slot is busy.
        switch (index) {
            case 0:
                firstQueue.offer(giftModel);
                break;
            case 1:
                secondQueue.offer(giftModel);
                break;
            case 2:
                thirdQueue.offer(giftModel);
                break;
            case 3:
                fourthQueue.offer(giftModel);
                break;
            default:
                break;
        }
    }


    // This is the function used in the core phase of a BounceInterpolator.
    private float bounceCurve(float value) {
        return value * value * 8.0f;
    }

    private int getRandomIndex() {
        // Picks among idle slots when any exist, else any of the four. Example: idle slots 1 and 3
        // with nextInt(2) = 1 gives slot 3. With none idle, a new combo can join a busy slot's
        // queue and wait for it.
        return availableSlots.isEmpty() ? random.nextInt(4) : Integer.valueOf(availableSlots.get(random.nextInt(availableSlots.size())));
    }

    /**
     * 清空所有礼物队列和状态
     */
    public void clearGifts() {
        // Resets the queues, combo mapping and current gifts. Slots with animations still running
        // stay out of the idle list and return when their combo pop ends.
        // Animations already running are not cancelled here.
        Log.d("circleGift", "clear");
        // Snapshot of the idle slots taken before the reset, e.g. 0 and 2 idle while 1 and 3
        // animate.
        List<String> idleSlots = new ArrayList<>(availableSlots);
        comboIndexMap.clear();
        firstQueue.clear();
        secondQueue.clear();
        thirdQueue.clear();
        fourthQueue.clear();
        currentGift1 = null;
        currentGift2 = null;
        currentGift3 = null;
        currentGift4 = null;
        availableSlots.clear();
        initAvailableSlots();
        // Continuing that example: the list is rebuilt as 0, 1, 2, 3 and trimmed to 0 and 2,
        // keeping index order.
        availableSlots.retainAll(idleSlots);
    }
}
