/*
 * Shows sub-labels as chips and passes a tapped, unchosen label to the block given to the
 * constructor. Chips are styled by scope and chosen state the same way as in the selected-label
 * list. The adapter never changes a label's chosen flag or redraws a row on a tap. The new look
 * therefore appears only when the caller updates the labels and calls setData.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.IdRes
import app.resources.LayoutIds
import me.zennerel.model.data.user.SubLabel

class SubLabelPickAdapter(val context: Context, val block: (label: SubLabel) -> Unit) : RecyclerView.Adapter<SubLabelPickAdapter.PickLabelHolder>() {
    private val labels = ArrayList<SubLabel>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return labels.size
    }

    /**
     * The SubLabel objects are shared with the caller, so flags changed there show after this
     * refresh.
     */
    fun setData(labelsList: List<SubLabel>) {
        labels.clear()
        labels.addAll(labelsList)
        notifyDataSetChanged()
    }

    fun clear() {
        labels.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickLabelHolder {
        val view = inflater.inflate(LayoutIds.user_item_sub_label, parent, false)
        return PickLabelHolder(view)
    }

    override fun onBindViewHolder(holder: PickLabelHolder, position: Int) {
        holder.bind(labels[position])
    }

    inner class PickLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(subLabel: SubLabel?) {
            subLabel?.let {
                itemView.findViewById<TextView>(IdRes.tv_label).text = subLabel.name
                // Scope 1 gets the normal drawables and any other scope the privacy ones. The
                // background is set on the row, while the colour goes on the text.
                if (subLabel.scope == 1) {
                    if (subLabel.isChosen) {
                        itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.zennerel_color_c6))
                        itemView.setBackgroundResource(DrawableIds.user_normal_label_selected)
                    } else {
                        itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.user_info_liked_color))
                        itemView.setBackgroundResource(DrawableIds.user_normal_label_default)
                    }
                } else {
                    if (subLabel.isChosen) {
                        itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.search_lable_text_color))
                        itemView.setBackgroundResource(DrawableIds.user_privacy_label_selected)
                    } else {
                        itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.user_info_liked_color))
                        itemView.setBackgroundResource(DrawableIds.user_privacy_label_default)
                    }
                }
            }
            // The listener sits on the text view rather than the row, so taps outside the text do
            // nothing, and chosen labels are ignored.
            itemView.findViewById<TextView>(IdRes.tv_label).setOnClickListener {
                subLabel?.let {
                    if (subLabel.isChosen) return@setOnClickListener
                    block(subLabel)
                }
            }
        }
    }
}
