/*
 * Floats colored icons up from the bottom center of the layout as short-lived bubbles. Each
 * addBubble call adds an ImageView with a random icon and fades and scales it in. It then moves
 * the view along a path from BezierPointEvaluator, from the bottom center to a random spot on the
 * top edge, fading it out, and removes it when the animation ends. Positions depend on the size
 * cached in onMeasure. Icon sizes and layout params are computed once, at construction.
 */
package me.obvenia.obvenia.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import me.obvenia.obvenia.R;

public class PeriscopeLayout extends RelativeLayout {

    /**
     * Seven drawables loaded in initIcons. An index into this array also indexes iconSizes and
     * iconParams.
     */
    private Drawable[] icons;

    /**
     * Four interpolators; one is picked at random for each bubble.
     */
    private Interpolator[] interpolators;

    private Interpolator linearInterpolator, accelerateInterpolator, decelerateInterpolator, accelerateDecelerateInterpolator;

    private Random random;

    /**
     * One LayoutParams per icon, shared by every bubble that uses that icon, so changing it on one
     * view changes it for all of them.
     */
    private RelativeLayout.LayoutParams[] iconParams;

    /**
     * For icons[i], [i][0] holds the intrinsic width and [i][1] the intrinsic height; used to
     * place the path start.
     */
    private int[][] iconSizes;

    /**
     * Measured size from the last onMeasure; it is 0 until the first measure pass.
     */
    private int layoutHeight;

    private int layoutWidth;

