/*
 * Binds each view of the pay-phone call layout to its field on the activity, and clears those
 * fields again. bind looks up every view by resource id in the given source and stores it on the
 * target. Fields declared as plain View take the found view as is; fields with a narrower type get
 * it through castView first. unbind sets the same fields to null. Every lookup is required, so the
 * source must contain all the listed ids before bind runs.
 */
package me.obvenia.obvenia.activity;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

/**
 * The type parameter accepts the activity or any subclass of it, so the same binder can fill
 * inherited fields.
 */
public class AgoraPayPhoneActivity$$ViewBinder<T extends AgoraPayPhoneActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of lines finds one view and then assigns it. The quoted string names the field, so a
   * missing or wrongly typed view can be reported against that field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // iv_push_top is declared as View on the activity, so the found view is stored without a cast;
    // the same holds for the other v_ fields and the control buttons.
    view = finder.findRequiredView(source, R.id.iv_push_top, "field 'iv_push_top'");
    target.iv_push_top = view;
    view = finder.findRequiredView(source, R.id.cp_wait, "field 'cp_wait'");
    // cp_wait is a CircleProgressView on the activity, so the found view is cast to that type
    // before it is assigned.
    target.cp_wait = finder.castView(view, R.id.cp_wait, "field 'cp_wait'");
    view = finder.findRequiredView(source, R.id.v_tag_and_timer, "field 'v_tag_and_timer'");
    target.v_tag_and_timer = view;
    view = finder.findRequiredView(source, R.id.v_connecting, "field 'v_connecting'");
    target.v_connecting = view;
    view = finder.findRequiredView(source, R.id.v_call_control, "field 'v_call_control'");
    target.v_call_control = view;
    view = finder.findRequiredView(source, R.id.v_matching_anim, "field 'v_matching_anim'");
    target.v_matching_anim = view;
    view = finder.findRequiredView(source, R.id.v_little_circle, "field 'v_little_circle'");
    target.v_little_circle = view;
    view = finder.findRequiredView(source, R.id.v_matching_control, "field 'v_matching_control'");
    target.v_matching_control = view;
    view = finder.findRequiredView(source, R.id.tv_price, "field 'tv_price'");
    target.tv_price = finder.castView(view, R.id.tv_price, "field 'tv_price'");
    view = finder.findRequiredView(source, R.id.tv_other_tips, "field 'tv_other_tips'");
    target.tv_other_tips = finder.castView(view, R.id.tv_other_tips, "field 'tv_other_tips'");
    view = finder.findRequiredView(source, R.id.tv_timing, "field 'tv_timing'");
    target.tv_timing = finder.castView(view, R.id.tv_timing, "field 'tv_timing'");
    view = finder.findRequiredView(source, R.id.tv_nickname, "field 'tv_nickname'");
    target.tv_nickname = finder.castView(view, R.id.tv_nickname, "field 'tv_nickname'");
    view = finder.findRequiredView(source, R.id.tv_tag, "field 'tv_tag'");
    target.tv_tag = finder.castView(view, R.id.tv_tag, "field 'tv_tag'");
    view = finder.findRequiredView(source, R.id.v_wild_style, "field 'v_wild_style'");
    target.v_wild_style = view;
    view = finder.findRequiredView(source, R.id.tv_prompt, "field 'tv_prompt'");
    target.tv_prompt = finder.castView(view, R.id.tv_prompt, "field 'tv_prompt'");
    view = finder.findRequiredView(source, R.id.iv_wild_tag, "field 'iv_wild_tag'");
    target.iv_wild_tag = finder.castView(view, R.id.iv_wild_tag, "field 'iv_wild_tag'");
    view = finder.findRequiredView(source, R.id.tv_request_friend, "field 'tv_request_friend'");
    target.tv_request_friend = view;
    // iv_remote_avatar is cast to ImageView because the activity loads the avatar into it and uses
    // its tag as a flag.
    view = finder.findRequiredView(source, R.id.iv_remote_avatar, "field 'iv_remote_avatar'");
    target.iv_remote_avatar = finder.castView(view, R.id.iv_remote_avatar, "field 'iv_remote_avatar'");
    view = finder.findRequiredView(source, R.id.tv_count_down, "field 'tv_count_down'");
    target.tv_count_down = finder.castView(view, R.id.tv_count_down, "field 'tv_count_down'");
    view = finder.findRequiredView(source, R.id.tv_mute_control, "field 'tv_mute_control'");
    target.tv_mute_control = view;
    view = finder.findRequiredView(source, R.id.tv_audio_control, "field 'tv_audio_control'");
    target.tv_audio_control = view;
    view = finder.findRequiredView(source, R.id.v_connecting_anim, "field 'v_connecting_anim'");
    target.v_connecting_anim = view;
    view = finder.findRequiredView(source, R.id.v_count_down_container, "field 'v_count_down_container'");
    target.v_count_down_container = view;
    view = finder.findRequiredView(source, R.id.v_pay_phone_cd, "field 'v_pay_phone_cd'");
    target.v_pay_phone_cd = view;
    view = finder.findRequiredView(source, R.id.tv_toast_tips, "field 'tv_toast_tips'");
    target.tv_toast_tips = finder.castView(view, R.id.tv_toast_tips, "field 'tv_toast_tips'");
    view = finder.findRequiredView(source, R.id.tv_price_tips, "field 'tv_price_tips'");
    target.tv_price_tips = finder.castView(view, R.id.tv_price_tips, "field 'tv_price_tips'");
    // The drag view is cast to CallSmothDragView, whose listener and drag state the activity sets.
    view = finder.findRequiredView(source, R.id.call_smoth_dragview, "field 'call_smoth_dragview'");
    target.call_smoth_dragview = finder.castView(view, R.id.call_smoth_dragview, "field 'call_smoth_dragview'");
    // self_view is cast to PercentFrameLayout, which the activity returns as its container view
    // and gives a LayoutTransition.
    view = finder.findRequiredView(source, R.id.self_view, "field 'self_view'");
    target.self_view = finder.castView(view, R.id.self_view, "field 'self_view'");
    view = finder.findRequiredView(source, R.id.v_black_screen, "field 'v_black_screen'");
    target.v_black_screen = view;
    view = finder.findRequiredView(source, R.id.iv_call_bg, "field 'iv_call_bg'");
    target.iv_call_bg = finder.castView(view, R.id.iv_call_bg, "field 'iv_call_bg'");
  }

  /**
   * Clears every field that bind filled, in the same order, so the activity keeps no reference to
   * the views. Any field added to bind needs a matching null here.
   */
  @Override public void unbind(T target) {
    target.iv_push_top = null;
    target.cp_wait = null;
    target.v_tag_and_timer = null;
    target.v_connecting = null;
    target.v_call_control = null;
    target.v_matching_anim = null;
    target.v_little_circle = null;
    target.v_matching_control = null;
    target.tv_price = null;
    target.tv_other_tips = null;
    target.tv_timing = null;
    target.tv_nickname = null;
    target.tv_tag = null;
    target.v_wild_style = null;
    target.tv_prompt = null;
    target.iv_wild_tag = null;
    target.tv_request_friend = null;
    target.iv_remote_avatar = null;
    target.tv_count_down = null;
    target.tv_mute_control = null;
    target.tv_audio_control = null;
    target.v_connecting_anim = null;
    target.v_count_down_container = null;
    target.v_pay_phone_cd = null;
    target.tv_toast_tips = null;
    target.tv_price_tips = null;
    target.call_smoth_dragview = null;
    target.self_view = null;
    target.v_black_screen = null;
    target.iv_call_bg = null;
  }
}
