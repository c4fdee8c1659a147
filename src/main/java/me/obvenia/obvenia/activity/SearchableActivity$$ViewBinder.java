/*
 * Looks up the five views that the search screen needs in the given source by id, casts each one
 * to the type of its field, and stores it on the target activity. unbind clears the same five
 * fields, so the activity no longer holds those views. findRequiredView gets a description of each
 * field to use if the id cannot be found, and castView converts the view to whatever type the
 * field is declared with.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class SearchableActivity$$ViewBinder<T extends SearchableActivity> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {

		View view;
		//搜索框
		view = finder.findRequiredView(source, R.id.v_searchable, "field 'v_searchable'");

		// castView converts the found view to the declared type of the field, which here is a
		// plain View.
		target.v_searchable = finder.castView(view, R.id.v_searchable, "field 'v_searchable'");

		//搜索界面背景透明view
		view = finder.findRequiredView(source, R.id.v_bg, "field 'v_bg'");

		target.v_bg = finder.castView(view, R.id.v_bg, "field 'v_bg'");

		//搜索输入框
		view = finder.findRequiredView(source, R.id.et_search, "field 'et_search'");

		target.et_search = finder.castView(view, R.id.et_search, "field 'et_search'");

		//进度条
		view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");

		target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");

		//搜索按钮
		view = finder.findRequiredView(source, R.id.v_search_action, "field 'v_search_action'");

		target.v_search_action = finder.castView(view, R.id.v_search_action, "field 'v_search_action'");

	}

	@Override
	public void unbind(T target) {

		// Nulling each field drops the activity's references to the views bound above, one field
		// for each bind step.
		target.v_searchable = null;
		target.v_bg = null;
		target.et_search = null;
		target.progressBar = null;
		target.v_search_action = null;

	}
}
