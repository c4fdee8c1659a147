/*
 * Displays a list of LiveLabel titles with one selected id, and redraws every row whenever the
 * list or the selection changes. Each row is bound through LiveLabelViewHolder with the current
 * selectedId. A tap on a row both updates the selection and reports the label id to
 * onCategoryClick.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.main.live.R
import app.live.ui.LiveLabelViewHolder
import me.zennerel.model.data.live.LiveLabel

class CategoryTitleAdapter(private val context: Context, val onCategoryClick: (labelId: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The label id drawn as selected; it stays 0 until setSelectedId is called.
     */
    private var selectedId = 0
    private var categoryTitles = ArrayList<LiveLabel>()

    /**
     * Copies the labels into the adapter's own list, so later adding or removing on the caller's
     * list does not change the rows.
     */
    fun setCategoryTitles(categoryTitles: ArrayList<LiveLabel>) {
        this.categoryTitles.clear()
        this.categoryTitles.addAll(categoryTitles)
        notifyDataSetChanged()
    }

    fun setSelectedId(selectedId: Int) {
        this.selectedId = selectedId
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return categoryTitles.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LiveLabelViewHolder -> {
                holder.bindLabel(categoryTitles[position], selectedId) {
                    // The selection is updated and all rows are redrawn before the caller hears of
                    // the click.
                    setSelectedId(it)
                    onCategoryClick(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_label_name, parent, false)
        return LiveLabelViewHolder(view, onCategoryClick)
    }

    /**
     * Returns the index of the first label with this id, or 0 when none matches or the list is
     * empty, so an unknown id maps to the first row.
     */
    fun findPositionOfLabel(labelId: Int): Int {
        for (index in 0 until categoryTitles.size) {
            if (categoryTitles[index].labelId == labelId) {
                return index
            }
        }
        return 0
    }
}
