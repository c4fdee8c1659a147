/*
 * Binds the three views of a praise row into a PraiseViewHolder. bind looks each view up by its id
 * in the source and casts it to the field's type. unbind sets the same fields to null so the
 * holder lets go of its views.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class PraiseAdapter$PraiseViewHolder$$ViewBinder<T extends PraiseAdapter.PraiseViewHolder> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// findRequiredView fails with the quoted field description when the id is missing from the
		// layout, so a layout without these views cannot be bound.
		view = finder.findRequiredView(source, R.id.iv_uface, "field 'iv_uface'");
		target.iv_uface = finder.castView(view, R.id.iv_uface, "field 'iv_uface'");
		view = finder.findRequiredView(source, R.id.tv_uname, "field 'tv_uname'");
		target.tv_uname = finder.castView(view, R.id.tv_uname, "field 'tv_uname'");
		view = finder.findRequiredView(source, R.id.tv_praise_time, "field 'tv_praise_time'");
		target.tv_praise_time = finder.castView(view, R.id.tv_praise_time, "field 'tv_praise_time'");
	}

	@Override
	public void unbind(T target) {
		target.iv_uface = null;
		target.tv_uname = null;
		target.tv_praise_time = null;
	}
}
