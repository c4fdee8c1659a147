/*
 * Lists report reasons, shows each reason's desc, and sends its textId and isReport flag through
 * item_click when a row is tapped. The list is read straight from the ArrayList given to the
 * constructor. Any change to that list shows only after the adapter is notified.
 */
package call.nav.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import call.nav.R
import me.zennerel.model.data.setting.Reason

class ReasonAdapter(
        val context: Context,
        val reasons: ArrayList<Reason>,
        val item_click: ((reasonId: Int, isReport: Boolean) -> Unit)) : RecyclerView.Adapter<ReasonAdapter.ReasonViewHolder>() {

    override fun onBindViewHolder(holder: ReasonViewHolder, position: Int) {
        holder.bind(reasons[position])
    }

    override fun getItemCount(): Int = reasons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReasonViewHolder =
            ReasonViewHolder(LayoutInflater.from(context).inflate(R.layout.call_item_spam_reason, parent, false))

    inner class ReasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(reason: Reason) {
            itemView.findViewById<TextView>(R.id.tv_report_reason).text = reason.desc
            // Passes the reason's own textId rather than the row position, so the caller does not
            // need to map positions back to reasons.
            itemView.setOnClickListener { item_click.invoke(reason.textId, reason.isReport) }
        }
    }
}
