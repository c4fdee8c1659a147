/*
 * Binds the incoming-call screen's layout views into the fields of AgoraAndWebrtcCallInActivity,
 * and clears them again. bind looks up every view by its resource id in the given source and
 * stores it in the matching field of the target. unbind sets those same fields back to null. The
 * two methods cover the same set of fields in the same order, so a field added to one must also be
 * added to the other. If it is missing from bind it stays null, and if it is missing from unbind
 * it keeps its view reference.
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

public class AgoraAndWebrtcCallInActivity$$ViewBinder<T extends me.obvenia.obvenia.activity.AgoraAndWebrtcCallInActivity> implements ButterKnife.ViewBinder<T>{
  /**
   * Fills all 23 annotated fields of the target from source. Each lookup goes through
   * findRequiredView, which in ButterKnife fails at once when the id is absent from the inflated
   * layout. A layout that drops any of these ids therefore breaks binding instead of leaving a
   * field null.
   */
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // castView converts the plain View into the field's declared type, here CallSmothDragView. The
    // string passed with it names the field, so a failure can be traced to the field that caused
    // it.
    target.call_smoth_dragview_in = finder.castView((View)finder.findRequiredView(source, R.id.call_smoth_dragview_in, "field 'call_smoth_dragview_in'"), R.id.call_smoth_dragview_in, "field 'call_smoth_dragview_in'");
    target.tv_nickname = finder.castView((View)finder.findRequiredView(source, R.id.tv_nickname, "field 'tv_nickname'"), R.id.tv_nickname, "field 'tv_nickname'");
    target.tv_tag = finder.castView((View)finder.findRequiredView(source, R.id.tv_tag, "field 'tv_tag'"), R.id.tv_tag, "field 'tv_tag'");
    // This field is declared as a plain View, so the found view is assigned directly without the
    // castView step.
    target.fl_duration_container = (View)finder.findRequiredView(source, R.id.fl_duration_container, "field 'fl_duration_container'");
    target.tv_call_duration = finder.castView((View)finder.findRequiredView(source, R.id.tv_call_duration, "field 'tv_call_duration'"), R.id.tv_call_duration, "field 'tv_call_duration'");
    target.iv_duration_option = finder.castView((View)finder.findRequiredView(source, R.id.iv_duration_option, "field 'iv_duration_option'"), R.id.iv_duration_option, "field 'iv_duration_option'");
    target.tv_charge_free_guide = finder.castView((View)finder.findRequiredView(source, R.id.tv_charge_free_guide, "field 'tv_charge_free_guide'"), R.id.tv_charge_free_guide, "field 'tv_charge_free_guide'");
    target.tv_callstate = finder.castView((View)finder.findRequiredView(source, R.id.tv_callstate, "field 'tv_callstate'"), R.id.tv_callstate, "field 'tv_callstate'");
    target.iv_hangup = finder.castView((View)finder.findRequiredView(source, R.id.iv_hangup, "field 'iv_hangup'"), R.id.iv_hangup, "field 'iv_hangup'");
    target.ll_answer_call = finder.castView((View)finder.findRequiredView(source, R.id.ll_answer_call, "field 'll_answer_call'"), R.id.ll_answer_call, "field 'll_answer_call'");
    target.iv_answer_call = finder.castView((View)finder.findRequiredView(source, R.id.iv_answer_call, "field 'iv_answer_call'"), R.id.iv_answer_call, "field 'iv_answer_call'");
    target.ll_action_container = finder.castView((View)finder.findRequiredView(source, R.id.ll_action_container, "field 'll_action_container'"), R.id.ll_action_container, "field 'll_action_container'");
    target.ll_enter_userinfo = finder.castView((View)finder.findRequiredView(source, R.id.ll_enter_userinfo, "field 'll_enter_userinfo'"), R.id.ll_enter_userinfo, "field 'll_enter_userinfo'");
    target.iv_start_userinfo = finder.castView((View)finder.findRequiredView(source, R.id.iv_start_userinfo, "field 'iv_start_userinfo'"), R.id.iv_start_userinfo, "field 'iv_start_userinfo'");
    target.tv_mute_control = finder.castView((View)finder.findRequiredView(source, R.id.tv_mute_control, "field 'tv_mute_control'"), R.id.tv_mute_control, "field 'tv_mute_control'");
    target.tv_feed_money = finder.castView((View)finder.findRequiredView(source, R.id.tv_feed_money, "field 'tv_feed_money'"), R.id.tv_feed_money, "field 'tv_feed_money'");
    target.tv_voice_mode = finder.castView((View)finder.findRequiredView(source, R.id.tv_voice_mode, "field 'tv_voice_mode'"), R.id.tv_voice_mode, "field 'tv_voice_mode'");
    target.iv_push_top = finder.castView((View)finder.findRequiredView(source, R.id.iv_push_top, "field 'iv_push_top'"), R.id.iv_push_top, "field 'iv_push_top'");
    target.self_view = finder.castView((View)finder.findRequiredView(source, R.id.self_view, "field 'self_view'"), R.id.self_view, "field 'self_view'");
    // This field is also typed as View, so no cast is needed. The id must still be present in the
    // layout, because findRequiredView is used.
    target.v_black_screen = (View)finder.findRequiredView(source, R.id.v_black_screen, "field 'v_black_screen'");
    target.iv_call_bg = finder.castView((View)finder.findRequiredView(source, R.id.iv_call_bg, "field 'iv_call_bg'"), R.id.iv_call_bg, "field 'iv_call_bg'");
    target.tv_charge_tip = finder.castView((View)finder.findRequiredView(source, R.id.tv_charge_tip, "field 'tv_charge_tip'"), R.id.tv_charge_tip, "field 'tv_charge_tip'");
    target.ll_reject_call = finder.castView((View)finder.findRequiredView(source, R.id.ll_reject_call, "field 'll_reject_call'"), R.id.ll_reject_call, "field 'll_reject_call'");
  }

  /**
   * Drops every view reference taken in bind. Code in the target that reads these fields after
   * this call sees null, which is why hideChargeTip and resetDragView test their field before
   * using it.
   */
  @Override
  public void unbind(T target) {
    target.call_smoth_dragview_in = null;
    target.tv_nickname = null;
    target.tv_tag = null;
    target.fl_duration_container = null;
    target.tv_call_duration = null;
    target.iv_duration_option = null;
    target.tv_charge_free_guide = null;
    target.tv_callstate = null;
    target.iv_hangup = null;
    target.ll_answer_call = null;
    target.iv_answer_call = null;
    target.ll_action_container = null;
    target.ll_enter_userinfo = null;
    target.iv_start_userinfo = null;
    target.tv_mute_control = null;
    target.tv_feed_money = null;
    target.tv_voice_mode = null;
    target.iv_push_top = null;
    target.self_view = null;
    target.v_black_screen = null;
    target.iv_call_bg = null;
    target.tv_charge_tip = null;
    target.ll_reject_call = null;
  }
}
