/*
 * Shows rows of main labels, each row a three-column grid of main labels above a flowing list of
 * sub labels, with one adapter-wide selectedLabel deciding which row opens its sub list. setData
 * replaces the rows. Each holder builds its two nested adapters once. The main grid's callback
 * updates selectedLabel, and bind matches its positionY against the row index to show or hide each
 * row's sub list. Selection changes that affect other rows call notifyDataSetChanged, so every row
 * rebinds against the new selection.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.recording.SpacingItemDecoration
import app.util.dip
import app.modules.user.R
import app.friend.list.EditLabelsPresenter
import me.zennerel.common.widget.FlowLayoutManager
import me.zennerel.model.data.user.MainLabel

class LabelAdapter(
    val context: Context,
    val presenter: EditLabelsPresenter
) : RecyclerView.Adapter<LabelAdapter.LabelViewHolder>() {
    /**
     * Shared by every holder because LabelViewHolder is an inner class. Null means no row has its
     * sub labels open. Its positionY is compared with adapter row indices.
     */
    private var selectedLabel: MainLabel? = null
    /**
     * One entry per row, each entry being the main labels shown in that row's grid.
     */
    private val labelsList = ArrayList<List<MainLabel>>()
    private val inflater = LayoutInflater.from(context)

    override fun getItemCount() = labelsList.size

    /**
     * Copies the row references into the field, so later changes to the caller's outer list don't
     * reach the adapter, while the inner lists stay shared. Inside apply, notifyDataSetChanged
     * resolves to the adapter, not to the list.
     */
    fun setData(labelsList: List<List<MainLabel>>) {
        this.labelsList.apply {
            clear()
            addAll(labelsList)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): LabelViewHolder {
        val itemView = inflater.inflate(R.layout.user_item_label_list, parent, false)
        return LabelViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: LabelViewHolder, i: Int) {
        val labelList = labelsList[i]
        holder.bind(labelList, i)
    }

    inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Created once per holder and kept across rebinds; bind refills it from selectedLabel.
         */
        private var subAdapter: SubLabelAdapter? = SubLabelAdapter(context, presenter)
        var mainAdapter: MainLabelAdapter? = null

        init {
            val layoutManager = FlowLayoutManager()
            val decoration = SpacingItemDecoration(
                0, 0,
                context.dip(15), context.dip(13)
            )
            // Decorations are added only in init, because each addItemDecoration call stacks
            // another decoration and adding them on rebind would widen the spacing.
            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).addItemDecoration(decoration)

            itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).apply {
                setLayoutManager(layoutManager)
                adapter = subAdapter
            }

            // The callback compares the incoming label with the current selection by positionY and
            // groupId, and the first matching branch decides what happens. Every branch except the
            // re-hide ends by storing the label as the new selection.
            mainAdapter = MainLabelAdapter(context) { mainLabel ->
                if (selectedLabel == null) {
                    itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).visibility =
                        View.VISIBLE
                    subAdapter?.setData(mainLabel)
                } else if (selectedLabel?.positionY == mainLabel.positionY && selectedLabel?.groupId == mainLabel.groupId) {
                    // Same main label clicked again: a clicked label hides its sub labels
                    if (mainLabel.isClicked) {
                        itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).visibility =
                            View.GONE
                        selectedLabel = null
                        return@MainLabelAdapter
                    } else {
                        itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).visibility =
                            View.VISIBLE
                        subAdapter?.setData(mainLabel)
                    }
                } else if (selectedLabel?.positionY == mainLabel.positionY) {
                    itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).visibility =
                        View.VISIBLE
                    selectedLabel?.isClicked = false
                    subAdapter?.setData(mainLabel)
                    notifyDataSetChanged()
                } else if (selectedLabel?.positionY != mainLabel.positionY) {
                    selectedLabel?.isClicked = false
                    subAdapter?.setData(mainLabel)
                    notifyDataSetChanged()
                }
                selectedLabel = mainLabel
            }

            // Three columns of main labels per row.
            val gridLayoutManager = GridLayoutManager(context, 3)
            val paddingDecoration = SpacingItemDecoration(
                0, 0,
                context.dip(10), 0
            )
            itemView.findViewById<RecyclerView>(R.id.rcv_main_label).addItemDecoration(
                paddingDecoration
            )

            itemView.findViewById<RecyclerView>(R.id.rcv_main_label).apply {
                setLayoutManager(gridLayoutManager)
                adapter = mainAdapter
            }
        }

        /**
         * With no selection the elvis yields -1, which never equals a row index, so every row
         * hides its sub list. Only the row at selectedLabel.positionY shows its sub list and
         * reloads it. The main grid is refreshed for every row.
         */
        fun bind(labelList: List<MainLabel>, i: Int) {
            if ((selectedLabel?.positionY ?: -1) != i) {
                itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).visibility = View.GONE
            } else {
                itemView.findViewById<RecyclerView>(R.id.rcv_sub_label).visibility = View.VISIBLE
                selectedLabel?.let { subAdapter?.setData(it) }
            }
            mainAdapter?.setLabels(labelList, i)
            subAdapter?.notifyDataSetChanged()
        }
    }
}
