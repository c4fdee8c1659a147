/*
 * Lists reasons in a RecyclerView and shows each reason's desc. Report reasons get a separate text
 * color, and a tap passes the reason's textId and isReport flag to onItemClick.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.call.common.R
import kotlinx.android.synthetic.main.common_item_diss_reason.view.*
import me.zennerel.model.data.setting.Reason

class GreetingReasonAdapter(val context: Context, val onItemClick: ((Int, Boolean) -> Unit)): RecyclerView.Adapter<GreetingReasonAdapter.GreetingReasonViewHolder>() {

    private val reasons = ArrayList<Reason>()

    override fun onBindViewHolder(holder: GreetingReasonViewHolder, position: Int) {
        holder.bind(reasons[position])
    }

    override fun getItemCount(): Int {
        return this.reasons.size
    }

    /**
     * A null or empty list keeps the current reasons, but notifyDataSetChanged still runs in every
     * case, so the same rows are simply redrawn.
     */
    fun setData(reasonList: ArrayList<Reason>?) {
        if (reasonList != null && reasonList.size > 0) {
            this.reasons.clear()
            this.reasons.addAll(reasonList)
        }

        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GreetingReasonViewHolder {
        val root = LayoutInflater.from(context).inflate(R.layout.common_item_diss_reason, parent, false)

        return GreetingReasonViewHolder(root)
    }

    inner class GreetingReasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Captured once when the holder is created, before any bind changes the color, so a
         * recycled row that last showed a report reason can return to the layout's own colors.
         */
        private val defaultTextColors = itemView.tv_diss_reason.textColors

        fun bind(item: Reason){
            itemView.tv_diss_reason.text = item.desc
            // Report reasons get their own text color; the others get the default one back.
            if (item.isReport)
                itemView.tv_diss_reason.setTextColor(ContextCompat.getColor(context, R.color.diss_dialog_report_reason))
            else
                itemView.tv_diss_reason.setTextColor(defaultTextColors)

            itemView.setOnClickListener{
                // Sends the reason's own textId and isReport rather than the adapter position, so
                // the callback does not depend on list order.
                onItemClick.invoke(item.textId, item.isReport)
            }
        }
    }
}
