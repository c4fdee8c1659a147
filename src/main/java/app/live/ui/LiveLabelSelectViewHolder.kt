/*
 * Binds one row of a label picker. A row whose labelId equals the selected label's shows the
 * indicator on the dark selectedColor background; any other row hides the indicator and clears the
 * background. Tapping the row runs the caller's block.
 */
package app.live.ui

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.live.core.LiveIds
import app.ui.recording.BaseViewHolder
import me.zennerel.model.data.live.LiveLabel

class LiveLabelSelectViewHolder(itemView: View) : BaseViewHolder(itemView) {

    val indicatorView = itemView.findViewById<View>(LiveIds.v_indicator)
    val labelText = itemView.findViewById<TextView>(LiveIds.tv_label)
    val selectedColor = Color.parseColor("#1d2b39")

     /**
      * Writes to the holder passed in, not to this instance, using this instance's color. position
      * must be a valid index into data. A null selectedLabel never matches, because labelId is a
      * non-null Int.
      */
     fun bindLabel(holder: LiveLabelSelectViewHolder, position: Int, data: List<LiveLabel>, selectedLabel: LiveLabel?, block: () -> Unit) {
        holder.labelText.text = data[position].name
        if (selectedLabel?.labelId == data[position].labelId) {
            holder.indicatorView.visibility = View.VISIBLE
            holder.itemView.setBackgroundColor(selectedColor)
        } else {
            holder.indicatorView.visibility = View.GONE
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }
        holder.itemView.setOnClickListener {
            block()
        }
    }
}
