/*
 * Draws a border stroke whose drawn length grows with progress. The stroke starts at the top-right
 * corner and runs left along the top, down the left side, right along the bottom and up the right
 * side. On each draw, updateEdge turns progress into the side where the stroke ends and its offset
 * on that side, and onDraw rebuilds the path from that. Nothing is drawn at exactly maxProgress or
 * for negative progress.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SquareProgressView extends View {

    private Path path;
    private EdgePosition edge;
    private float maxProgress = 100.0f;
    private float progress;
    private float widthDp = 4.0f;
    /**
     * Stroke width in pixels, derived from widthDp; it also sets how far side segments are inset
     * at the corners.
     */
    private float strokeWidth;
    private Paint paint;

    public SquareProgressView(Context context) {
        super(context);
        init(context);
    }

    public SquareProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SquareProgressView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        path = new Path();
        edge = new EdgePosition();
        strokeWidth = dpToPx(widthDp);
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(dpToPx(widthDp));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    private float dpToPx(float dp) {
        return (getContext().getResources().getDisplayMetrics().density * dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Exact float comparison: only progress equal to maxProgress hides the border, and a value
        // above it still goes through updateEdge.
        if (progress == maxProgress || progress < 0) {
            return;
        }
        updateEdge(progress, canvas);

        path.reset();
        if (edge.side == Side.TOP) {
            path.moveTo(canvas.getWidth(), strokeWidth/2);
            path.lineTo(edge.offset, strokeWidth/2);
            canvas.drawPath(path, paint);
        }
        // Each later side redraws all earlier sides in full; the moveTo offsets of strokeWidth
        // keep consecutive segments from overlapping at the corners.
        if (edge.side == Side.LEFT) {
            path.moveTo(canvas.getWidth(), strokeWidth/2);
            path.lineTo(0, strokeWidth/2);
            path.moveTo(strokeWidth/2, strokeWidth);
            path.lineTo(strokeWidth/2, edge.offset);
            canvas.drawPath(path, paint);
        }
        if (edge.side == Side.BOTTOM) {
            path.moveTo(canvas.getWidth(), strokeWidth/2);
            path.lineTo(0, strokeWidth/2);
            path.moveTo(strokeWidth/2, strokeWidth);
            path.lineTo(strokeWidth/2, canvas.getHeight());
            path.moveTo(strokeWidth, canvas.getHeight() - strokeWidth/2);
            path.lineTo(edge.offset, canvas.getHeight() - strokeWidth/2);
            canvas.drawPath(path, paint);
        }
        if (edge.side == Side.RIGHT) {
            path.moveTo(canvas.getWidth(), strokeWidth/2);
            path.lineTo(0, strokeWidth/2);
            path.moveTo(strokeWidth/2, strokeWidth);
            path.lineTo(strokeWidth/2, canvas.getHeight());
            path.moveTo(strokeWidth, canvas.getHeight() - strokeWidth/2);
            path.lineTo(canvas.getWidth(), canvas.getHeight() - strokeWidth/2);
            path.moveTo(canvas.getWidth() - strokeWidth/2, canvas.getHeight()
                    - strokeWidth);
            path.lineTo(canvas.getWidth() - strokeWidth/2, edge.offset);
            canvas.drawPath(path, paint);
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    /**
     * No redraw is requested here, so a new maximum only shows on the next invalidation.
     */
    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * strokeWidth must change along with the paint, because updateEdge and onDraw use it for the
     * corner insets.
     */
    public void setWidthInDp(int widthInDp) {
        widthDp = widthInDp;
        strokeWidth = dpToPx(widthDp);
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    private enum Side {
        TOP, RIGHT, BOTTOM, LEFT
    }

    /**
     * Where the drawn stroke ends: offset is an x coordinate on TOP and BOTTOM and a y coordinate
     * on LEFT and RIGHT.
     */
    private class EdgePosition {

        private Side side;
        private float offset;

        void reset() {
            side = Side.TOP;
            offset = 0.0f;
        }
    }

    private void updateEdge(float progress, Canvas canvasOnDraw) {
        edge.reset();
        float width = canvasOnDraw.getWidth();
        float height = canvasOnDraw.getHeight();
        // Perimeter less four stroke widths for the corner overlaps; with width 100, height 50 and
        // stroke 4, the total is 284, and progress 50 of 100 gives rest 142.
        float totalArea = width + height + width + height - strokeWidth * 4;
        float rest = totalArea / maxProgress * progress;

        if (rest <= width) {
            edge.side = Side.TOP;
            edge.offset = width - rest;
            return;
        }

        rest -= width;
        // Continuing the example, rest 42 is at most 46, so the side is LEFT with offset 46: the
        // full top plus the left side down to y 46.
        if (rest <= height - strokeWidth) {
            edge.side = Side.LEFT;
            edge.offset = strokeWidth + rest;
            return;
        }

        rest = rest - height + strokeWidth;
        if (rest <= width - strokeWidth) {
            edge.side = Side.BOTTOM;
            edge.offset = strokeWidth + rest;
            return;
        }

        rest = rest - width + strokeWidth;
        // Once the remainder covers the right side between both corner insets, the side is set to
        // TOP with offset width, which makes the TOP branch draw a zero-length line.
        if (rest >= height - strokeWidth * 2) {
            edge.side = Side.TOP;
            edge.offset = width;
        } else {
            edge.side = Side.RIGHT;
            edge.offset = height - strokeWidth - rest;
        }
    }
}
