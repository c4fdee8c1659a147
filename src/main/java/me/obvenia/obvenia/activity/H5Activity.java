/*
 * Hosts a web page screen and hands its sharing to an H5SharePresenter, which is created in
 * onCreate right after the layout is set. The presenter decides whether a share menu appears and
 * what its title is. It carries out the share when that item is tapped, and is destroyed in
 * onDestroy after the superclass teardown. The menu callbacks assume the presenter already exists.
 */
package me.obvenia.obvenia.activity;

import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Bind;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.H5SharePresenter;

public class H5Activity extends BaseActivity3 {

    private H5SharePresenter presenter;

    @Bind(R.id.web_view)
    WebView web_view;

    @Bind(R.id.progress_bar)
    ProgressBar progress_bar;

    @Bind(R.id.iv_network_error)
    ImageView iv_network_error;

    @Bind(R.id.prl_share_container)
    PercentRelativeLayout prl_share_container;

    @Bind(R.id.ll_wechat_post_share)
    LinearLayout ll_wechat_post_share;

    @Bind(R.id.ll_wechat_share)
    LinearLayout ll_wechat_share;

    @Bind(R.id.iv_close_share)
    ImageView iv_close_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);
        presenter = new H5SharePresenter(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (presenter.isShareEnabled()) {
            getMenuInflater().inflate(R.menu.h5_share, menu);
            MenuItem actionShare = menu.findItem(R.id.action_share);
            // An empty or null share title keeps the label that the menu resource defines.
            if (!TextUtils.isEmpty(presenter.getShareTitle())) {
                actionShare.setTitle(presenter.getShareTitle());
            }
            // Returning true shows the inflated share menu. When sharing is off, the superclass
            // decides what the menu holds.
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_share:
                presenter.share();
                break;
            default:
                // Any item other than share goes to the superclass, and its return value is passed
                // back unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }
}
