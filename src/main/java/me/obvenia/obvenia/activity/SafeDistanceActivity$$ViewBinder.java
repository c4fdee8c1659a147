/*
 * Binds the SafeDistanceActivity seek bar field by looking up the required view by id and casting
 * it; unbind clears the reference.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class SafeDistanceActivity$$ViewBinder<T extends SafeDistanceActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // ButterKnife fails here, quoting the field description, if the layout lacks this id.
    view = finder.findRequiredView(source, R.id.seek_bar_safe_distance, "field 'seekBar'");
    target.seekBar = (SeekBar) finder.castView(view, R.id.seek_bar_safe_distance, "field 'seekBar'");
  }

  @Override public void unbind(T target) {
    target.seekBar = null;
  }
}
