/*
 * Copies the feed list view and the empty-state view from an inflated layout onto a
 * FeedListFragment's fields, and unbind clears them; findRequiredView fails when either id is
 * absent from the layout.
 */
package me.obvenia.obvenia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class FeedListFragment$$ViewBinder<T extends FeedListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.table_view_feed, "field 'table_view_feed'");
    target.table_view_feed = finder.castView(view, R.id.table_view_feed, "field 'table_view_feed'");
    view = finder.findRequiredView(source, R.id.v_empty, "field 'v_empty'");
    target.v_empty = view;
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields drops the fragment's references to the views once unbinding happens.
    target.table_view_feed = null;
    target.v_empty = null;
  }
}
