/*
 * Pull layout that fits its own header and footer views after XML inflation, so the pull callbacks
 * reach the prompt views above.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;

import me.obvenia.obvenia.widget.ptr.PullLayout;

public class AgoraWildCallRefreshLayout extends PullLayout {

    public AgoraWildCallRefreshLayout(Context context) {
        super(context);
    }

    public AgoraWildCallRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only for XML inflation, so a layout made with the one-argument
        // constructor gets no header or footer until resetFlags is called.
        resetFlags();
    }

    public void resetFlags() {
        AgoraWildCallRefreshHeader header = new AgoraWildCallRefreshHeader(getContext());
        AgoraWildCallRefreshFooter footer = new AgoraWildCallRefreshFooter(getContext());
        addHeaderView(header);
        addFooterView(footer);
        setHeader(header);
        setFooter(footer);
    }
}
