/*
 * Lists LiveInfoBrief rooms in compact rows, followed by one load-more footer row. The footer
 * exists only when at least one room is present, and it always sits at index lives.size.
 * getItemViewType, isFootPosition and onCreateViewHolder all rely on that position. appendLives
 * grows the list for paging, and the caller sets the loading flag, which is read when the footer
 * is bound.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.main.live.R
import app.live.ui.LiveRoomCompactViewHolder
import me.zennerel.model.data.live.LiveInfoBrief

class LiveBriefAdapter2(private val context: Context, private val itemClick: (liveId: String, labelId: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var lives = mutableListOf<LiveInfoBrief>()
    /**
     * Read only when the footer row is bound; changing it does not redraw anything by itself.
     */
    var loading = false

    /**
     * Position 0 is never the footer, which also covers an empty list, where 0 >= 0 would hold;
     * with 10 rooms, positions 10 and above count as footer.
     */
    fun isFootPosition(position: Int): Boolean {
        if (position == 0) {
            return false
        }
        return position >= lives.size
    }

    /**
     * Adds one row for the footer, so 8 rooms give 9 rows and no rooms give no footer.
     */
    override fun getItemCount(): Int {
        return if (lives.size == 0) {
            0
        } else {
            lives.size + 1
        }
    }

    /**
     * Type 1 is the footer and type 0 is a room row; onCreateViewHolder uses the same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == lives.size) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer receives the loading flag, the room count and the fixed value 5.
        when (holder) {
            is LiveRoomCompactViewHolder -> holder.bindLiveRoom(lives[position], position) { liveId, index ->
                itemClick(liveId, index)
            }
            is FooterViewHolder -> holder.updateFooter(loading, lives.size, 5)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
            FooterViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
            LiveRoomCompactViewHolder(view)
        }
    }

    /**
     * Removes all rooms, and the footer goes with them because the item count falls to 0.
     */
    fun clear() {
        lives.clear()
        notifyDataSetChanged()
    }

    fun appendLives(lives: List<LiveInfoBrief>) {
        val lastSize = this.lives.size
        val oldCount = itemCount
        this.lives.addAll(lives)
        // The rows go in at the old footer index and the footer moves after them, e.g. 10 rooms
        // plus 5 insert 5 rows at 10 (a first page inserts the footer too).
        notifyItemRangeInserted(lastSize, itemCount - oldCount)
    }
}
