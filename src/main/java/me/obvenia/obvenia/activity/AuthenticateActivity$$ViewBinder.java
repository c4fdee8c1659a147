/*
 * Binds six views from the authenticate layout into an AuthenticateActivity's package-visible
 * fields and later clears them. bind looks each view up by resource id in the given source and
 * casts it to the field's type, and unbind nulls the same six fields.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class AuthenticateActivity$$ViewBinder<T extends AuthenticateActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Each lookup uses findRequiredView, which fails the bind when the id is absent instead of
     * leaving a null field. So every field is non-null once this returns.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.iv_photo, "field 'iv_photo'");
        target.iv_photo = finder.castView(view, R.id.iv_photo, "field 'iv_photo'");
        view = finder.findRequiredView(source, R.id.iv_mic, "");
        target.iv_mic = finder.castView(view, R.id.iv_mic, "");
        view = finder.findRequiredView(source, R.id.iv_rerecorder, "field 'iv_rerecorder'");
        target.iv_rerecorder = finder.castView(view, R.id.iv_rerecorder, "field 'iv_rerecorder'");
        view = finder.findRequiredView(source, R.id.iv_play, "field 'iv_play'");
        target.iv_play = finder.castView(view, R.id.iv_play, "field 'iv_play'");
        view = finder.findRequiredView(source, R.id.btn_submit, "field 'btn_submit'");
        target.btn_submit = finder.castView(view, R.id.btn_submit, "field 'btn_submit'");
        view = finder.findRequiredView(source, R.id.chronometer, "field 'chronometer'");
        target.chronometer = finder.castView(view, R.id.chronometer, "field 'chronometer'");
    }

    /**
     * Clears exactly the six fields set in bind, so the target no longer holds the view hierarchy
     * after unbinding.
     */
    @Override public void unbind(T target) {
        target.iv_photo = null;
        target.iv_mic = null;
        target.iv_rerecorder = null;
        target.iv_play = null;
        target.btn_submit = null;
        target.chronometer = null;
    }
}
