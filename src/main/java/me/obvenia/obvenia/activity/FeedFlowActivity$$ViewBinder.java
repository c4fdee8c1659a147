/*
 * Binds the activity's four view fields to views looked up by id in the source during bind,
 * casting the feed list and the tips text view to their declared types. unbind nulls the same four
 * fields so the activity no longer holds those views.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class FeedFlowActivity$$ViewBinder<T extends me.obvenia.obvenia.activity.FeedFlowActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131755734, "field 'table_view_feed'");
    target.table_view_feed = finder.castView(view, 2131755734, "field 'table_view_feed'");
    view = finder.findRequiredView(source, 2131755320, "field 'v_empty'");
    target.v_empty = view;
    view = finder.findRequiredView(source, R.id.fab_send, "field 'fab_send'");
    target.fab_send = view;
    view = finder.findRequiredView(source, 2131756008, "field 'tv_network_tips'");
    target.tv_network_tips = finder.castView(view, 2131756008, "field 'tv_network_tips'");
  }

  @Override
  public void unbind(T target) {
    // Cleared in the same order as bind assigns them; each field bound above must be reset here.
    target.table_view_feed = null;
    target.v_empty = null;
    target.fab_send = null;
    target.tv_network_tips = null;
  }
}
