/*
 * Binds a friend row's avatar, nickname and gender indicator into a FriendViewHolder by id, and
 * unbind sets them back to null. The indicator field is a plain View, so it is the only one that
 * needs no cast.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class SelectFriendAdapter$FriendViewHolder$$ViewBinder<T extends SelectFriendAdapter.FriendViewHolder> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.iv_avatar, "field 'iv_avatar'");
		target.iv_avatar = finder.castView(view, R.id.iv_avatar, "field 'iv_avatar'");
		view = finder.findRequiredView(source, R.id.tv_nickname, "field 'tv_nickname'");
		target.tv_nickname = finder.castView(view, R.id.tv_nickname, "field 'tv_nickname'");
		view = finder.findRequiredView(source, R.id.v_gender_indicator, "field 'v_gender_indicator'");
		// castView is skipped here because the field's type is View itself.
		target.v_gender_indicator = view;
	}

	@Override
	public void unbind(T target) {
		target.iv_avatar = null;
		target.tv_nickname = null;
		target.v_gender_indicator = null;
	}
}
