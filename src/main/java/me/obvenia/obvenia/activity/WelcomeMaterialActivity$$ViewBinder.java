/*
 * Looks up the five views of WelcomeMaterialActivity in a layout source and stores each one, cast
 * to its field type, in the matching field. The finder fails with the quoted field description if
 * a view is missing. unbind clears the same five fields to null so the activity no longer holds
 * them.
 */
package me.obvenia.obvenia.activity;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class WelcomeMaterialActivity$$ViewBinder<T extends WelcomeMaterialActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The field is named viewPager while its id is viewpager; the description string uses the
    // field name.
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.viewpager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.ll_dots, "field 'll_dots'");
    target.ll_dots = finder.castView(view, R.id.ll_dots, "field 'll_dots'");
    view = finder.findRequiredView(source, R.id.tv_play, "field 'tv_play'");
    target.tv_play = finder.castView(view, R.id.tv_play, "field 'tv_play'");
    view = finder.findRequiredView(source, R.id.tb_env, "field 'tb_env'");
    target.tb_env = finder.castView(view, R.id.tb_env, "field 'tb_env'");
    view = finder.findRequiredView(source, R.id.btn_login_or_register, "field 'btn_login_or_register'");
    target.btn_login_or_register = finder.castView(view, R.id.btn_login_or_register, "field 'btn_login_or_register'");
  }

  @Override public void unbind(T target) {
    target.viewPager = null;
    target.ll_dots = null;
    target.tv_play = null;
    target.tb_env = null;
    target.btn_login_or_register = null;
  }
}
