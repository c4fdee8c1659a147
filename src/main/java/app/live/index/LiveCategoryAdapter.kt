/*
 * Shows live categories as selectable text labels whose background style is fixed when the adapter
 * is built. setData replaces the list, and binding mirrors each category's isSelected onto its
 * label. A tap hands the category to presenter.onCategorySelected rather than changing selection
 * here. clearSelection only resets the flags and does not redraw, so a notify call has to follow
 * before the labels change.
 */
package app.live.index

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.imageurl.BaseRecyclerAdapter2
import app.live.R
import app.live.presenter.LiveCategoryPresenter
import app.ui.recording.BaseViewHolder
import me.zennerel.model.data.live.LiveCategory

class LiveCategoryAdapter(context: Context?, private val bgStyle: Int, val presenter: LiveCategoryPresenter) : BaseRecyclerAdapter2<LiveCategory, LiveCategoryAdapter.CategoryHolder>(ArrayList<LiveCategory>(), context) {

    fun setData(list: List<LiveCategory>?) {
        // A null list keeps the current categories, while an empty list clears them.
        if (list == null) return
        this.data.clear()
        this.data.addAll(list)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        for (c in data) {
            c.isSelected = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
        val view = inflater.inflate(R.layout.live_item_category, parent, false)
        return CategoryHolder(view, bgStyle)
    }

    override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
        val c = data[position]
        holder.label.text = c.name
        holder.label.isSelected = c.isSelected
        // The listener captures this bind's category, so a recycled label always reports the
        // category it currently shows.
        holder.label.setOnClickListener { presenter.onCategorySelected(c) }
    }

    class CategoryHolder(itemView: View, bgStyle: Int) : BaseViewHolder(itemView) {
        val label: TextView

        init {
            // The item layout's root must be a TextView, or this cast throws when the holder is
            // created.
            this.label = itemView as TextView
            // Style 0 uses the blue background, any other value the orange one
            if (bgStyle == 0) {
                label.setBackgroundResource(R.drawable.live_category_blue_bg)
            } else {
                label.setBackgroundResource(R.drawable.live_category_orange_bg)
            }
        }
    }
}
