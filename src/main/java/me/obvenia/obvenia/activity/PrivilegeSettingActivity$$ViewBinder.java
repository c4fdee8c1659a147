/*
 * Binds thirteen views of the privilege settings screen onto the activity's package-visible
 * fields, and clears them again. bind looks up each view by its resource id through the Finder and
 * casts it to the declared type of the target field. unbind nulls the same thirteen fields, so the
 * activity holds no view references after it runs.
 */
package me.obvenia.obvenia.activity;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class PrivilegeSettingActivity$$ViewBinder<T extends PrivilegeSettingActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The same local is reused for every lookup. Each view goes through findRequiredView, and the
    // quoted field name is the description used if a lookup or cast fails.
    View view;
    view = finder.findRequiredView(source, R.id.rl_authenticate, "field 'rl_authenticate'");
    target.rl_authenticate = finder.castView(view, R.id.rl_authenticate, "field 'rl_authenticate'");
    view = finder.findRequiredView(source, R.id.tv_authenticate_status, "field 'tv_authenticate_status'");
    target.tv_authenticate_status = finder.castView(view, R.id.tv_authenticate_status, "field 'tv_authenticate_status'");
    view = finder.findRequiredView(source, R.id.tv_price_info, "field 'tv_price_info'");
    target.tv_price_info = finder.castView(view, R.id.tv_price_info, "field 'tv_price_info'");
    view = finder.findRequiredView(source, R.id.tv_call_price, "field 'tv_call_price'");
    target.tv_call_price = finder.castView(view, R.id.tv_call_price, "field 'tv_call_price'");
    view = finder.findRequiredView(source, R.id.rl_set_call_price, "field 'rl_set_call_price'");
    target.rl_set_call_price = finder.castView(view, R.id.rl_set_call_price, "field 'rl_set_call_price'");
    view = finder.findRequiredView(source, R.id.v_switch_wildcat_call, "field 'v_switch_wildcat_call'");
    target.v_switch_wildcat_call = finder.castView(view, R.id.v_switch_wildcat_call, "field 'v_switch_wildcat_call'");
    view = finder.findRequiredView(source, R.id.rl_wildcat_call, "field 'rl_wildcat_call'");
    target.rl_wildcat_call = finder.castView(view, R.id.rl_wildcat_call, "field 'rl_wildcat_call'");
    view = finder.findRequiredView(source, R.id.tv_wildcat_call_info, "field 'tv_wildcat_call_info'");
    target.tv_wildcat_call_info = finder.castView(view, R.id.tv_wildcat_call_info, "field 'tv_wildcat_call_info'");
    view = finder.findRequiredView(source, R.id.ll_set_price, "field 'll_set_price'");
    target.ll_set_price = finder.castView(view, R.id.ll_set_price, "field 'll_set_price'");
    view = finder.findRequiredView(source, R.id.np_price_set, "field 'np_price_set'");
    target.np_price_set = finder.castView(view, R.id.np_price_set, "field 'np_price_set'");
    view = finder.findRequiredView(source, R.id.tv_ok, "field 'tv_ok'");
    target.tv_ok = finder.castView(view, R.id.tv_ok, "field 'tv_ok'");
    view = finder.findRequiredView(source, R.id.tv_cancel, "field 'tv_cancel'");
    target.tv_cancel = finder.castView(view, R.id.tv_cancel, "field 'tv_cancel'");
    // v_my_score is declared as a plain View, so the found view is assigned directly with no cast.
    view = finder.findRequiredView(source, R.id.v_my_score, "field 'v_my_score'");
    target.v_my_score = view;
  }

  @Override
  public void unbind(T target) {
    // This method must cover exactly the fields that bind sets. A field added to bind but left out
    // here would keep its view reference after unbinding.
    target.rl_authenticate = null;
    target.tv_authenticate_status = null;
    target.tv_price_info = null;
    target.tv_call_price = null;
    target.rl_set_call_price = null;
    target.v_switch_wildcat_call = null;
    target.rl_wildcat_call = null;
    target.tv_wildcat_call_info = null;
    target.ll_set_price = null;
    target.np_price_set = null;
    target.tv_ok = null;
    target.tv_cancel = null;
    target.v_my_score = null;
  }
}
