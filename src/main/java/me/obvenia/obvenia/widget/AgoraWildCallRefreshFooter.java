/*
 * Pull-up footer for the pull layout. It inflates its own layout and swaps the prompt in one text
 * view as the drag moves from pulling to the release threshold. The idle, refreshing, finish and
 * reset callbacks leave the last prompt showing.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.ptr.PullFooter;

public class AgoraWildCallRefreshFooter extends FrameLayout implements PullFooter {

    /**
     * Public, so callers can restyle or change the prompt; it is assigned once, in the
     * constructor.
     */
    public TextView tipView;

    public AgoraWildCallRefreshFooter(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_wildcall_refresh_footer, this, true);
        tipView = (TextView) findViewById(R.id.tv_footer);
    }

    @Override
    public void onIdle(int pullingUp) {
    }

    @Override
    public void onPullUp(int pullingUp) {
        tipView.setText("上拉换人");
    }

    @Override
    public void onReleaseUp(int pullingUp) {
        tipView.setText("释放执行换人");
    }

    @Override
    public void onRefreshing(int pullingUp) {

    }

    @Override
    public void onFinish(int pullingUp, boolean success) {

    }

    @Override
    public void onReset(int pullingUp) {

    }
}
