/*
 * Grid view that measures itself tall enough for every row instead of limiting its height.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PWGridView extends GridView {
    public PWGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PWGridView(Context context) {
        super(context);
    }

    public PWGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting MAX_VALUE right by two keeps the size within the bits a MeasureSpec can hold.
        // AT_MOST with this bound lets the grid report the full height of its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
