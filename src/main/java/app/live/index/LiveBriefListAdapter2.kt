/*
 * Lists LiveInfoBrief entries as LiveRoomViewHolder2 rows, plus a trailing load-more footer that
 * appears only when the list is not empty. The item count, the view type and isFootPosition all
 * assume the footer is at index briefs.size. appendBriefs keeps that true by inserting new rows
 * just before the footer. The caller sets loading before the footer is rebound.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.main.live.R
import app.live.ui.LiveRoomViewHolder2
import me.zennerel.model.data.live.LiveInfoBrief

class LiveBriefListAdapter2(private val context: Context, val itemClick: (liveId: String, labelId: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Starts empty and changes only through clear and appendBriefs.
     */
    private var briefs = mutableListOf<LiveInfoBrief>()
    var loading = false // determine footer view show what content.

    fun clear() {
        briefs.clear()
        notifyDataSetChanged()
    }

    /**
     * Adds the footer row to the briefs, so 3 briefs report 4 items and none report 0.
     */
    override fun getItemCount(): Int {
        return if (briefs.size == 0) {
            0
        } else {
            briefs.size + 1
        }
    }

    /**
     * Only the index right after the last brief is type 1, the footer; every other index is a
     * brief row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == briefs.size) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The click callback receives the id and the index reported by the view holder, unchanged.
        when (holder) {
            is LiveRoomViewHolder2 -> holder.bind(briefs[position], position) { liveId, index ->
                itemClick(liveId, index)
            }
            is FooterViewHolder -> holder.updateFooter(loading, briefs.size, 5)
        }
    }

    /**
     * Type 1 inflates the load-more layout; any other type inflates the brief layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_load_more, parent, false)
                FooterViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.live_item_live_brief, parent, false)
                LiveRoomViewHolder2(view)
            }
        }
    }

    /**
     * Appends after the existing briefs: the rows go in at the old footer position, e.g. 20 briefs
     * plus 10 insert 10 rows at 20 (a first page inserts the footer too).
     */
    fun appendBriefs(liveBackFences: List<LiveInfoBrief>) {
        val lastSize = briefs.size
        val oldCount = itemCount
        briefs.addAll(liveBackFences)
        notifyItemRangeInserted(lastSize, itemCount - oldCount)
    }

    /**
     * Index 0 is excluded so an empty list has no footer position; with 20 briefs, index 20 is the
     * footer.
     */
    fun isFootPosition(position: Int): Boolean {
        if (position == 0) {
            return false
        }
        return position >= briefs.size
    }
}
