/*
 * Shows the sub-labels of one main label as tappable chips and lets the user add them to a
 * selection kept by EditLabelsPresenter. setData takes the main label's selection mode, group id
 * and sub-labels. Each bind copies that mode and group onto the sub-label, so the presenter's
 * checks later see them. A tap runs the chosen, count and group checks in turn, then asks the
 * presenter to select the label, records the change and redraws the row.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.recording.ToastUtils
import app.util.orDefault
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import app.friend.list.EditLabelsPresenter
import me.zennerel.model.data.user.MainLabel
import me.zennerel.model.data.user.SubLabel

class CatalogLabelAdapter(val context: Context, val presenter: EditLabelsPresenter) : RecyclerView.Adapter<CatalogLabelAdapter.CatalogLabelHolder>() {
    /**
     * Selection mode and group id of the current main label. They are 1 and 0 until setData runs,
     * and both are written into each bound sub-label.
     */
    private var selection = 1
    private var groupId = 0

    private val labels = ArrayList<SubLabel>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return labels.size
    }

    fun setData(mainLabel: MainLabel) {
        selection = mainLabel.selection
        groupId = mainLabel.groupId
        // Clearing before adding means switching main labels replaces the rows rather than
        // appending to them.
        labels.clear()
        labels.addAll(mainLabel.labels.orDefault())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogLabelHolder {
        val view = inflater.inflate(LayoutIds.user_item_sub_label, parent, false)
        return CatalogLabelHolder(view)
    }

    override fun onBindViewHolder(holder: CatalogLabelHolder, position: Int) {
        holder.bind(labels[position], position)
    }

    inner class CatalogLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(subLabel: SubLabel?, position: Int) {
            subLabel?.let {
                itemView.findViewById<TextView>(IdRes.tv_label).text = subLabel.name
                // labels inherit the selection mode and group of their main label
                subLabel.selection = this@CatalogLabelAdapter.selection
                subLabel.groupId = groupId
                if (subLabel.isChosen) {
                    itemView.findViewById<TextView>(IdRes.tv_label).setBackgroundResource(DrawableIds.user_normal_label_selected)
                    itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.zennerel_color_c6))
                } else {
                    itemView.findViewById<TextView>(IdRes.tv_label).setBackgroundResource(DrawableIds.user_normal_label_default)
                    itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.user_info_liked_color))
                }
            }
            // An early return from the listener skips notifyItemChanged, so a row is redrawn only
            // after a successful selection. The position used is the index captured when the row
            // was bound.
            itemView.setOnClickListener {
                subLabel?.let {
                    if (subLabel.isChosen) return@setOnClickListener
                    // at most 10 labels can be chosen
                    if (presenter.getSelectedCount() >= 10) {
                        ToastUtils.instance.show(context, context.getString(StringResources.label_number_limit_tip), 0)
                        return@setOnClickListener
                    }
                    // selection 2: only one label of the group may be chosen
                    if (subLabel.selection == 2 && presenter.isLabelSelected(subLabel.groupId)) {
                        ToastUtils.instance.show(context, context.getString(StringResources.label_single_selection_tip), 0)
                        return@setOnClickListener
                    }
                    // Reached only for an unchosen label when fewer than 10 are selected and the
                    // group rule allows it. For example, with 9 selected the tap is accepted,
                    // while with 10 it stops at the toast above.
                    presenter.selectLabel(subLabel)
                    presenter.trackModifyLabel("add", "catalog", subLabel.name)
                    subLabel.isChosen = true
                }
                notifyItemChanged(position)
            }
        }
    }
}