    public PeriscopeLayout(Context context) {
        super(context);
        this.linearInterpolator = new LinearInterpolator();
        this.accelerateInterpolator = new AccelerateInterpolator();
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        this.random = new Random();
        // Every constructor must build the four interpolators before initIcons, because initIcons
        // copies them into the interpolators array.
        this.initIcons();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.linearInterpolator = new LinearInterpolator();
        this.accelerateInterpolator = new AccelerateInterpolator();
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        this.random = new Random();
        this.initIcons();
    }

    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.linearInterpolator = new LinearInterpolator();
        this.accelerateInterpolator = new AccelerateInterpolator();
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        this.random = new Random();
        this.initIcons();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PeriscopeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.linearInterpolator = new LinearInterpolator();
        this.accelerateInterpolator = new AccelerateInterpolator();
        this.decelerateInterpolator = new DecelerateInterpolator();
        this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        this.random = new Random();
        this.initIcons();
    }

    private void initIcons() {
        this.icons = new Drawable[7];

        Drawable ic_bone_blue_dark = this.getResources().getDrawable(R.drawable.ic_bone_blue_dark);

        Drawable ic_bone_blue_light = this.getResources().getDrawable(R.drawable.ic_bone_blue_light);

        Drawable ic_bone_green = this.getResources().getDrawable(R.drawable.ic_bone_green);

        Drawable ic_bone_orange = this.getResources().getDrawable(R.drawable.ic_bone_orange);

        Drawable ic_bone_pink_dark = this.getResources().getDrawable(R.drawable.ic_bone_pink_dark);

        Drawable ic_bone_pink_light = this.getResources().getDrawable(R.drawable.ic_bone_pink_light);

        Drawable ic_bone_yellow = this.getResources().getDrawable(R.drawable.ic_bone_yellow);

        this.icons[0] = ic_bone_blue_dark;
        this.icons[1] = ic_bone_blue_light;
        this.icons[2] = ic_bone_green;
        this.icons[3] = ic_bone_orange;
        this.icons[4] = ic_bone_pink_dark;
        this.icons[5] = ic_bone_pink_light;
        this.icons[6] = ic_bone_yellow;

        this.iconSizes = new int[this.icons.length][2];
        this.iconParams = new RelativeLayout.LayoutParams[this.icons.length];

        for (int ii = 0; ii < this.icons.length; ii++) {
            int width = this.icons[ii].getIntrinsicWidth();
            int height = this.icons[ii].getIntrinsicHeight();
            this.iconSizes[ii][0] = width;
            this.iconSizes[ii][1] = height;

            // Params are sized to the drawable and pinned to the bottom center, which is where
            // each bubble appears before the path animator moves it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            this.iconParams[ii] = params;
        }

        this.interpolators = new Interpolator[4];
        this.interpolators[0] = this.linearInterpolator;
        this.interpolators[1] = this.accelerateInterpolator;
        this.interpolators[2] = this.decelerateInterpolator;
        this.interpolators[3] = this.accelerateDecelerateInterpolator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.layoutWidth = this.getMeasuredWidth();
        this.layoutHeight = this.getMeasuredHeight();
    }

    public void addBubble() {
        ImageView imageView = new ImageView(this.getContext());

        // Uniform pick in 0..6, used for the drawable, its params and its size.
        int ix = this.random.nextInt(this.icons.length);

        Drawable d = this.icons[ix];
        imageView.setImageDrawable(d);
        imageView.setLayoutParams(this.iconParams[ix]);

        this.addView(imageView);

        // The listener removes the view when the animation ends, so finished bubbles do not pile
        // up as children.
        Animator animator = this.createBubbleAnimator(imageView, ix);
        animator.addListener(new ViewRemoveListener(imageView));
        animator.start();
    }

    private Animator createBubbleAnimator(View view, int iconIndex) {
        AnimatorSet scaleFadeSet = this.createFadeScaleSet(view);
        ValueAnimator pathAnimator = this.createPathAnimator(view, iconIndex);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(scaleFadeSet);
        // The fade-scale set runs first and the path animator second. The combined set gets one of
        // the four interpolators at random.
        set.playSequentially(scaleFadeSet, pathAnimator);
        set.setInterpolator((this.interpolators[this.random.nextInt(this.interpolators.length)]));
        set.setTarget(view);

        return set;
    }

    private AnimatorSet createFadeScaleSet(View view) {
        // Alpha and both scales go from 0.2 to 1 together. No duration is set, so the animator
        // default applies.
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.2f, 1.0f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.2f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.2f, 1.0f);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(fadeInAnimator, scaleXAnimator, scaleYAnimator);
        set.setTarget(view);

        return set;
    }

    private ValueAnimator createPathAnimator(View view, int iconIndex) {
        // The first point uses half of a random height and the second the full random height; see
        // randomPoint.
        PointF p1 = this.randomPoint(2);
        PointF p2 = this.randomPoint(1);

        ValueAnimator animator = ValueAnimator.ofObject(new BezierPointEvaluator(p1, p2),
                new PointF((this.layoutWidth - this.iconSizes[iconIndex][0]) / 2, this.layoutHeight
                        - this.iconSizes[iconIndex][1]),
                new PointF(this.random.nextInt(getWidth()), 0));

        animator.addUpdateListener(new BubbleUpdateListener(view));
        animator.setTarget(view);
        // Only the path phase lasts 2000 ms.
        animator.setDuration(2000);

        return animator;
    }

    /**
     * Returns a random point inside the layout less a 100-pixel margin, with y divided by
     * widthRate.
     */
    private PointF randomPoint(int widthRate) {
        PointF point = new PointF();
        int width = this.layoutWidth - 100;
        // Fallbacks for small or unmeasured layouts: width 80 gives -20, then 80; width 0 gives
        // -100, then 0, then 500.
        width = width <= 0 ? this.layoutWidth : width;
        width = width <= 0 ? 500 : width;

        point.x = this.random.nextInt(width);

        int height = this.layoutHeight - 100;
        height = height <= 0 ? this.layoutHeight : height;
        // Height 900 gives a random y in [0, 800); a zero or unmeasured height yields y 0 without
        // calling nextInt.
        height = height == 0 ? 0 : this.random.nextInt(height);

        // Integer division, so a random 7 with widthRate 2 gives 3, and the 800 range above
        // becomes [0, 400).
        point.y = height / widthRate;
        return point;
    }

    private class BubbleUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private View targetView;

        public BubbleUpdateListener(View targetView) {
            this.targetView = targetView;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF tmp = (PointF) animation.getAnimatedValue();
            // setX and setY override the position from the layout params, so the bubble follows
            // the path despite the bottom-center rule.
            this.targetView.setX(tmp.x);
            this.targetView.setY(tmp.y);
            // Alpha falls from 1 toward 0 as the path runs, after the fade-in has brought it to 1.
            this.targetView.setAlpha(1 - animation.getAnimatedFraction());
        }
    }


    private class ViewRemoveListener extends AnimatorListenerAdapter {

        private View targetView;

        public ViewRemoveListener(View targetView) {
            this.targetView = targetView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // onAnimationEnd also runs after a cancel, so cancelled bubbles are removed too.
            PeriscopeLayout.this.removeView(this.targetView);
        }
    }

}
