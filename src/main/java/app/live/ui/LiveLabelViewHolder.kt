/*
 * Binds one label chip whose text and background switch on whether label.labelId equals
 * selectedIndex. A tap on the title reports that labelId through block.
 */
package app.live.ui

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.live.core.DrawableIds
import app.live.core.LiveIds
import me.zennerel.model.data.live.LiveLabel

class LiveLabelViewHolder(view: View, block: (Int) -> Unit): RecyclerView.ViewHolder(view) {

    val selectedTextColor = Color.parseColor("#FFFFFF")
    val normalTextColor = Color.parseColor("#67738C")

    fun bindLabel(label: LiveLabel, selectedIndex: Int, block: (Int) -> Unit) {
        // A null name is shown as an empty title.
        itemView.findViewById<TextView>(LiveIds.tv_live_category_title).text = label.name ?: ""
        // selectedIndex is compared with an id, not with a list position. For example, labelId 3
        // with selectedIndex 3 gets white text on the selected drawable; any other value gets grey
        // text on the plain drawable.
        if (label.labelId == selectedIndex) {
            itemView.findViewById<TextView>(LiveIds.tv_live_category_title).setTextColor(selectedTextColor)
            itemView.findViewById<TextView>(LiveIds.tv_live_category_title).background = ContextCompat.getDrawable(itemView.context, DrawableIds.live_lable_selected_bg)
        } else {
            itemView.findViewById<TextView>(LiveIds.tv_live_category_title).setTextColor(normalTextColor)
            itemView.findViewById<TextView>(LiveIds.tv_live_category_title).background = ContextCompat.getDrawable(itemView.context, DrawableIds.shape_c10_r4_rounded)
        }
        // Only the title view gets a listener here, and each bind replaces it.
        itemView.findViewById<TextView>(LiveIds.tv_live_category_title).setOnClickListener {
            block(label.labelId)
        }
    }
}
