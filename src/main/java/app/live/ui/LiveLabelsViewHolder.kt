/*
 * Hosts a horizontal RecyclerView of live labels, set up once at construction and refreshed
 * through setLabels. A tap on a label is forwarded as its position and name to the block given to
 * the constructor.
 */
package app.live.ui

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.live.R
import app.live.index.LiveLabelAdapter
import app.ui.recording.SpaceItemDecoration
import app.util.dip
import me.zennerel.model.data.live.LiveLabel

class LiveLabelsViewHolder(val rootView: View, block: (position: Int, label: String) -> Unit) : RecyclerView.ViewHolder(rootView) {
    private val labelAdapter: LiveLabelAdapter = LiveLabelAdapter(rootView.context) { position, name: String -> block(position, name) }

    init {
        val context = rootView.context
        val layoutManager = LinearLayoutManager(context)
        val spaceItemDecoration = SpaceItemDecoration()
        // Only the third offset is non-zero: 12 converted by dip for the screen density.
        spaceItemDecoration.setOffsets(0,
                0,
                context.dip(12),
                0)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        itemView.findViewById<RecyclerView>(R.id.recycler_labels).addItemDecoration(spaceItemDecoration)
        itemView.findViewById<RecyclerView>(R.id.recycler_labels).layoutManager = layoutManager
        itemView.findViewById<RecyclerView>(R.id.recycler_labels).adapter = labelAdapter
    }

    /**
     * A null or empty list skips setData, so the adapter keeps whatever it held before. The extra
     * view is shown only when there are more than four labels: five labels show it, while four
     * labels or a null list hide it.
     */
    fun setLabels(list: List<LiveLabel>?) {
        if (!list.isNullOrEmpty()) {
            labelAdapter.setData(list)
        }
        val listSize = list?.size ?: 0
        if (listSize > 4) {
            itemView.findViewById<View>(R.id.view).visibility = View.VISIBLE
        } else {
            itemView.findViewById<View>(R.id.view).visibility = View.GONE
        }
    }


}
