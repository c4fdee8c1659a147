/*
 * Wires the load-more footer holder's progress bar and description text to views found by resource
 * id in the inflated row, and clears both references again on unbind.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class BaseAdapter$LoadMoreViewHolder$$ViewBinder<T extends BaseAdapter.LoadMoreViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails, naming the quoted field, if the row lacks the id; castView then
        // converts the found view to the field's type.
        target.progress_loading = (ProgressBar) finder.castView((View) finder.findRequiredView(source, 2131756005, "field 'progress_loading'"), 2131756005, "field 'progress_loading'");
        target.tv_describe = (TextView) finder.castView((View) finder.findRequiredView(source, 2131756006, "field 'tv_describe'"), 2131756006, "field 'tv_describe'");
    }

    @Override
    public void unbind(T target) {
        target.progress_loading = null;
        target.tv_describe = null;
    }
}
