/*
 * Finds the online list view in an inflated layout, casts it to SwipeRefreshTableView and stores
 * it on an OnlineFragment, and unbind sets the field back to null. A missing id makes the lookup
 * fail.
 */
package me.obvenia.obvenia.fragment;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class OnlineFragment$$ViewBinder<T extends OnlineFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.table_view_online, "field 'table_view_online'");
    target.table_view_online = finder.<SwipeRefreshTableView>castView(view, R.id.table_view_online, "field 'table_view_online'");
  }

  @Override
  public void unbind(T target) {
    target.table_view_online = null;
  }
}
