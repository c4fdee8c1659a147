/*
 * Connects a friend row's views to the FriendsViewHolder fields by id and releases them afterward.
 * bind finds each required view in source and casts it to the field's type. The exception is
 * v_gender_indicator, which is kept as a plain View. unbind nulls all nine fields. A missing id
 * makes bind fail at that lookup with the field named in the description string, so the layout
 * must contain every listed id.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class FriendsAdapter$FriendsViewHolder$$ViewBinder<T extends me.obvenia.obvenia.adapter.recycler.FriendsAdapter.FriendsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_uface, "field 'iv_uface'");
    target.iv_uface = finder.castView(view, R.id.iv_uface, "field 'iv_uface'");
    view = finder.findRequiredView(source, R.id.iv_quick_call, "field 'iv_quick_call'");
    target.iv_quick_call = finder.castView(view, R.id.iv_quick_call, "field 'iv_quick_call'");
    view = finder.findRequiredView(source, R.id.tv_uname, "field 'tv_uname'");
    target.tv_uname = finder.castView(view, R.id.tv_uname, "field 'tv_uname'");
    view = finder.findRequiredView(source, R.id.tv_signtime, "field 'tv_signtime'");
    target.tv_signtime = finder.castView(view, R.id.tv_signtime, "field 'tv_signtime'");
    view = finder.findRequiredView(source, R.id.tv_des, "field 'tv_des'");
    target.tv_des = finder.castView(view, R.id.tv_des, "field 'tv_des'");
    view = finder.findRequiredView(source, R.id.iv_price_icon, "field 'iv_price_icon'");
    target.iv_price_icon = finder.castView(view, R.id.iv_price_icon, "field 'iv_price_icon'");
    view = finder.findRequiredView(source, R.id.tv_gender_constellation, "field 'tv_gender_constellation'");
    target.tv_gender_constellation = finder.castView(view, R.id.tv_gender_constellation, "field 'tv_gender_constellation'");
    view = finder.findRequiredView(source, R.id.v_gender_indicator, "field 'v_gender_indicator'");
    // There is no castView call here because the field's type is View, so the found view fits as
    // it is.
    target.v_gender_indicator = view;
    view = finder.findRequiredView(source, R.id.iv_jack, "field 'iv_jack'");
    target.iv_jack = finder.castView(view, R.id.iv_jack, "field 'iv_jack'");
  }

  /**
   * Clears every reference that bind set, leaving the holder's fields null until it is bound
   * again.
   */
  @Override public void unbind(T target) {
    target.iv_uface = null;
    target.iv_quick_call = null;
    target.tv_uname = null;
    target.tv_signtime = null;
    target.tv_des = null;
    target.iv_price_icon = null;
    target.tv_gender_constellation = null;
    target.v_gender_indicator = null;
    target.iv_jack = null;
  }
}
