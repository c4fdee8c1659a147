/*
 * Copies the views of an item view into the matching FlowViewHolder fields and clears them again.
 * bind looks up each id in source through the ButterKnife Finder and casts the view to the field's
 * type where that type is narrower than View. unbind sets all fourteen fields back to null. bind
 * has to run before a holder's fields are read, and after unbind those fields are null.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class FeedFlowAdapter$FlowViewHolder$$ViewBinder<T extends me.obvenia.obvenia.adapter.recycler.FeedFlowAdapter.FlowViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted field description when an id is absent, so a layout
   * missing any of these ids stops the bind at that lookup instead of leaving a null field. The
   * single local view is reused for every lookup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // v_tag_right is declared as a plain View, so it is assigned without castView; v_feed_title
    // and v_action_more below work the same way.
    view = finder.findRequiredView(source, R.id.v_tag_right, "field 'v_tag_right'");
    target.v_tag_right = view;
    view = finder.findRequiredView(source, R.id.v_arrow_right, "field 'v_arrow_right'");
    // castView converts the found view to the field's declared type, ImageView here. A layout
    // whose view has another type fails at this point, and the error names the field through the
    // description string.
    target.v_arrow_right = finder.castView(view, R.id.v_arrow_right, "field 'v_arrow_right'");
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'iv_avatar'");
    target.iv_avatar = finder.castView(view, R.id.iv_avatar, "field 'iv_avatar'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'");
    target.tv_name = finder.castView(view, R.id.tv_name, "field 'tv_name'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
    target.tv_title = finder.castView(view, R.id.tv_title, "field 'tv_title'");
    view = finder.findRequiredView(source, R.id.tv_create_time, "field 'tv_create_time'");
    target.tv_create_time = finder.castView(view, R.id.tv_create_time, "field 'tv_create_time'");
    view = finder.findRequiredView(source, R.id.v_expandable_textView, "field 'v_expandable_textView'");
    target.v_expandable_textView = finder.castView(view, R.id.v_expandable_textView, "field 'v_expandable_textView'");
    view = finder.findRequiredView(source, R.id.tv_location, "field 'tv_location'");
    target.tv_location = finder.castView(view, R.id.tv_location, "field 'tv_location'");
    view = finder.findRequiredView(source, R.id.tv_praise, "field 'tv_praise'");
    target.tv_praise = finder.castView(view, R.id.tv_praise, "field 'tv_praise'");
    view = finder.findRequiredView(source, R.id.v_praise_container, "field 'v_praise_container'");
    target.v_praise_container = finder.castView(view, R.id.v_praise_container, "field 'v_praise_container'");
    view = finder.findRequiredView(source, R.id.tv_say_hello, "field 'tv_say_hello'");
    target.tv_say_hello = finder.castView(view, R.id.tv_say_hello, "field 'tv_say_hello'");
    view = finder.findRequiredView(source, R.id.fgv_feed_images, "field 'fgv_feed_images'");
    target.fgv_feed_images = finder.castView(view, R.id.fgv_feed_images, "field 'fgv_feed_images'");
    view = finder.findRequiredView(source, R.id.v_feed_title, "field 'v_feed_title'");
    target.v_feed_title = view;
    view = finder.findRequiredView(source, R.id.v_action_more, "field 'v_action_more'");
    target.v_action_more = view;
  }

  /**
   * Nulls every field that bind set, so the holder no longer references the item's views.
   */
  @Override public void unbind(T target) {
    target.v_tag_right = null;
    target.v_arrow_right = null;
    target.iv_avatar = null;
    target.tv_name = null;
    target.tv_title = null;
    target.tv_create_time = null;
    target.v_expandable_textView = null;
    target.tv_location = null;
    target.tv_praise = null;
    target.v_praise_container = null;
    target.tv_say_hello = null;
    target.fgv_feed_images = null;
    target.v_feed_title = null;
    target.v_action_more = null;
  }
}
