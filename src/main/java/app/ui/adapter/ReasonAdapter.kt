/*
 * Lists reasons in a RecyclerView, showing each desc and passing the tapped reason's textId to
 * onItemClick. Unlike GreetingReasonAdapter, it applies no per-reason text color.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.call.common.R
import kotlinx.android.synthetic.main.common_item_diss_reason.view.*
import me.zennerel.model.data.setting.Reason

class ReasonAdapter(private val context: Context, val onItemClick: ((Int) -> Unit)): RecyclerView.Adapter<ReasonAdapter.ReasonViewHolder>() {

    private val reasons = ArrayList<Reason>()

    override fun onBindViewHolder(holder: ReasonViewHolder, position: Int) {
        holder.bind(reasons[position])
    }

    override fun getItemCount(): Int {
        return this.reasons.size
    }

    /**
     * Replaces the reasons only when given a non-null, non-empty list, yet notifyDataSetChanged
     * runs every time, so an empty list redraws the old rows unchanged.
     */
    fun setData(reasonList: ArrayList<Reason>?) {
        if (reasonList != null && reasonList.size > 0) {
            this.reasons.clear()
            this.reasons.addAll(reasonList)
        }
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReasonViewHolder {
        val root = LayoutInflater.from(context).inflate(R.layout.common_item_diss_reason, parent, false)
        return ReasonViewHolder(root)
    }

    inner class ReasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Reason){
            itemView.tv_diss_reason.text = item.desc
            // The callback receives the reason's textId rather than the adapter position, so
            // callers never need to map a row index back to a reason.
            itemView.setOnClickListener{
                onItemClick.invoke(item.textId)
            }
        }
    }
}
