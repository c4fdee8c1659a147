/*
 * Draws one row of a label list, marking it selected when its label id matches the chosen label. A
 * selected row shows a check mark and a different background color. The row's tap runs a supplied
 * callback.
 */
package app.live.ui

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.live.core.LiveIds
import app.ui.recording.BaseViewHolder

import me.zennerel.model.data.live.LiveLabel

class LabelHolder(itemView: View) : BaseViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(LiveIds.tv_label)
    val checkedView: ImageView = itemView.findViewById(LiveIds.iv_checked)
    val selectedColor = Color.parseColor("#283848")
    val normalColor = Color.parseColor("#1d2b39")

    fun bindLabel(holder: LabelHolder, position: Int, data: List<LiveLabel>, label: LiveLabel?, block: () -> Unit) {
        holder.titleView.text = data[position].name
        val labelId = data[position].labelId

        // A null chosen label leaves every row unselected.
        if (label != null && labelId == label.labelId) {
            holder.checkedView.visibility = View.VISIBLE
            holder.itemView.setBackgroundColor(selectedColor)
        } else {
            holder.checkedView.visibility = View.GONE
            holder.itemView.setBackgroundColor(normalColor)
        }

        // This replaces any earlier listener, so a reused row runs only the newest callback.
        holder.itemView.setOnClickListener(LabelClickListener(block))
    }

}
