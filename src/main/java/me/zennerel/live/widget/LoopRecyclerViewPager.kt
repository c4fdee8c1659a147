/*
 * setAdapter wraps the given adapter in LoopAdapter, and null stays null. LoopAdapter reports
 * Int.MAX_VALUE items and maps each position onto the real items with modulo. With 3 items,
 * position 7 shows item 1. View types and holders come from the wrapped adapter unchanged.
 */
package me.zennerel.live.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerViewPager whose pages never end: the adapter set on it is shown over and over, so
 * positions run up to Int.MAX_VALUE and page p shows item p % itemCount. Callers start near the
 * middle to be able to page both ways.
 */
class LoopRecyclerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RecyclerViewPager(context, attrs, defStyle) {

    override fun setAdapter(adapter: Adapter<*>?) {
        @Suppress("UNCHECKED_CAST")
        super.setAdapter((adapter as Adapter<ViewHolder>?)?.let { LoopAdapter(it) })
    }

    private class LoopAdapter(private val items: Adapter<ViewHolder>) : Adapter<ViewHolder>() {

        init {
            // Any change of the real items redraws the loop.
            items.registerAdapterDataObserver(object : AdapterDataObserver() {
                override fun onChanged() = notifyDataSetChanged()
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
                override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
            })
        }

        /**
         * With no items the count is 0, so nothing is laid out and the modulo below never divides
         * by zero.
         */
        override fun getItemCount(): Int = if (items.itemCount == 0) 0 else Int.MAX_VALUE

        /**
         * With 3 items, position 7 asks for the type of item 1.
         */
        override fun getItemViewType(position: Int): Int = items.getItemViewType(position % items.itemCount)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = items.onCreateViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = items.onBindViewHolder(holder, position % items.itemCount)
    }
}
