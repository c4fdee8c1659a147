/*
 * A collapsible text block that shows up to collapsedMaxLines lines, with an expand/collapse
 * button only when the text needs more room. setText binds the child views on first use and marks
 * a pending measure. The next onMeasure measures the full text, decides whether the button is
 * needed, and measures again. Clicks on the text or the button flip collapsed, rotate the button
 * and change the line limit.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.obvenia.obvenia.R;

public class ExpandableTextView2 extends LinearLayout implements View.OnClickListener {

    private boolean pendingMeasure = false;
    private boolean collapsed = true;
    private int collapsedMaxLines = 3;
    TextView contentView;
    View expandButton;

    public ExpandableTextView2(Context context) {
        super(context);
        initDefaults();
    }

    public ExpandableTextView2(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initDefaults();
    }

    public ExpandableTextView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    void initDefaults() {
        collapsedMaxLines = 3;
    }

    @Override
    public void onClick(View view) {
        if (expandButton.getVisibility() == VISIBLE) {
            collapsed = !collapsed;
            if (collapsed) {
                if (expandButton.getRotation() == 180f)
                    expandButton.animate().rotation(0f);
            } else {
                if (expandButton.getRotation() == 0f)
                    expandButton.animate().rotation(180f);
            }

            contentView.setMaxLines(collapsed ? collapsedMaxLines : Integer.MAX_VALUE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring takes two passes. The first runs with no line limit and the button hidden, to
        // get the real line count. If that count exceeds the limit, a second pass runs with the
        // limit applied and the button visible; for example, 5 lines with a limit of 3 shows 3
        // lines and the button while collapsed. While the view is GONE, the pending flag is kept
        // for a later pass.
        if (pendingMeasure && getVisibility() != View.GONE) {
            pendingMeasure = false;
            expandButton.setVisibility(View.GONE);
            contentView.setMaxLines(Integer.MAX_VALUE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (contentView.getLineCount() > collapsedMaxLines) {
                if (collapsed)
                    contentView.setMaxLines(collapsedMaxLines);
                expandButton.setVisibility(View.VISIBLE);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void bindViews() {
        // Expects children with these ids. Since bindViews runs from setText, the layout must
        // already be inflated by then.
        contentView = (TextView) findViewById(R.id.expandable_text);
        contentView.setOnClickListener(this);
        expandButton = findViewById(R.id.v_expand_collapse);
        expandButton.setOnClickListener(this);
    }

    public void setText(String text) {
        pendingMeasure = true;
        if (contentView == null)
            bindViews();
        expandButton.setVisibility(View.GONE);
        contentView.setText(text);
        setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public CharSequence getText() {
        return contentView == null ? "" : contentView.getText();
    }
}
