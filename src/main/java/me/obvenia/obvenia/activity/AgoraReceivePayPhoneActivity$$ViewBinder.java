/*
 * Copies the activity's inflated views into its fields by ID and clears them again. bind looks up
 * each ID from the source, and unbind sets every one of those fields back to null. The fields must
 * be bound before the activity touches them and are null again after unbind. The description
 * string passed with each lookup names the field, so a missing view in the layout can be reported
 * against it.
 */
package me.obvenia.obvenia.activity;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class AgoraReceivePayPhoneActivity$$ViewBinder<T extends AgoraReceivePayPhoneActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // Fields with a specific widget type, such as the layout and the drag view, go through
    // castView so the found view is converted to the field's declared type.
    target.self_view = finder.castView((View) finder.findRequiredView(source, R.id.self_view, "field 'self_view'"), R.id.self_view, "field 'self_view'");
    target.call_smoth_dragview = finder.castView((View) finder.findRequiredView(source, R.id.call_smoth_dragview, "field 'call_smoth_dragview'"), R.id.call_smoth_dragview, "field 'call_smoth_dragview'");
    // Fields declared as plain View need no conversion, so the required view is assigned directly.
    target.iv_push_top = (View) finder.findRequiredView(source, R.id.iv_push_top, "field 'iv_push_top'");
    target.v_timer_countdowm = (View) finder.findRequiredView(source, R.id.v_timer_countdowm, "field 'v_timer_countdowm'");
    target.v_call_control = (View) finder.findRequiredView(source, R.id.v_call_control, "field 'v_call_control'");
    target.iv_remote_avatar = finder.castView((View) finder.findRequiredView(source, R.id.iv_remote_avatar, "field 'iv_remote_avatar'"), R.id.iv_remote_avatar, "field 'iv_remote_avatar'");
    target.tv_nickname = finder.castView((View) finder.findRequiredView(source, R.id.tv_nickname, "field 'tv_nickname'"), R.id.tv_nickname, "field 'tv_nickname'");
    target.tv_tag = finder.castView((View) finder.findRequiredView(source, R.id.tv_tag, "field 'tv_tag'"), R.id.tv_tag, "field 'tv_tag'");
    target.tv_answer_tips = finder.castView((View) finder.findRequiredView(source, R.id.tv_answer_tips, "field 'tv_answer_tips'"), R.id.tv_answer_tips, "field 'tv_answer_tips'");
    target.v_answer_container = (View) finder.findRequiredView(source, R.id.v_answer_container, "field 'v_answer_container'");
    target.tv_mute_control = (View) finder.findRequiredView(source, R.id.tv_mute_control, "field 'tv_mute_control'");
    target.tv_audio_control = (View) finder.findRequiredView(source, R.id.tv_audio_control, "field 'tv_audio_control'");
    target.tv_timing = finder.castView((View) finder.findRequiredView(source, R.id.tv_timing, "field 'tv_timing'"), R.id.tv_timing, "field 'tv_timing'");
    target.tv_request_friend = (View) finder.findRequiredView(source, R.id.tv_request_friend, "field 'tv_request_friend'");
    target.v_wild_style = (View) finder.findRequiredView(source, R.id.v_wild_style, "field 'v_wild_style'");
    target.tv_prompt = finder.castView((View) finder.findRequiredView(source, R.id.tv_prompt, "field 'tv_prompt'"), R.id.tv_prompt, "field 'tv_prompt'");
    target.iv_wild_tag = finder.castView((View) finder.findRequiredView(source, R.id.iv_wild_tag, "field 'iv_wild_tag'"), R.id.iv_wild_tag, "field 'iv_wild_tag'");
    target.v_black_screen = (View) finder.findRequiredView(source, R.id.v_black_screen, "field 'v_black_screen'");
    target.iv_call_bg = finder.castView((View) finder.findRequiredView(source, R.id.iv_call_bg, "field 'iv_call_bg'"), R.id.iv_call_bg, "field 'iv_call_bg'");
  }

  @Override
  public void unbind(T target) {
    // Nulling each of the 19 fields drops the activity's references to its views, so any access
    // after unbind meets null.
    target.self_view = null;
    target.call_smoth_dragview = null;
    target.iv_push_top = null;
    target.v_timer_countdowm = null;
    target.v_call_control = null;
    target.iv_remote_avatar = null;
    target.tv_nickname = null;
    target.tv_tag = null;
    target.tv_answer_tips = null;
    target.v_answer_container = null;
    target.tv_mute_control = null;
    target.tv_audio_control = null;
    target.tv_timing = null;
    target.tv_request_friend = null;
    target.v_wild_style = null;
    target.tv_prompt = null;
    target.iv_wild_tag = null;
    target.v_black_screen = null;
    target.iv_call_bg = null;
  }
}
