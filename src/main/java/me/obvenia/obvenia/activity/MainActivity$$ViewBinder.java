/*
 * Binds the main activity's view fields to views in its inflated layout, and clears them again on
 * teardown. bind looks up each id with findRequiredView, which fails when the view is missing,
 * then casts it to the field's declared type. unbind sets the same eight fields to null so the
 * activity keeps no view references once it is unbound.
 */
package me.obvenia.obvenia.activity;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import me.obvenia.obvenia.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawer'");
    target.drawer = finder.castView(view, R.id.drawer_layout, "field 'drawer'");
    view = finder.findRequiredView(source, R.id.iv_drawer_avatar, "field 'iv_drawer_avatar'");
    target.iv_drawer_avatar = finder.castView(view, R.id.iv_drawer_avatar, "field 'iv_drawer_avatar'");
    view = finder.findRequiredView(source, R.id.tv_drawer_name, "field 'tv_drawer_name'");
    target.tv_drawer_name = finder.castView(view, R.id.tv_drawer_name, "field 'tv_drawer_name'");
    view = finder.findRequiredView(source, R.id.tv_drawer_pwid, "field 'tv_drawer_pwid'");
    target.tv_drawer_pwid = finder.castView(view, R.id.tv_drawer_pwid, "field 'tv_drawer_pwid'");
    view = finder.findRequiredView(source, R.id.iv_drawer_ad, "field 'iv_drawer_ad'");
    target.iv_drawer_ad = finder.castView(view, R.id.iv_drawer_ad, "field 'iv_drawer_ad'");
    // The call-history tips field is declared as a plain View, so the found view is assigned
    // without a castView step.
    view = finder.findRequiredView(source, R.id.v_call_history_tips, "field 'v_call_history_tips'");
    target.v_call_history_tips = view;
    view = finder.findRequiredView(source, R.id.vp_main, "field 'vp_main'");
    target.vp_main = finder.castView(view, R.id.vp_main, "field 'vp_main'");
    view = finder.findRequiredView(source, R.id.bottom_navigation_bar, "field 'bottom_navigation_bar'");
    target.bottom_navigation_bar = finder.castView(view, R.id.bottom_navigation_bar, "field 'bottom_navigation_bar'");
  }

  /**
   * Every field set in bind is cleared here, so a new bound field needs a matching null
   * assignment.
   */
  @Override public void unbind(T target) {
    target.drawer = null;
    target.iv_drawer_avatar = null;
    target.tv_drawer_name = null;
    target.tv_drawer_pwid = null;
    target.iv_drawer_ad = null;
    target.v_call_history_tips = null;
    target.vp_main = null;
    target.bottom_navigation_bar = null;
  }
}
