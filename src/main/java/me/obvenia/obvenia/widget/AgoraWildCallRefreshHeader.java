/*
 * Pull-down header for the pull layout, built like the footer. It inflates its own layout and
 * switches a single prompt between the pulling text and the release-to-report text. The other
 * callbacks keep whatever prompt was last set.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.ptr.PullHeader;

public class AgoraWildCallRefreshHeader extends FrameLayout implements PullHeader {

    public TextView tipView;

    public AgoraWildCallRefreshHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_wildcall_refresh_header, this, true);
        tipView = (TextView) findViewById(R.id.tv_header);
    }

    @Override
    public void onIdle(int dragDown) {

    }

    @Override
    public void onPullDown(int dragDown) {
        tipView.setText("下滑枪毙");
    }

    @Override
    public void onReleaseDown(int dragDown) {
        // Replaces the pulling prompt when the layout reports the release state; nothing in this
        // class switches it back.
        tipView.setText("释放执行举报，枪决此人");
    }

    @Override
    public void onRefreshing(int dragDown) {

    }

    @Override
    public void onFinish(int dragDown, boolean success) {

    }

    @Override
    public void onReset(int dragDown) {

    }
}
