/*
 * Binds the required submit button from the source into the activity's btn_submit field, and
 * clears that field on unbind so the view is no longer referenced.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class ForgetPwdActivity$$ViewBinder<T extends ForgetPwdActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string labels the field in the error ButterKnife raises when the view is
    // missing from the layout.
    view = (View) finder.findRequiredView(source, R.id.btn_submit, "field 'btn_submit'");
    target.btn_submit = (Button) finder.castView(view, R.id.btn_submit, "field 'btn_submit'");
  }

  @Override public void unbind(T target) {
    target.btn_submit = null;
  }
}
