/*
 * Shows a paged list of live rooms as full LiveRoomViewHolder rows, inflated from
 * live_item_live_brief, with a load-more footer after them. Rooms live in lives, and the footer
 * adds one item only when at least one room exists. appendLives notifies just the added range so
 * existing rows stay put, clear resets everything, and loadingMore is passed to the footer when it
 * binds.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.live.ui.LiveRoomViewHolder
import me.zennerel.model.data.live.LiveInfoBrief

class LiveBriefListAdapter(private val context: Context, val itemClick: (String, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val lives = ArrayList<LiveInfoBrief>()
    var loadingMore = false

    fun isLoadMorePosition(position: Int): Boolean {
        // Anything at or beyond lives.size is the footer slot except position 0, which an empty
        // list would otherwise report as the footer.
        return position != 0 && position >= lives.size
    }

    override fun getItemCount(): Int {
        return if (lives.size == 0) 0 else lives.size + 1
    }

    // The position after the last live is the load-more footer (view type 1)
    override fun getItemViewType(position: Int): Int {
        return if (position == lives.size) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LiveRoomViewHolder) {
            holder.bindLiveRoom(lives[position], position, itemClick)
            return
        }
        if (holder is FooterViewHolder) {
            holder.updateFooter(loadingMore, lives.size, 5)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val footView = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            return FooterViewHolder(footView)
        }

        val view = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
        return LiveRoomViewHolder(view)
    }

    /**
     * Keeps existing lives; the new rows go in at the old footer slot, startIndex, and the footer
     * moves after them (a first page brings the footer too).
     */
    fun appendLives(newLives: List<LiveInfoBrief>) {
        val startIndex = lives.size
        val oldCount = itemCount
        this.lives.addAll(newLives)
        // Example: 20 lives (count 21) plus 10 new gives count 31, so 10 rows are inserted at 20.
        // A first page of 2 gives count 3, so 3 rows are inserted at 0.
        this.notifyItemRangeInserted(startIndex, itemCount - oldCount)
    }

    fun clear() {
        this.lives.clear()
        // Used instead of a range removal because the footer also disappears once no lives remain.
        this.notifyDataSetChanged()
    }
}
