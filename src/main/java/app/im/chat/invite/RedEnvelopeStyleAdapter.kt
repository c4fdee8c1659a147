/*
 * Lists red envelope styles, one row per entry, each with a description and a nested horizontal
 * RedEnvelopeIconAdapter. Each StyleHolder owns its own icon adapter, created once with the holder
 * and given new data on every bind, so a recycled row shows the new style's icons with the first
 * one selected. An icon tap is paired with the row's current position and passed to onSelected.
 */
package app.im.chat.invite

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import me.zennerel.model.data.im.RedEnvelope

/**
 * The red envelope styles (RedEnvelope entries of the list), one row each: the style's text and
 * its icons. Tapping an icon hands (style index, icon index) to onSelected.
 */
class RedEnvelopeStyleAdapter(
        private val context: Context,
        private val packets: List<Parcelable>,
        private val onSelected: (packIndex: Int, iconIndex: Int) -> Unit
) : RecyclerView.Adapter<RedEnvelopeStyleAdapter.StyleHolder>() {

    override fun getItemCount(): Int = packets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleHolder {
        val holder = StyleHolder(LayoutInflater.from(context).inflate(R.layout.im_item_red_envelope_style, parent, false))
        // The layout manager and adapter are attached once per holder; binding only swaps the
        // data.
        holder.iconList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        holder.iconList.adapter = holder.iconAdapter
        return holder
    }

    override fun onBindViewHolder(holder: StyleHolder, position: Int) {
        // An entry that is not a RedEnvelope binds as an empty row, with null text and no icons.
        val envelope = packets[position] as? RedEnvelope
        holder.descView.text = envelope?.desc
        holder.iconAdapter.icons = envelope?.icons
        // The callback is replaced on every bind so that a recycled holder reports taps for the
        // row it now shows; the row position is read at tap time.
        holder.iconAdapter.onIconClick = { iconIndex ->
            val packIndex = holder.adapterPosition
            if (packIndex != RecyclerView.NO_POSITION) onSelected(packIndex, iconIndex)
        }
    }

    inner class StyleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descView: TextView = itemView.findViewById(R.id.tv_red_envelope_desc)
        val iconList: RecyclerView = itemView.findViewById(R.id.v_recycler_icons)
        /**
         * StyleHolder is an inner class so that it can pass the outer context to its own icon
         * adapter.
         */
        val iconAdapter = RedEnvelopeIconAdapter(context)
    }
}
