/*
 * Shows selectable labels from the list held by BaseRecyclerAdapter2 and marks the one stored in
 * selectedModel. Tapping a row makes that label the selection, redraws every row, and then passes
 * the label to onLabelClick.
 */
package app.live.index

import android.content.Context
import android.view.ViewGroup
import app.imageurl.BaseRecyclerAdapter2
import app.main.live.R
import app.live.ui.LiveLabelSelectViewHolder
import me.zennerel.model.data.live.LiveLabel

class LiveMainLabelAdapter(data: List<LiveLabel>, context: Context, val onLabelClick: (model: LiveLabel) -> Unit) : BaseRecyclerAdapter2<LiveLabel, LiveLabelSelectViewHolder>(data, context) {
    /**
     * Reading returns the backing list; assigning copies the new labels into it and redraws.
     */
    var labels: List<LiveLabel>
        get() = data
        set(models) {
            data.clear()
            data.addAll(models)
            notifyDataSetChanged()
        }
    var selectedModel: LiveLabel? = null

    /**
     * Does not redraw, so the rows on screen change only on their next bind.
     */
    fun setSelected(model: LiveLabel) {
        selectedModel = model
    }

    override fun onBindViewHolder(holder: LiveLabelSelectViewHolder, position: Int) {
        holder.bindLabel(holder, position, data, selectedModel) {
            // The label is looked up when the tap happens, using the position captured at bind
            // time.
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
