/*
 * Displays the sub labels of one main label, and SubLabelHolder colours each as chosen or unchosen
 * from SubLabel.isChosen. setData swaps the whole list. A click runs its checks in order (already
 * chosen, the cap, the group rule), and only then asks the presenter to add the label and redraws
 * that row.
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
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import app.friend.list.EditLabelsPresenter
import me.zennerel.model.data.user.MainLabel
import me.zennerel.model.data.user.SubLabel

/**
 * Shows the sub labels of the main label opened in the grouped list (LabelAdapter). A click adds
 * the label through the presenter, subject to the 10-label cap and the single-choice rule of its
 * group; chosen labels are removed from the selected list, not here.
 */
class SubLabelAdapter(val context: Context, val presenter: EditLabelsPresenter) : RecyclerView.Adapter<SubLabelAdapter.SubLabelHolder>() {
    /**
     * The adapter's own list, filled from the main label; the SubLabel objects themselves are
     * shared, so an isChosen set elsewhere shows on the next bind.
     */
    private val labels = ArrayList<SubLabel>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return labels.size
    }

    /** Shows the sub labels of mainLabel; a main label without sub labels empties the list. */
    fun setData(mainLabel: MainLabel) {
        labels.clear()
        mainLabel.labels?.let { labels.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubLabelHolder {
        val view = inflater.inflate(LayoutIds.user_item_sub_label, parent, false)
        return SubLabelHolder(view)
    }

    override fun onBindViewHolder(holder: SubLabelHolder, position: Int) {
        holder.bind(labels[position], position)
    }

    inner class SubLabelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(subLabel: SubLabel, position: Int) {
            val label = itemView.findViewById<TextView>(IdRes.tv_label)
            label.text = subLabel.name
            if (subLabel.isChosen) {
                label.setBackgroundResource(DrawableIds.user_normal_label_selected)
                label.setTextColor(ContextCompat.getColor(context, ColorIds.zennerel_color_c6))
            } else {
                label.setBackgroundResource(DrawableIds.user_normal_label_default)
                label.setTextColor(ContextCompat.getColor(context, ColorIds.user_info_liked_color))
            }
            // The listener is replaced on every bind, so it always acts on the label currently
            // shown in the row.
            itemView.setOnClickListener {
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
                // toggleLabel marks the label chosen everywhere (which redraws this list) and adds
                // it to the selected labels.
                presenter.toggleLabel(subLabel)
                // Recorded only after a successful add, with the fixed action "add" and source
                // "grouped".
                presenter.trackModifyLabel("add", "grouped", subLabel.name)
                // Redraws only this row, using the position captured when the row was bound.
                notifyItemChanged(position)
            }
        }
    }
}
