/*
 * Connects the two view fields of a TabFriendFragment to its inflated layout. bind looks up and
 * casts each view, and unbind nulls them.
 */
package me.obvenia.obvenia.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

// Generated code from Butter Knife. Do not modify!
public class TabFriendFragment$$ViewBinder<T extends me.obvenia.obvenia.fragment.TabFriendFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The lookups throw if either view is missing from the layout, so the fragment never has only
   * one of them set.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131755430, "field 'iv_friends_empty'");
    target.iv_friends_empty = finder.castView(view, 2131755430, "field 'iv_friends_empty'");
    view = finder.findRequiredView(source, R.id.table_view_friends, "field 'table_view_friends'");
    target.table_view_friends = finder.castView(view, R.id.table_view_friends, "field 'table_view_friends'");
  }

  @Override public void unbind(T target) {
    target.iv_friends_empty = null;
    target.table_view_friends = null;
  }
}
