/*
 * Wires the outgoing-call activity to its layout. bind looks up twenty views by resource id in the
 * given source and stores each one in the matching package-visible field of the target. unbind
 * sets the same twenty fields back to null. Binding has to happen after the layout is set and
 * before any of these fields is read, and unbinding drops the view references when the target is
 * torn down.
 */
package me.obvenia.obvenia.activity;

import android.support.percent.PercentFrameLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.hdodenhof.circleimageview.CircleImageView;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.CallSmothDragView;

/**
 * The type bound T lets one binder serve the activity and any subclass, since every field written
 * here is declared on AgoraAndWebrtcCallOutActivity.
 */
public class AgoraAndWebrtcCallOutActivity$$ViewBinder<T extends AgoraAndWebrtcCallOutActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView finds the view and castView converts it to the field's declared type. The
    // id and field description are passed again so that a view of the wrong class can be reported
    // by name.
    target.call_smoth_dragview_out = ((CallSmothDragView)finder.castView((View) finder.findRequiredView(source, R.id.call_smoth_dragview_out, "field 'call_smoth_dragview_out'"), R.id.call_smoth_dragview_out, "field 'call_smoth_dragview_out'"));
    target.tv_nickname = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_nickname, "field 'tv_nickname'"), R.id.tv_nickname, "field 'tv_nickname'"));
    target.tv_tag = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_tag, "field 'tv_tag'"), R.id.tv_tag, "field 'tv_tag'"));
    // This field is typed as plain View, so the found view is assigned without the castView step;
    // v_black_screen is handled the same way.
    target.fl_duration_container = ((View) finder.findRequiredView(source, R.id.fl_duration_container, "field 'fl_duration_container'"));
    target.tv_call_duration = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_call_duration, "field 'tv_call_duration'"), R.id.tv_call_duration, "field 'tv_call_duration'"));
    target.iv_duration_option = ((ImageView)finder.castView((View) finder.findRequiredView(source, R.id.iv_duration_option, "field 'iv_duration_option'"), R.id.iv_duration_option, "field 'iv_duration_option'"));
    target.tv_charge_free_guide = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_charge_free_guide, "field 'tv_charge_free_guide'"), R.id.tv_charge_free_guide, "field 'tv_charge_free_guide'"));
    target.tv_callstate = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_callstate, "field 'tv_callstate'"), R.id.tv_callstate, "field 'tv_callstate'"));
    target.iv_hangup = ((ImageView)finder.castView((View) finder.findRequiredView(source, R.id.iv_hangup, "field 'iv_hangup'"), R.id.iv_hangup, "field 'iv_hangup'"));
    target.ll_action_container = ((LinearLayout)finder.castView((View) finder.findRequiredView(source, R.id.ll_action_container, "field 'll_action_container'"), R.id.ll_action_container, "field 'll_action_container'"));
    target.ll_enter_userinfo = ((LinearLayout)finder.castView((View) finder.findRequiredView(source, R.id.ll_enter_userinfo, "field 'll_enter_userinfo'"), R.id.ll_enter_userinfo, "field 'll_enter_userinfo'"));
    target.iv_start_userinfo = ((CircleImageView)finder.castView((View) finder.findRequiredView(source, R.id.iv_start_userinfo, "field 'iv_start_userinfo'"), R.id.iv_start_userinfo, "field 'iv_start_userinfo'"));
    target.tv_feed_money = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_feed_money, "field 'tv_feed_money'"), R.id.tv_feed_money, "field 'tv_feed_money'"));
    target.tv_mute_control = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_mute_control, "field 'tv_mute_control'"), R.id.tv_mute_control, "field 'tv_mute_control'"));
    target.tv_voice_mode = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_voice_mode, "field 'tv_voice_mode'"), R.id.tv_voice_mode, "field 'tv_voice_mode'"));
    target.iv_push_top = ((ImageView)finder.castView((View) finder.findRequiredView(source, R.id.iv_push_top, "field 'iv_push_top'"), R.id.iv_push_top, "field 'iv_push_top'"));
    target.self_view = ((PercentFrameLayout)finder.castView((View) finder.findRequiredView(source, R.id.self_view, "field 'self_view'"), R.id.self_view, "field 'self_view'"));
    target.v_black_screen = ((View) finder.findRequiredView(source, R.id.v_black_screen, "field 'v_black_screen'"));
    target.tv_income_tip = ((TextView)finder.castView((View) finder.findRequiredView(source, R.id.tv_income_tip, "field 'tv_income_tip'"), R.id.tv_income_tip, "field 'tv_income_tip'"));
    target.iv_call_bg = ((ImageView)finder.castView((View) finder.findRequiredView(source, R.id.iv_call_bg, "field 'iv_call_bg'"), R.id.iv_call_bg, "field 'iv_call_bg'"));
  }

  @Override
  public void unbind(T target) {
    // Clearing every field lets the views, and the context they hold, be collected even if the
    // target object lives on. After this the activity sees null in each field, which
    // refreshDragView and hideIncomeTip check for before use.
    target.call_smoth_dragview_out = null;
    target.tv_nickname = null;
    target.tv_tag = null;
    target.fl_duration_container = null;
    target.tv_call_duration = null;
    target.iv_duration_option = null;
    target.tv_charge_free_guide = null;
    target.tv_callstate = null;
    target.iv_hangup = null;
    target.ll_action_container = null;
    target.ll_enter_userinfo = null;
    target.iv_start_userinfo = null;
    target.tv_feed_money = null;
    target.tv_mute_control = null;
    target.tv_voice_mode = null;
    target.iv_push_top = null;
    target.self_view = null;
    target.v_black_screen = null;
    target.tv_income_tip = null;
    target.iv_call_bg = null;
  }
}
