/*
 * Lists recommended sub-labels as chips the user can tap to add to the selection held by
 * EditLabelsPresenter. setData and clear replace the whole list, and updateChosen lets outside
 * code flip one label's chosen flag by id and redraw. A tap passes the same chosen, count and
 * single-selection checks as the catalog list. It then selects the label through the presenter,
 * records it as coming from the recommend list, and marks it chosen both in the presenter and on
 * the item.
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
import me.zennerel.model.data.user.SubLabel

class RecommendLabelAdapter(val context: Context, val presenter: EditLabelsPresenter) : RecyclerView.Adapter<RecommendLabelAdapter.RecommendLabelHolder>() {
    private val labels = ArrayList<SubLabel>()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return labels.size
    }

    /**
     * The adapter keeps its own list, so later changes to the passed list do not add or remove
     * rows, though the SubLabel objects are shared.
     */
    fun setData(labelsList: List<SubLabel>) {
        labels.clear()
        labels.addAll(labelsList)
        notifyDataSetChanged()
    }

    /**
     * Only the first label with a matching id is changed, and the whole list is redrawn even when
     * no id matches.
     */
    fun updateChosen(labelId: Int, isChosen: Boolean) {
        for (label in labels) {
            if (label.labelId == labelId) {
                label.isChosen = isChosen
                break
            }
        }
        notifyDataSetChanged()
    }

    fun clear() {
        labels.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendLabelHolder {
        val view = inflater.inflate(LayoutIds.user_item_sub_label, parent, false)
        return RecommendLabelHolder(view)
    }

    override fun onBindViewHolder(holder: RecommendLabelHolder, position: Int) {
        holder.bind(labels[position], position)
    }

    inner class RecommendLabelHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(subLabel: SubLabel?, position: Int) {
            // Unlike the catalog chips, bind does not set selection or groupId, so the
            // single-selection check relies on values the data already carries.
            subLabel?.let {
                itemView.findViewById<TextView>(IdRes.tv_label).text = subLabel.name
                if (subLabel.isChosen) {
                    itemView.findViewById<TextView>(IdRes.tv_label).setBackgroundResource(DrawableIds.user_normal_label_selected)
                    itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.zennerel_color_c6))
                } else {
                    itemView.findViewById<TextView>(IdRes.tv_label).setBackgroundResource(DrawableIds.user_normal_label_default)
                    itemView.findViewById<TextView>(IdRes.tv_label).setTextColor(ContextCompat.getColor(context, ColorIds.user_info_liked_color))
                }
            }
            // An early return skips notifyItemChanged, so the row keeps its look when the tap is
            // refused. The position is the index from the last bind.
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
                    presenter.selectLabel(subLabel)
                    presenter.trackModifyLabel("add", "recommend", subLabel.name)
                    // Besides selectLabel, the presenter is told by id that this label is now
                    // chosen, before the item's own flag is set.
                    presenter.setLabelChosen(subLabel.labelId, true)
                    subLabel.isChosen = true
                }

                notifyItemChanged(position)
            }
        }
    }
}
