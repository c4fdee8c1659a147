/*
 * Shows reasons as text rows, drawing report reasons in a separate color. It passes the tapped
 * reason's textId and isReport flag to onItemClick.
 */
package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import me.zennerel.model.data.setting.Reason

class DissReasonAdapter(
        val context: Context,
        val onItemClick: (reasonId: Int, isReport: Boolean) -> Unit) : RecyclerView.Adapter<DissReasonAdapter.ReasonHolder>() {
    private var reasons: ArrayList<Reason> = arrayListOf()

    override fun onBindViewHolder(holder: ReasonHolder, position: Int) {
        val reason = reasons[position]
        holder.bind(reason)
    }

    override fun getItemCount(): Int = reasons.size

    /**
     * Null or empty input keeps the current list, yet the rows are still redrawn. For example,
     * setData(null) after three reasons were loaded still shows those three.
     */
    fun setData(datas: ArrayList<Reason>?) {
        if (datas != null && datas.size > 0) {
            reasons.clear()
            reasons.addAll(datas)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ReasonHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.common_item_diss_reason, parent, false)
        return ReasonHolder(rootView)
    }

    inner class ReasonHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val descView = rootView.findViewById<TextView>(R.id.tv_diss_reason)
        /**
         * Captured once when the holder is made, so a row recycled from a report reason can be put
         * back to the layout's own text color.
         */
        private val defaultTextColors = descView.textColors

        fun bind(reason: Reason) {
            descView.text = reason.desc
            // Both branches set a color because this holder may have been colored for a report
            // reason on an earlier bind.
            if (reason.isReport) {
                descView.setTextColor(ContextCompat.getColor(context, R.color.diss_dialog_report_reason))
            } else {
                descView.setTextColor(defaultTextColors)
            }
            // Replaced on each bind so the click sends the reason now shown, not one from a
            // previous use of this holder.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    onItemClick(reason.textId, reason.isReport)
                }
            })
        }
    }
}
