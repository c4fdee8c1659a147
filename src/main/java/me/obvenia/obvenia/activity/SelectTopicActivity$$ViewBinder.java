/*
 * Finds the topic RecyclerView by id in the given source, casts it, and assigns it to the
 * SelectTopicActivity target; unbind sets that field back to null.
 */
package me.obvenia.obvenia.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class SelectTopicActivity$$ViewBinder<T extends SelectTopicActivity> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {

		View view;
		//选择话题recyclerview
		view = finder.findRequiredView(source, R.id.rv_topic_set, "field 'rv_topic_set'");

		target.rv_topic_set = finder.castView(view, R.id.rv_topic_set, "field 'rv_topic_set'");

	}

	@Override
	public void unbind(T target) {

		target.rv_topic_set = null;

	}
}
