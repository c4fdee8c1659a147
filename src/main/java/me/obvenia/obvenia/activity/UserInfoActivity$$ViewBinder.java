/*
 * Connects UserInfoActivity's view fields to views found in a layout source, and clears them
 * again. bind looks each view up through the finder, which fails with the quoted field description
 * if the view is missing, then casts it to the field's type. unbind sets the same six fields back
 * to null.
 */
package me.obvenia.obvenia.activity;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class UserInfoActivity$$ViewBinder<T extends UserInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131755470, "field 'vp_container'");
    target.vp_container = finder.castView(view, 2131755470, "field 'vp_container'");
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'iv_avatar'");
    target.iv_avatar = finder.castView(view, R.id.iv_avatar, "field 'iv_avatar'");
    view = finder.findRequiredView(source, 2131755469, "field 'tabs_info'");
    target.tabs_info = finder.castView(view, 2131755469, "field 'tabs_info'");
    view = finder.findRequiredView(source, R.id.collapsing_toolbar, "field 'collapsing_toolbar'");
    target.collapsing_toolbar = finder.castView(view, R.id.collapsing_toolbar, "field 'collapsing_toolbar'");
    view = finder.findRequiredView(source, R.id.fab_action, "field 'fab_action'");
    target.fab_action = finder.castView(view, R.id.fab_action, "field 'fab_action'");
    view = finder.findRequiredView(source, R.id.ll_on_air, "field 'll_on_air'");
    // ll_on_air is declared as a plain View, so the found view is assigned directly without going
    // through castView.
    target.ll_on_air = view;
  }

  @Override public void unbind(T target) {
    target.vp_container = null;
    target.iv_avatar = null;
    target.tabs_info = null;
    target.collapsing_toolbar = null;
    target.fab_action = null;
    target.ll_on_air = null;
  }
}
