/*
 * Shows a paged list of live rooms in compact rows, followed by one load-more footer. The item
 * count is lives.size plus one for the footer, or zero with no rooms, so the footer exists only
 * while there is data. appendLives adds a page and notifies only the inserted range, and clear
 * empties everything. The footer reads loadingMore when it is bound.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.live.ui.LiveRoomCompactViewHolder
import me.zennerel.model.data.live.LiveInfoBrief

class LiveBriefAdapter(private val context: Context, val itemClick: (String, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    private val lives = ArrayList<LiveInfoBrief>()
    var loadingMore = false

    fun isLoadMorePosition(position: Int): Boolean {
        // Position 0 is never the footer. Any position at or past lives.size is, e.g. position 10
        // with 10 lives.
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
        if (holder is LiveRoomCompactViewHolder) {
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
        return LiveRoomCompactViewHolder(view)
    }

    /**
     * Appends without removing old rows; the new rows go in at startIndex, the old footer slot,
     * and the footer moves after them (a first page brings the footer too).
     */
    fun appendLives(newLives: List<LiveInfoBrief>) {
        val startIndex = lives.size
        val oldCount = itemCount
        this.lives.addAll(newLives)
        // Example: 10 lives (count 11) plus 5 new gives count 16, so 5 rows are inserted at 10.
        // From empty, 3 new gives count 4, so 4 rows are inserted at 0, footer included. An empty
        // page inserts nothing.
        this.notifyItemRangeInserted(startIndex, itemCount - oldCount)
    }

    fun clear() {
        this.lives.clear()
        // A full refresh is used because the footer vanishes along with the rows, leaving zero
        // items.
        this.notifyDataSetChanged()
    }
}
