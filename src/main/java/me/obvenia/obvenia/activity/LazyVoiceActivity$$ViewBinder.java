/*
 * Wires the views of LazyVoiceActivity's layout into its fields and clears them again. bind looks
 * up each required view by id in source, casts it to the field's type and stores it straight on
 * target. unbind nulls the same ten fields, so the activity holds no view references afterwards.
 * The two methods must stay in step: any field added to bind needs a matching null in unbind.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class LazyVoiceActivity$$ViewBinder<T extends LazyVoiceActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is followed by a cast to the declared field type, so a view whose class does not
   * match its field fails here at bind time rather than later. No field depends on another, so
   * their order does not matter.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_sample_voice_play, "field 'iv_sample_voice_play'");
    target.iv_sample_voice_play = finder.castView(view, R.id.iv_sample_voice_play, "field 'iv_sample_voice_play'");
    view = finder.findRequiredView(source, R.id.tv_sample_voice_duration, "field 'tv_sample_voice_duration'");
    target.tv_sample_voice_duration = finder.castView(view, R.id.tv_sample_voice_duration, "field 'tv_sample_voice_duration'");
    view = finder.findRequiredView(source, R.id.iv_rate_anim, "field 'iv_rate_anim'");
    target.iv_rate_anim = finder.castView(view, R.id.iv_rate_anim, "field 'iv_rate_anim'");
    view = finder.findRequiredView(source, R.id.tv_mic_label, "field 'tv_mic_label'");
    target.tv_mic_label = finder.castView(view, R.id.tv_mic_label, "field 'tv_mic_label'");
    view = finder.findRequiredView(source, R.id.iv_mic, "");
    target.iv_mic = finder.castView(view, R.id.iv_mic, "");
    view = finder.findRequiredView(source, R.id.tv_rerecorder, "field 'tv_rerecorder'");
    target.tv_rerecorder = finder.castView(view, R.id.tv_rerecorder, "field 'tv_rerecorder'");
    view = finder.findRequiredView(source, R.id.tv_play_lazy_voice, "field 'tv_play_lazy_voice'");
    target.tv_play_lazy_voice = finder.castView(view, R.id.tv_play_lazy_voice, "field 'tv_play_lazy_voice'");
    view = finder.findRequiredView(source, R.id.iv_save, "field 'iv_save'");
    target.iv_save = finder.castView(view, R.id.iv_save, "field 'iv_save'");
    view = finder.findRequiredView(source, R.id.chronometer_lazy_voice, "field 'chronometer_lazy_voice'");
    target.chronometer_lazy_voice = finder.castView(view, R.id.chronometer_lazy_voice, "field 'chronometer_lazy_voice'");
    view = finder.findRequiredView(source, R.id.chronometer_sample_voice, "field 'chronometer_sample_voice'");
    target.chronometer_sample_voice = finder.castView(view, R.id.chronometer_sample_voice, "field 'chronometer_sample_voice'");
  }

  /**
   * Called when the target is torn down; after this the target's view fields are null, so no view
   * method may be called on them.
   */
  @Override public void unbind(T target) {
    target.iv_sample_voice_play = null;
    target.tv_sample_voice_duration = null;
    target.iv_rate_anim = null;
    target.tv_mic_label = null;
    target.iv_mic = null;
    target.tv_rerecorder = null;
    target.tv_play_lazy_voice = null;
    target.iv_save = null;
    target.chronometer_lazy_voice = null;
    target.chronometer_sample_voice = null;
  }
}
