/*
 * Binds the four view fields of InformationPreviewActivity from its layout by resource id and
 * clears them on unbind. bind looks each view up as required and casts it to the field's type.
 * unbind nulls the same fields so the activity stops referencing the views.
 */
package me.obvenia.obvenia.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class InformationPreviewActivity$$ViewBinder<T extends InformationPreviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field, so a missing id is reported against the field it was
    // meant for.
    view = finder.findRequiredView(source, R.id.viewpager_preview, "field 'viewpager_preview'");
    target.viewpager_preview = (ViewPager) finder.castView(view, R.id.viewpager_preview, "field 'viewpager_preview'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tv_title'");
    target.tv_title = (TextView) finder.castView(view, R.id.tv_title, "field 'tv_title'");
    view = finder.findRequiredView(source, R.id.iv_delete, "field 'iv_delete'");
    target.iv_delete = (ImageView) finder.castView(view, R.id.iv_delete, "field 'iv_delete'");
    view = finder.findRequiredView(source, R.id.btn_back, "field 'btn_back'");
    target.btn_back = (ImageView) finder.castView(view, R.id.btn_back, "field 'btn_back'");
  }

  @Override
  public void unbind(T target) {
    // This must list exactly the fields bound above, or a view left out stays referenced after
    // unbind.
    target.viewpager_preview = null;
    target.tv_title = null;
    target.iv_delete = null;
    target.btn_back = null;
  }
}
