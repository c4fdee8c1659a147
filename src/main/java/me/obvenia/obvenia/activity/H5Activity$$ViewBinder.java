/*
 * Wires seven H5Activity view fields to their layout ids in bind, and nulls the same seven in
 * unbind. The views are a web page, its progress bar, a network error image, and a share panel
 * with two share options and a close button. Each lookup is required, so the activity's layout
 * must contain all seven ids, or binding fails before any field can be used.
 */
package me.obvenia.obvenia.activity;

import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class H5Activity$$ViewBinder<T extends H5Activity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Each line looks up the id in source and fails with the quoted field name if it is
        // absent. It then casts the view to the field's declared type, so a view of another class
        // also fails here.
        target.web_view = (WebView) finder.castView((View) finder.findRequiredView(source, R.id.web_view, "field 'web_view'"), R.id.web_view, "field 'web_view'");
        target.progress_bar = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progress_bar, "field 'progress_bar'"), R.id.progress_bar, "field 'progress_bar'");
        target.iv_network_error = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.iv_network_error, "field 'iv_network_error'"), R.id.iv_network_error, "field 'iv_network_error'");
        target.prl_share_container = (PercentRelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.prl_share_container, "field 'prl_share_container'"), R.id.prl_share_container, "field 'prl_share_container'");
        target.ll_wechat_post_share = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.ll_wechat_post_share, "field 'll_wechat_post_share'"), R.id.ll_wechat_post_share, "field 'll_wechat_post_share'");
        target.ll_wechat_share = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.ll_wechat_share, "field 'll_wechat_share'"), R.id.ll_wechat_share, "field 'll_wechat_share'");
        target.iv_close_share = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.iv_close_share, "field 'iv_close_share'"), R.id.iv_close_share, "field 'iv_close_share'");
    }

    @Override
    public void unbind(T target) {
        // Clearing every field drops the activity's references to its views, including the
        // WebView, once the target is unbound.
        target.web_view = null;
        target.progress_bar = null;
        target.iv_network_error = null;
        target.prl_share_container = null;
        target.ll_wechat_post_share = null;
        target.ll_wechat_share = null;
        target.iv_close_share = null;
    }
}
