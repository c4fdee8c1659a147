/*
 * Lays out children in lines that wrap when the next child would pass the available size, as rows
 * (horizontal) or as columns (vertical). onMeasure does all the positioning: it measures each
 * visible child, decides line breaks, stores the child's top-left corner in its
 * FlowLayout.LayoutParams and adds up the overall size. onLayout then only places children at
 * those stored points, so it relies on a measure pass having run first. Spacing comes from the
 * child's own params when set, and otherwise from the layout defaults read from XML. An optional
 * line limit hides children that do not fit, and debug drawing can mark spacing and forced breaks.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.obvenia.obvenia.R;

/**
 * 流式布局, 垂直或水平.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Orientation value for rows; any other integer read from the XML attribute is handled as
     * vertical columns.
     */
    private static final int HORIZONTAL = 0;

    private int itemHorizontalSpacing = 0;
    private int itemVerticalSpacing = 0;
    private int orientation = HORIZONTAL;
    private boolean debugDraw = false;
    /**
     * A value of zero or below means no limit on the number of lines (see the check in onMeasure).
     */
    private int maxLines = -1;

    public FlowLayout(Context context) {
        super(context);
        loadAttributes(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    /**
     * Requires the view to already have layout params, that is, to be added to a parent or given
     * params, since lp is used without a null check; height is forced to wrap content.
     */
    public void setWidth(int w) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = w;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space left inside the padding on each axis; only the axis along the flow direction
        // limits how long a line may grow.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // size and mode describe the main axis: width for rows, height for columns.
        int size;
        int mode;
        if (orientation == HORIZONTAL) {
            size = sizeWidth;
            mode = modeWidth;
        } else {
            size = sizeHeight;
            mode = modeHeight;
        }

        // lineThickness is the cross-axis size of the current line including spacing after its
        // thickest child, and lineOffset is where that line starts on the cross axis.
        int lineThickness = 0;
        // thickness of the current line without the spacing after it
        int lineContentThickness = 0;
        int lineLength = 0;
        int lineOffset = 0;
        int maxLength = 0;
        int maxOffset = 0;

        // lineStarted keeps the first visible child from wrapping, even when it alone is longer
        // than the available size or asks for a new line.
        int lineCount = 1;
        boolean lineStarted = false;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Children are measured against the whole parent spec minus padding, so a
                // match_parent child takes the full inner size.
                int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight(), lp.width);
                int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(), lp.height);
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                int childHorizontalSpacing = getHorizontalSpacing(lp);
                int childVerticalSpacing = getVerticalSpacing(lp);

                int childW = child.getMeasuredWidth();
                int childH = child.getMeasuredHeight();

                int childLength;
                int childThickness;
                int spacingStart;
                int spacingEnd;

                // For rows, a child's horizontal spacing follows it along the line and its
                // vertical spacing goes below it. For columns the roles swap.
                if (orientation == HORIZONTAL) {
                    childLength = childW;
                    childThickness = childH;

                    spacingStart = childHorizontalSpacing;
                    spacingEnd = childVerticalSpacing;
                } else {
                    childLength = childH;
                    childThickness = childW;

                    spacingStart = childVerticalSpacing;
                    spacingEnd = childHorizontalSpacing;

                }

                // end of this child along the line, before its spacing
                int childEnd = lineLength + childLength;
                // lineLength is where the next child would start. Example with size 300, children
                // 100 wide and spacing 10: the first ends at 100, the second at 210, and the third
                // would end at 320 and wraps.
                lineLength = childEnd + spacingStart;

                // The wrap test uses childEnd, which leaves out trailing spacing, so a child that
                // exactly reaches the edge stays on the line. In UNSPECIFIED mode only
                // startsNewLine can wrap.
                if (lineStarted && (lp.startsNewLine || (mode != MeasureSpec.UNSPECIFIED && childEnd > size))) {
                    lineCount++;
                    // When the limit is passed, this child and every later one are set GONE and
                    // measuring stops. Nothing in this class makes them visible again, so later
                    // passes skip them.
                    if (maxLines > 0 && lineCount > maxLines) {
                        for (int j = i; j < count; j++) {
                            getChildAt(j).setVisibility(View.GONE);
                        }
                        break;
                    } else {
                        // Starting a new line: the child moves to position 0 along the line, the
                        // previous line's thickness is added to the offset, and the new line's
                        // thickness starts from this child alone. In the example, the third child
                        // starts a second row placed at the first row's height plus its vertical
                        // spacing.
                        lineContentThickness = childThickness;
                        lineLength = childLength;
                        lineLength += spacingStart;
                        lineOffset += lineThickness;
                        lineThickness = childThickness;
                        lineThickness += spacingEnd;
                        childEnd = childLength;
                    }
                } else {
                    // On the same line, the line grows to fit its thickest child plus that child's
                    // cross-axis spacing.
                    lineThickness = Math.max(lineThickness, childThickness + spacingEnd);
                }
                lineContentThickness = Math.max(lineContentThickness, childThickness);

                int childLeft;
                int childTop;
                if (orientation == HORIZONTAL) {
                    // childEnd minus childLength is the child's start along the line; padding
                    // moves everything into the content area.
                    childLeft = getPaddingLeft() + childEnd - childLength;
                    childTop = getPaddingTop() + lineOffset;
                } else {
                    childLeft = getPaddingLeft() + lineOffset;
                    childTop = getPaddingTop() + childEnd - childH;
                }

                lp.setPosition(childLeft, childTop);

                // Longest line end without trailing spacing; it becomes the width for rows and the
                // height for columns.
                maxLength = Math.max(maxLength, childEnd);

                // Uses content thickness rather than lineThickness, so no spacing is added after
                // the last line.
                maxOffset = lineOffset + lineContentThickness;
                lineStarted = true;

            }
        }

        int width, height;

        // Content size is mapped back to width and height with padding. resolveSize then fits it
        // to the parent's spec; for example, an AT_MOST 300 spec caps a 320 result at 300.
        if (orientation == HORIZONTAL) {
            width = maxLength + (getPaddingLeft() + getPaddingRight());
            height = maxOffset + (getPaddingBottom() + getPaddingTop());
        } else {
            width = maxOffset + (getPaddingLeft() + getPaddingRight());
            height = maxLength + (getPaddingBottom() + getPaddingTop());
        }

        if (orientation == HORIZONTAL) {
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }
    }

    /**
     * This setter does not request a layout itself; the limit applies on the next measure pass.
     */
    public void setMaxLine(int maxLine) {
        this.maxLines = maxLine;
    }

    /**
     * Spacing set on the child wins; otherwise the layout default applies.
     */
    private int getVerticalSpacing(LayoutParams lp) {
        return lp.hasVerticalSpacing() ? lp.verticalSpacing : itemVerticalSpacing;
    }

    private int getHorizontalSpacing(LayoutParams lp) {
        return lp.hasHorizontalSpacing() ? lp.horizontalSpacing : itemHorizontalSpacing;
    }

    /**
     * Uses the x and y that onMeasure stored and ignores l, t, r and b. The stored values are
     * already relative to this view and include padding.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    /**
     * Debug marks are drawn after each child, so they appear on top of it.
     */
    @Override
    protected boolean drawChild(android.graphics.Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        drawDebugMarks(canvas, child);
        return more;
    }

    /**
     * Returning false for other params types makes the framework convert them through
     * generateLayoutParams, so the casts in onMeasure and onLayout get this class.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return createLayoutParams(attributeSet);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return createLayoutParamsFrom(layoutParams);
    }

    public LayoutParams createLayoutParams(AttributeSet attributeSet) {
        return new LayoutParams(getContext(), attributeSet);
    }

    /**
     * Only width and height carry over from foreign params; spacing stays unset, so the layout
     * defaults apply.
     */
    protected LayoutParams createLayoutParamsFrom(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams);
    }

    /**
     * Reads the spacing defaults, orientation and debug flag by index from the FlowLayout
     * styleable. The TypedArray is recycled even if a read throws.
     */
    private void loadAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout);
        try {
            itemHorizontalSpacing = attrs.getDimensionPixelSize(0,
                    0);
            itemVerticalSpacing = attrs.getDimensionPixelSize(1, 0);
            orientation = attrs.getInteger(2, HORIZONTAL);
            debugDraw = attrs.getBoolean(3, false);
        } finally {
            attrs.recycle();
        }
    }

    /**
     * Yellow arrows show spacing set on the child and green arrows show the layout default. A red
     * tick marks a child that forces a new line, drawn across its left edge for rows or its top
     * edge for columns.
     */
    private void drawDebugMarks(Canvas canvas, View child) {
        if (debugDraw) {
            Paint childH = createDebugPaint(Color.YELLOW);
            Paint layoutH = createDebugPaint(Color.GREEN);
            Paint layoutV = createDebugPaint(Color.RED);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.horizontalSpacing > 0) {
                float lineX = child.getRight();
                float lineY = child.getTop() + child.getHeight() / 2f;
                canvas.drawLine(lineX, lineY, lineX + lp.horizontalSpacing, lineY, childH);
                // These two short lines form the arrow head, 4 px back from the tip on either
                // side.
                canvas.drawLine(lineX + lp.horizontalSpacing - 4f, lineY - 4f, lineX + lp.horizontalSpacing, lineY, childH);
                canvas.drawLine(lineX + lp.horizontalSpacing - 4f, lineY + 4f, lineX + lp.horizontalSpacing, lineY, childH);
            }

            else if (itemHorizontalSpacing > 0) {
                float lineX = child.getRight();
                float lineY = child.getTop() + child.getHeight() / 2f;

                canvas.drawLine(lineX, lineY, lineX + itemHorizontalSpacing, lineY, layoutH);
                canvas.drawLine(lineX + itemHorizontalSpacing - 4f, lineY - 4f, lineX + itemHorizontalSpacing, lineY, layoutH);
                canvas.drawLine(lineX + itemHorizontalSpacing - 4f, lineY + 4f, lineX + itemHorizontalSpacing, lineY, layoutH);
            }

            if (lp.verticalSpacing > 0) {
                float lineX = child.getLeft() + child.getWidth()/2f;
                float lineY = child.getBottom();

                canvas.drawLine(lineX, lineY, lineX, lineY + lp.verticalSpacing, childH);
                canvas.drawLine(lineX - 4f, lineY + lp.verticalSpacing - 4f, lineX, lineY + lp.verticalSpacing, childH);
                canvas.drawLine(lineX + 4f, lineY + lp.verticalSpacing - 4f, lineX, lineY + lp.verticalSpacing, childH);
            }

            else if (itemVerticalSpacing > 0) {
                float lineX = child.getLeft() + child.getWidth()/2f;
                float lineY = child.getBottom();

                canvas.drawLine(lineX, lineY, lineX, lineY +itemVerticalSpacing, layoutH);
                canvas.drawLine(lineX - 4f, lineY + itemVerticalSpacing - 4f, lineX, lineY +itemVerticalSpacing, layoutH);
                canvas.drawLine(lineX + 4f, lineY + itemVerticalSpacing - 4f, lineX, lineY +itemVerticalSpacing, layoutH);
            }

            if (lp.startsNewLine) {
                if (orientation == HORIZONTAL) {
                    float lineX = child.getLeft();
                    float lineY = child.getTop() + child.getHeight() / 2f;
                    canvas.drawLine(lineX, lineY - 6f, lineX, lineY + 6f, layoutV);
                } else {
                    float lineX = child.getLeft() + child.getWidth() / 2f;
                    float lineY = child.getTop();
                    canvas.drawLine(lineX - 6f, lineY, lineX + 6f, lineY, layoutV);
                }
            }
        }
    }

    /**
     * Builds a new Paint on each call, with antialiased 2 px strokes.
     */
    private Paint createDebugPaint(int color) {
        Paint childH = new Paint();
        childH.setAntiAlias(true);
        childH.setColor(color);
        childH.setStrokeWidth(2f);
        return childH;
    }


    /**
     * Holds per-child spacing and the forced line break from XML, plus the position that onMeasure
     * computes for onLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * -1 marks a spacing as not set, so a dimension that resolves to -1 pixels also reads as
         * unset.
         */
        private static int UNSET = -1;

        private int horizontalSpacing = UNSET;
        private int verticalSpacing = UNSET;
        private boolean startsNewLine = false;
        private int x;
        private int y;

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            loadAttributes(context, attributeSet);
        }

        public LayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

        public boolean hasHorizontalSpacing() {
            return horizontalSpacing != UNSET;
        }

        public boolean hasVerticalSpacing() {
            return verticalSpacing != UNSET;
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Spacing attributes default to UNSET when absent, which lets hasHorizontalSpacing and
         * hasVerticalSpacing tell declared values apart.
         */
        private void loadAttributes(Context context, AttributeSet attributeSet) {
            TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout_LayoutParams);
            try {
                horizontalSpacing = attrs.getDimensionPixelSize(
                        1, UNSET);
                verticalSpacing = attrs.getDimensionPixelSize(
                        2, UNSET);
                startsNewLine = attrs.getBoolean(0, false);
            } finally {
                attrs.recycle();
            }
        }

    }
}
