/*
 * Binds the four views that RedBagActivity uses by looking each one up by id in the given source
 * and assigning it to the matching field on the target, then clears those fields again on unbind.
 * Every lookup is required, so a layout without one of these ids fails during bind.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class RedBagActivity$$ViewBinder<T extends RedBagActivity>
        implements
        ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.web_view, "field 'web_view'");
        target.web_view = finder.castView(view, R.id.web_view, "field 'web_view'");
        view = finder.findRequiredView(source, R.id.pb_progress, "field 'pb_progress'");
        target.pb_progress = finder.castView(view, R.id.pb_progress, "field 'pb_progress'");
        view = finder.findRequiredView(source, R.id.v_share_panel, "field 'v_share_panel'");
        // No cast is needed here because the field is declared as a plain View.
        target.v_share_panel = view;
        view = finder.findRequiredView(source, R.id.iv_network_error, "field 'iv_network_error'");
        target.iv_network_error = finder.castView(view, R.id.iv_network_error, "field 'iv_network_error'");
    }

    @Override
    public void unbind(T target) {
        // Nulling the fields drops the activity's references to the views once they are no longer
        // bound.
        target.web_view = null;
        target.pb_progress = null;
        target.v_share_panel = null;
        target.iv_network_error = null;
    }
}
