/*
 * Shows link guests from the list held by BaseRecyclerAdapter2, all with one view type and the
 * live_item_link_guest layout. addGuests appends guests and then tells the registered observer the
 * new total. Taps on a guest report its position to onGuestClick.
 */
package app.live.index

import android.content.Context
import android.view.ViewGroup
import app.imageurl.BaseRecyclerAdapter2
import app.main.live.R
import app.live.ui.LiveGuestViewHolder
import me.zennerel.model.data.live.LiveGuest

class LiveGuestAdapter(data: List<LiveGuest>, context: Context, val onGuestClick: (position: Int) -> Unit) : BaseRecyclerAdapter2<LiveGuest, LiveGuestViewHolder>(data, context) {
    private var enabled = true
    /**
     * Called with the guest count as its receiver after each addGuests call whose list is not
     * null.
     */
    private var dataObserver: (Int.() -> Unit)? = null
    override fun onBindViewHolder(holder: LiveGuestViewHolder, position: Int) {
        // The holder receives the whole list and the position, not a single guest.
        holder.bindGuest(holder, data, position) { onGuestClick(it) }
    }

    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    fun getGuests(): List<LiveGuest> {
        return data ?: ArrayList()
    }

    /**
     * Only empties the list; no notify call is made here, so the rows on screen stay until the
     * adapter is next refreshed.
     */
    fun clear2() {
        data.clear()
    }

    fun setDataObserver(observer: Int.() -> Unit) {
        dataObserver = observer
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return if (enabled) {
            super.getItemCount()
        } else {
            0
        }
    }

    /**
     * A null list is ignored, with no change, redraw or observer call; otherwise the observer runs
     * after the redraw request, so 2 guests plus 3 report 5.
     */
    fun addGuests(list: List<LiveGuest>?) {
        list?.let {
            data.addAll(it)
            notifyDataSetChanged()
            dataObserver?.invoke(data.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveGuestViewHolder {
        val view = inflater.inflate(R.layout.live_item_link_guest, parent, false)
        return LiveGuestViewHolder(view)
    }
}
