/*
 * Finds the friend search field, the confirm text, the refreshable friend table and the
 * empty-state layout in the given source, casts each to its field type, and assigns it to the
 * SelectFriendActivity target. unbind sets the same four fields back to null. Each description
 * string names the field for the error raised when a required id is missing.
 */
package me.obvenia.obvenia.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class SelectFriendActivity$$ViewBinder<T extends SelectFriendActivity> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {

		View view;
		//搜索好友输入框
		view = finder.findRequiredView(source, R.id.et_search_friend, "field 'et_search_friend'");

		target.et_search_friend = finder.castView(view, R.id.et_search_friend, "field 'et_search_friend'");

		//确认选择
		view = finder.findRequiredView(source, R.id.tv_confirm, "field 'tv_confirm'");

		target.tv_confirm = finder.castView(view, R.id.tv_confirm, "field 'tv_confirm'");

		//tableview
		view = finder.findRequiredView(source, R.id.table_view_friends, "field 'table_view_friends'");

		// castView turns the found view into the custom SwipeRefreshTableView that the field
		// declares.
		target.table_view_friends = finder.castView(view, R.id.table_view_friends, "field 'table_view_friends'");

		//空视图
		view = finder.findRequiredView(source, R.id.ll_empty, "field 'll_empty'");

		target.ll_empty = finder.castView(view, R.id.ll_empty, "field 'll_empty'");

	}

	@Override
	public void unbind(T target) {

		// Every field set in bind is cleared here, so the target keeps no view references after
		// unbinding.
		target.et_search_friend = null;
		target.tv_confirm = null;
		target.table_view_friends = null;
		target.ll_empty = null;

	}
}
