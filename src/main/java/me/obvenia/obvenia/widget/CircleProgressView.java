/*
 * Draws a circular progress ring and can animate it to full over a given duration. onDraw strokes
 * the done part in arcColor clockwise from twelve o'clock and the rest in baseColor. setProgress
 * sets a value directly. setDrawDuration starts an RxJava interval whose ticks run onTick on the
 * main thread, adding one to progress and redrawing until it reaches 100. setDrawDuration, onTick
 * and stop share the running flag and the single tick subscription kept in a
 * CompositeSubscription.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import rx.android.schedulers.AndroidSchedulers;

public class CircleProgressView extends View {


    private Paint paint;

    private RectF arcRect;
    private int baseColor;
    private int arcColor;
    private float arcWidth;
    private int progress;


    private rx.subscriptions.CompositeSubscription subscriptions;
    private rx.Subscription tickSubscription;

    private boolean running = true;

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0);
        // Attributes are read by index: base color, then arc color, then arc width in pixels,
        // which defaults to 8.
        baseColor = array.getColor(0, Color.rgb(0x7a, 0x7a, 0x7a));
        arcColor = array.getColor(1, Color.parseColor("#ffffff"));
        arcWidth = array.getDimension(2, 8.0f);

        array.recycle();
        init();
    }

    private void init() {
        subscriptions = new rx.subscriptions.CompositeSubscription();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(arcWidth);
        paint.setColor(arcColor);
        paint.setStyle(Paint.Style.STROKE);

        // The bounds are computed on the first draw only, as a square taken from the width and
        // inset by arcWidth on each side.
        if (arcRect == null) {
            arcRect = new RectF(0, 0, getWidth() - arcWidth * 2, getWidth() - arcWidth * 2);
            arcRect.offset(arcWidth, arcWidth);
        }

        // Integer math truncates: progress 37 gives 13320 / 100 = 133 degrees. The base arc then
        // sweeps -227 degrees from the top, so the two arcs together close the circle.
        int progressAngle = 360 * progress / 100;
        canvas.drawArc(arcRect, -90f, progressAngle, false, paint);

        paint.setColor(baseColor);
        canvas.drawArc(arcRect, -90f, -(360 - progressAngle), false, paint);
    }


    /**
     * Accepts 0 to 100 inclusive and throws otherwise; postInvalidate lets callers use it from any
     * thread.
     */
    public void setProgress(int progress) {
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("progress error");
        }
        this.progress = progress;
        this.postInvalidate();
    }


    public void setDrawDuration(int duration, final ProgressCallback callback) {
        Log.i("presenter", "progress == " + this.progress + "  duration == " + duration);
        running = true;
        // one tick per percent of the duration; intervals of 16 ms or less fall back to 20 ms
        final int inc = duration / 100;
        this.progress = 0;
        // Starting at -1 means the first tick shows 0, so a duration not divisible by 100 takes
        // one extra tick to reach 100.
        if (!(duration % 100 == 0)) {
            this.progress = -1;
        }
        // Removing a subscription from a CompositeSubscription also unsubscribes it, so the
        // previous animation stops before the new one starts.
        if (this.tickSubscription != null) {
            subscriptions.remove(tickSubscription);
        }
        // Worked: duration 3000 gives 30 ms ticks and about 3000 ms to fill. Duration 1000 gives
        // inc 10, so 20 ms ticks are used and the ring fills in about 2000 ms.
        this.tickSubscription = rx.Observable.interval(inc > 16 ? inc : 20, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(counter -> onTick(callback, counter));

        subscriptions.add(tickSubscription);
    }

    void onTick(ProgressCallback callback, Long counter) {
        progress++;
        if (progress >= 100) {
            this.progress = 100;
            // onComplete fires before stop clears running, and it is skipped if stop was already
            // called.
            if (callback != null && running) {
                callback.onComplete();
            }
            stop();
            Log.i("presenter", "progress onDrawComplete");
            this.postInvalidate();
        } else {
            this.postInvalidate();
            if (callback != null && running) {
                callback.onProgress(progress);
            }
        }
    }


    public void stop() {
        running = false;
        if (this.tickSubscription != null) {
            subscriptions.remove(tickSubscription);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        subscriptions.unsubscribe();
        super.onDetachedFromWindow();
    }


    public int getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(int baseColor) {
        if (this.baseColor != baseColor) {
            this.baseColor = baseColor;
            invalidate();
        }
    }


    public void setArcWidth(float arcWidth) {
        if (this.arcWidth != arcWidth) {
            this.arcWidth = arcWidth;
            invalidate();
        }
    }


    public float getArcWidth() {
        return arcWidth;
    }


    public interface ProgressCallback {
        void onProgress(int progress);
        void onComplete();
    }
}
