/*
 * Shows the labels the user has already chosen and lets a tap remove one. The adapter owns
 * labelsList. setData, addLabel and removal each report the new count to EditLabelsPresenter
 * through selectTab, and removal also tells the presenter the label is no longer selected.
 * containsGroupId and getLabelIds read the same list: the first finds whether a group already has
 * a chosen label, and the second collects the chosen ids as JSON.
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
import app.friend.list.EditLabelsPresenter
import me.zennerel.model.data.user.SubLabel
import org.json.JSONArray

class SelectedLabelAdapter(val context: Context, val presenter: EditLabelsPresenter) : RecyclerView.Adapter<SelectedLabelAdapter.SelectedLabelHolder>() {
    var labelsList: ArrayList<SubLabel> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return labelsList.size
    }

    fun setData(labelsList: List<SubLabel>) {
        this.labelsList.clear()
        this.labelsList.addAll(labelsList)
        notifyDataSetChanged()
        // The parameter shadows the field, so this is the size of the passed list, which equals
        // the field's new size after the copy above.
        presenter.selectTab(labelsList.size)
    }

    fun addLabel(subLabel: SubLabel) {
        subLabel.isChosen = true
        labelsList.add(subLabel)
        // The new item sits at the end, so its index is size minus one; for example, adding to 3
        // labels inserts at index 3.
        notifyItemInserted(labelsList.size - 1)
        presenter.selectTab(labelsList.size)
    }

    /**
     * A linear scan that returns true on the first label of the group, and false for an empty
     * list.
     */
    fun containsGroupId(groupId: Int): Boolean {
        for (label in labelsList) {
            if (label.groupId == groupId) return true
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedLabelHolder {
        val view = inflater.inflate(LayoutIds.user_item_select_label, parent, false)
        return SelectedLabelHolder(view)
    }

    override fun onBindViewHolder(holder: SelectedLabelHolder, position: Int) {
        holder.bind(labelsList[position], position)
    }

    inner class SelectedLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(subLabel: SubLabel?, position: Int) {
            subLabel?.let {
                itemView.findViewById<TextView>(IdRes.tv_label).text = subLabel.name
                // Scope 1 uses the normal chip drawables, and every other scope uses the privacy
                // drawables with its own text colour when chosen. The background goes on the whole
                // row, not the text view.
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
            itemView.setOnClickListener {
                // Positions are captured at bind time, so this check drops taps whose index lies
                // beyond the list. After a removal, notifyDataSetChanged rebinds every row so the
                // captured positions match again; removing index 1 of 3 leaves rows 0 and 1
                // rebound.
                if (position >= labelsList.size) return@setOnClickListener
                subLabel?.let {
                    labelsList.removeAt(position)
                    notifyDataSetChanged()
                    presenter.selectTab(labelsList.size)
                    presenter.updateLabelSelection(subLabel.labelId, false)
                    presenter.trackModifyLabel("delete", "selected", subLabel.name)
                }
            }
        }
    }

    /**
     * Ids are added in list order, and an empty list yields an empty array.
     */
    fun getLabelIds(): JSONArray = JSONArray().also { jsonArray ->
        if (labelsList.isNullOrEmpty()) return@also
        labelsList.forEach { subLabel ->
            jsonArray.put(subLabel.labelId)
        }
    }
}
