/*
 * Generated-style binder that looks up five views of a TabMsgFragment layout by id and stores them
 * in the fragment's package-visible fields. bind runs once per inflated view tree and unbind
 * clears the same five fields.
 */
package me.obvenia.obvenia.fragment;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.SwipeRefreshTableView;

public class TabMsgFragment$$ViewBinder<T extends TabMsgFragment> implements ButterKnife.ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// Each lookup is required, so a layout without one of these ids fails here with the quoted
		// field description rather than leaving a null field; castView converts to the field's
		// declared widget type.
		view = finder.findRequiredView(source, R.id.table_view_message, "field 'table_view_message'");
		target.table_view_message = finder.castView(view, R.id.table_view_message, "field 'table_view_message'");
		view = finder.findRequiredView(source, R.id.v_no_network, "field 'v_no_network'");
		target.v_no_network = view;
		view = finder.findRequiredView(source, R.id.bar_waiting, "field 'bar_waiting'");
		target.bar_waiting = finder.castView(view, R.id.bar_waiting, "field 'bar_waiting'");
		view = finder.findRequiredView(source, R.id.empty_view, "field 'empty_view'");
		target.empty_view = view;
		view = finder.findRequiredView(source, R.id.v_bg, "field 'v_bg'");
		target.v_bg = view;
	}

	@Override public void unbind(T target) {
		// Clearing the references lets the destroyed view tree be collected while the fragment
		// instance lives on.
		target.table_view_message = null;
		target.v_no_network = null;
		target.bar_waiting = null;
		target.empty_view = null;
		target.v_bg = null;
	}
}
