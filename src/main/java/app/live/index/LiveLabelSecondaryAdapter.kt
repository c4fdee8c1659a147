/*
 * Shows a main label's sub labels as rows and keeps which one is picked. A row tap marks that
 * label, redraws every row and passes the label to onLabelClick.
 */
package app.live.index

import android.content.Context
import android.view.ViewGroup
import app.imageurl.BaseRecyclerAdapter2
import app.main.live.R
import app.live.ui.LiveLabelSelectViewHolder
import me.zennerel.model.data.live.LiveLabel

/**
 * The sub labels of the main label picked in LiveMainLabelAdapter, one row each; the picked row
 * is marked and reported.
 */
class LiveLabelSecondaryAdapter(data: List<LiveLabel>, context: Context, val onLabelClick: (model: LiveLabel) -> Unit) : BaseRecyclerAdapter2<LiveLabel, LiveLabelSelectViewHolder>(data, context) {

    /**
     * The picked label, handed to bindLabel for every row so that row can be marked; null until a
     * row is tapped or setSelected is called.
     */
    private var selectedModel: LiveLabel? = null

    /** A null list (a main label without children) empties the rows. */
    fun setLabels(labels: List<LiveLabel>?) {
        data.clear()
        labels?.let { data.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, not a copy, so the result changes with the next setLabels.
     */
    fun getLabels(): List<LiveLabel> = data

    /** Does not notify, so the new selection shows only after the next bind. */
    fun setSelected(model: LiveLabel) {
        selectedModel = model
    }

    override fun onBindViewHolder(holder: LiveLabelSelectViewHolder, position: Int) {
        holder.bindLabel(holder, position, data, selectedModel) {
            // A full redraw rather than one item update, so the row marked before is unmarked too;
            // the callback runs after the state is set.
            selectedModel = data[position]
            notifyDataSetChanged()
            onLabelClick(data[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveLabelSelectViewHolder {
        val view = inflater.inflate(R.layout.live_item_main_label, parent, false)
        return LiveLabelSelectViewHolder(view)
    }
}
