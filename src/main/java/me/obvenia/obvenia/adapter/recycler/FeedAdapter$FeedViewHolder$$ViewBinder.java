/*
 * Looks up each view the feed row holder needs by its resource id in the inflated row and stores
 * it in the holder's fields, so bindFeedViewHolder can reach them; unbind nulls every field so the
 * holder drops its view references.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.ExpandableTextView;
import me.obvenia.obvenia.widget.FeedGridImageView;

public class FeedAdapter$FeedViewHolder$$ViewBinder<T extends FeedAdapter.FeedViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // Each typed field goes through findRequiredView, which fails naming the quoted field if
        // the row lacks that id, and then castView to the field's own type.
        target.tv_title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'"), R.id.tv_title, "field 'tv_title'");
        target.tv_create_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_create_time, "field 'tv_create_time'"), R.id.tv_create_time, "field 'tv_create_time'");
        target.v_expandable_textView = (ExpandableTextView) finder.castView((View) finder.findRequiredView(source, R.id.v_expandable_textView, "field 'v_expandable_textView'"), R.id.v_expandable_textView, "field 'v_expandable_textView'");
        target.tv_location = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_location, "field 'tv_location'"), R.id.tv_location, "field 'tv_location'");
        target.tv_praise = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_praise, "field 'tv_praise'"), R.id.tv_praise, "field 'tv_praise'");
        target.v_praise_container = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.v_praise_container, "field 'v_praise_container'"), R.id.v_praise_container, "field 'v_praise_container'");
        target.tv_say_hello = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_say_hello, "field 'tv_say_hello'"), R.id.tv_say_hello, "field 'tv_say_hello'");
        target.fgv_feed_images = (FeedGridImageView) finder.castView((View) finder.findRequiredView(source, R.id.fgv_feed_images, "field 'fgv_feed_images'"), R.id.fgv_feed_images, "field 'fgv_feed_images'");
        // These two fields are plain View, so only the lookup is needed and there is no cast to a
        // subclass.
        target.v_feed_title = (View) finder.findRequiredView(source, R.id.v_feed_title, "field 'v_feed_title'");
        target.v_action_more = (View) finder.findRequiredView(source, R.id.v_action_more, "field 'v_action_more'");
    }

    @Override
    public void unbind(T target) {
        // Clears the same ten fields that bind set.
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
