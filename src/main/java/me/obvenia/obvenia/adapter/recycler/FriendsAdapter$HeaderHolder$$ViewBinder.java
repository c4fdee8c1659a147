/*
 * Binds the friends list header's three views to HeaderHolder fields and nulls them again in
 * unbind. The three views are the focus count text, the tips icon and the clickable focus-list
 * area. rl_focus_list is stored as a plain View; the other two are cast to their field types.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class FriendsAdapter$HeaderHolder$$ViewBinder<T extends me.obvenia.obvenia.adapter.recycler.FriendsAdapter.HeaderHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_focus_count, "field 'tv_focus_count'");
    target.tv_focus_count = finder.castView(view, R.id.tv_focus_count, "field 'tv_focus_count'");
    view = finder.findRequiredView(source, R.id.iv_focus_tips, "field 'iv_focus_tips'");
    target.iv_focus_tips = finder.castView(view, R.id.iv_focus_tips, "field 'iv_focus_tips'");
    view = finder.findRequiredView(source, R.id.rl_focus_list, "field 'rl_focus_list'");
    target.rl_focus_list = view;
  }

  @Override public void unbind(T target) {
    target.tv_focus_count = null;
    target.iv_focus_tips = null;
    target.rl_focus_list = null;
  }
}
