/*
 * Draws a circular progress indicator: first a disc filled with the background colour, then an arc
 * in the progress colour that runs clockwise from the top. Colours, stroke width and max come from
 * XML attributes, and setProgress clamps its value before posting a redraw.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import me.obvenia.obvenia.R;

public class RoundProgressBar extends View {
	private Paint paint = new Paint();

	private int max;
	private int progress;

	private int backgroundColor;
	private int progressColor;
	private float strokeWidth;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by index, so 0 to 3 must match the declared order in the
		// RoundProgressBar styleable; the defaults are transparent, a 20px stroke and max 100.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		backgroundColor = a.getColor(0, 0);
		progressColor = a.getColor(1, ContextCompat.getColor(getContext(), R.color.progress));
		strokeWidth = a.getDimension(2, 20);
		max = a.getInteger(3, 100);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int xy = getWidth() / 2;
		// The radius comes from the width alone and leaves a 20px margin plus half the stroke, so
		// the ring fits a square view; width 200 and stroke 20 give centre 100 and radius 70.
		int radius = (int) (xy - 20 - strokeWidth / 2);

		paint.setAntiAlias(true);

		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(xy, xy, radius, paint);

		paint.setStrokeWidth(0);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(progressColor);
		RectF oval = new RectF(xy - radius, xy - radius, xy + radius,
				xy + radius);
		paint.setStyle(Paint.Style.STROKE);
		// Integer sweep from the top: progress 25 of max 100 gives 25 * 360 / 100 = 90 degrees,
		// ending at three o'clock.
		canvas.drawArc(oval, 270, progress * 360 / max, false, paint);
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();
		}
	}
}
