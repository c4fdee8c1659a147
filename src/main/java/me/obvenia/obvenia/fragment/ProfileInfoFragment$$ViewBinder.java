/*
 * Connects the view fields of a ProfileInfoFragment to the views in its inflated layout, and
 * clears them again. bind looks up each id in the source view, casts the result to the field's
 * declared type, and writes it into the fragment. unbind sets the same fields back to null. Each
 * field has to be bound before the fragment uses it.
 */
package me.obvenia.obvenia.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.ExpandableTextView2;
import me.obvenia.obvenia.widget.FlowLayout;

// Generated code from Butter Knife. Do not modify!
public class ProfileInfoFragment$$ViewBinder<T extends me.obvenia.obvenia.fragment.ProfileInfoFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses Butter Knife's findRequiredView, which throws when the id is absent from the
   * source layout. As a result, one missing id makes the whole bind fail rather than leaving a
   * single field null. The quoted string only names the field in that error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The same local is reused for every lookup, so each step reads the view found just before it
    // and never an earlier one.
    View view;
    view = finder.findRequiredView(source, R.id.tv_location, "field 'tv_location'");
    target.tv_location = finder.castView(view, R.id.tv_location, "field 'tv_location'");
    // Fields declared as plain View take the found view directly; only fields with a narrower type
    // go through castView.
    view = finder.findRequiredView(source, R.id.v_uid_container, "field 'v_uid_container'");
    target.v_uid_container = view;
    view = finder.findRequiredView(source, R.id.v_tags, "field 'v_tags'");
    target.v_tags = view;
    view = finder.findRequiredView(source, R.id.v_line_tags, "field 'v_line_tags'");
    target.v_line_tags = view;
    // castView casts to the field's type (FlowLayout here), so a layout that gives this id a
    // different widget class fails at bind time, not later at first use.
    view = finder.findRequiredView(source, R.id.fl_tags, "field 'fl_tags'");
    target.fl_tags = finder.castView(view, R.id.fl_tags, "field 'fl_tags'");
    view = finder.findRequiredView(source, R.id.v_expandable_textView2, "field 'v_expandable_textView2'");
    target.v_expandable_textView2 = finder.castView(view, R.id.v_expandable_textView2, "field 'v_expandable_textView2'");
    view = finder.findRequiredView(source, R.id.tv_voice, "field 'tv_voice'");
    target.tv_voice = finder.castView(view, R.id.tv_voice, "field 'tv_voice'");
    // v_hepai_container and v_hepai_view_group are separate ids. The container holds the icons
    // built at runtime, and the group is the clickable area.
    view = finder.findRequiredView(source, R.id.v_hepai_container, "field 'v_hepai_container'");
    target.v_hepai_container = finder.castView(view, R.id.v_hepai_container, "field 'v_hepai_container'");
    view = finder.findRequiredView(source, R.id.v_hepai_view_group, "field 'v_hepai_view_group'");
    target.v_hepai_view_group = view;
    view = finder.findRequiredView(source, R.id.tv_call_duration, "field 'tv_call_duration'");
    target.tv_call_duration = finder.castView(view, R.id.tv_call_duration, "field 'tv_call_duration'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
    target.tv_name = finder.castView(view, R.id.tv_name, "field 'tv_name'");
    view = finder.findRequiredView(source, R.id.v_note_name_container, "field 'v_note_name_container'");
    target.v_note_name_container = view;
    view = finder.findRequiredView(source, R.id.tv_note_name, "field 'tv_note_name'");
    target.tv_note_name = finder.castView(view, R.id.tv_note_name, "field 'tv_note_name'");
    view = finder.findRequiredView(source, R.id.tv_dog_food, "field 'tv_dog_food'");
    target.tv_dog_food = finder.castView(view, R.id.tv_dog_food, "field 'tv_dog_food'");
    view = finder.findRequiredView(source, R.id.v_touwei, "field 'v_touwei'");
    target.v_touwei = finder.castView(view, R.id.v_touwei, "field 'v_touwei'");
    view = finder.findRequiredView(source, R.id.v_line_notename, "field 'v_line_notename'");
    target.v_line_notename = view;
    view = finder.findRequiredView(source, R.id.tv_pw_uid, "field 'tv_pw_uid'");
    target.tv_pw_uid = finder.castView(view, R.id.tv_pw_uid, "field 'tv_pw_uid'");
    view = finder.findRequiredView(source, R.id.iv_pw_uid, "field 'iv_pw_uid'");
    target.iv_pw_uid = finder.castView(view, R.id.iv_pw_uid, "field 'iv_pw_uid'");
    view = finder.findRequiredView(source, R.id.tv_money_paid, "field 'tv_money_paid'");
    target.tv_money_paid = finder.castView(view, R.id.tv_money_paid, "field 'tv_money_paid'");
    view = finder.findRequiredView(source, R.id.tv_level_score, "field 'tv_level_score'");
    target.tv_level_score = finder.castView(view, R.id.tv_level_score, "field 'tv_level_score'");
    view = finder.findRequiredView(source, R.id.tv_info_gender, "field 'tv_info_gender'");
    target.tv_info_gender = finder.castView(view, R.id.tv_info_gender, "field 'tv_info_gender'");
    view = finder.findRequiredView(source, R.id.v_level_container, "field 'v_level_container'");
    target.v_level_container = finder.castView(view, R.id.v_level_container, "field 'v_level_container'");
    view = finder.findRequiredView(source, R.id.v_level_bg, "field 'v_level_bg'");
    target.v_level_bg = finder.castView(view, R.id.v_level_bg, "field 'v_level_bg'");
    view = finder.findRequiredView(source, R.id.ll_level_action, "field 'll_level_action'");
    target.ll_level_action = finder.castView(view, R.id.ll_level_action, "field 'll_level_action'");
  }

  /**
   * Nulls every field that bind assigned, so the fragment no longer holds its views; any later
   * call that touches a field will hit null.
   */
  @Override public void unbind(T target) {
    target.tv_location = null;
    target.v_uid_container = null;
    target.v_tags = null;
    target.v_line_tags = null;
    target.fl_tags = null;
    target.v_expandable_textView2 = null;
    target.tv_voice = null;
    target.v_hepai_container = null;
    target.v_hepai_view_group = null;
    target.tv_call_duration = null;
    target.tv_name = null;
    target.v_note_name_container = null;
    target.tv_note_name = null;
    target.tv_dog_food = null;
    target.v_touwei = null;
    target.v_line_notename = null;
    target.tv_pw_uid = null;
    target.iv_pw_uid = null;
    target.tv_money_paid = null;
    target.tv_level_score = null;
    target.tv_info_gender = null;
    target.v_level_container = null;
    target.v_level_bg = null;
    target.ll_level_action = null;
  }
}
