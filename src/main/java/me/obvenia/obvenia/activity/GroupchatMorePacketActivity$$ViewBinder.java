/*
 * Binds the packet list RecyclerView field of the activity from its layout, and clears it on
 * unbind so the activity keeps no view reference after teardown.
 */
package me.obvenia.obvenia.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

public class GroupchatMorePacketActivity$$ViewBinder<T extends GroupchatMorePacketActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with the quoted field text if the id is missing from source, and
        // castView checks the view's type.
        target.v_recycler_packets = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.v_recycler_packets, "field 'v_recycler_packets'"), R.id.v_recycler_packets, "field 'v_recycler_packets'");
    }

    @Override
    public void unbind(T target) {
        target.v_recycler_packets = null;
    }
}
