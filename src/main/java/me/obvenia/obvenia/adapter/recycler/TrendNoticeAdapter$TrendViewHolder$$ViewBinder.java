/*
 * Wires a trend row's avatar image view and its name and time text views from the item view into
 * the holder's fields, then clears them again. bind finds each id in source through the finder,
 * which fails with the quoted field description if a view is absent, and casts it to the field's
 * type. unbind sets every field back to null.
 */
package me.obvenia.obvenia.adapter.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class TrendNoticeAdapter$TrendViewHolder$$ViewBinder<T extends TrendNoticeAdapter.TrendViewHolder> implements
        ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source)
    {
        target.iv_avatar = finder.castView((View) finder.findRequiredView(source, R.id.iv_avatar, "field 'iv_avatar'"),
                R.id.iv_avatar, "field 'iv_avatar'");
        target.tv_name = finder.castView((View) finder.findRequiredView(source, R.id.tv_name, "field 'tv_name'"),
                R.id.tv_name, "field 'tv_name'");
        target.tv_time = finder.castView((View) finder.findRequiredView(source, R.id.tv_time, "field 'tv_time'"),
                R.id.tv_time, "field 'tv_time'");
    }

    @Override
    public void unbind(T target)
    {
        target.iv_avatar = null;
        target.tv_name = null;
        target.tv_time = null;
    }
}
