/*
 * Attaches click handlers from LogOnProblemActivity's layout: the support-call view runs callKeFu
 * and the forgot-password button runs forgetPassword, each wrapped in a DebouncingOnClickListener
 * that debounces repeated clicks.
 */
package me.obvenia.obvenia.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import me.obvenia.obvenia.R;

public class LogOnProblemActivity$$ViewBinder<T extends LogOnProblemActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_call_kefu, "method 'callKeFu'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.callKeFu();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_forget_password, "method 'forgetPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.forgetPassword();
      }
    });
  }

  /**
   * Nothing is cleared, because bind only sets listeners and stores no fields on target.
   */
  @Override public void unbind(T target) {
  }
}
