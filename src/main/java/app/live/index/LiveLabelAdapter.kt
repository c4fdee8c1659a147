/*
 * Shows label names in live_item_index_label rows and reports taps with the label's id and name.
 * setData replaces all labels and redraws them. Each row gets its text and its click listener when
 * it is bound.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.orDefault
import app.main.live.R
import me.zennerel.model.data.live.LiveLabel

class LiveLabelAdapter(private val context: Context, val onLabelClick: (labelId: Int, labelName: String) -> Unit) : RecyclerView.Adapter<LiveLabelAdapter.LabelViewHolder>(), ImageOptionsProvider {
    private var labels = ArrayList<LiveLabel>()
    override fun getItemCount(): Int {
        return labels.size
    }

    /**
     * An empty input still clears the old labels and triggers a redraw, which leaves no rows.
     */
    fun setData(labels: List<LiveLabel>) {
        this.labels.clear()
        if (labels.isNotEmpty()) {
            this.labels.addAll(labels)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        holder.bind(labels[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_index_label, parent, false)
        return LabelViewHolder(view)
    }

    inner class LabelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(label: LiveLabel) {
            itemView.findViewById<TextView>(R.id.tv_label_name).let { it.text = label.name }
            // The name passes through orDefault before it reaches onLabelClick, while the text
            // view gets label.name as it is.
            itemView.setOnClickListener {
                onLabelClick(label.labelId, label.name.orDefault())
            }
        }
    }
}
