/*
 * Base RecyclerView adapter that holds a mutable item list and always shows one extra footer row
 * after it for load-more status. Subclasses supply data view types, holders and binding, while the
 * footer is created and bound here. The footer's text depends on isLoadingMore, network state and
 * how getDataCount() compares with loadMoreThreshold, so callers set those fields and then notify
 * to refresh it. Item changes go through the list helpers, which send either full or ranged change
 * notifications.
 */
package app.imageurl

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.call.common.R
import app.network.NetworkUtils
import app.ui.recording.BaseViewHolder
import java.util.ArrayList

abstract class BaseRecyclerAdapter<T, VH : BaseViewHolder>(
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Item count that bindLoadMore compares against; 0 by default.
     */
    var loadMoreThreshold = 0

    /**
     * Set by the caller while a page is being fetched; read only when the footer is bound.
     */
    var isLoadingMore = false

    var data: MutableList<T> = ArrayList()

    fun clearItems() {
        data.clear()
        notifyDataSetChanged()
    }

    fun appendItems(items: List<T>?) {
        // Null is ignored; unlike addItems, this refreshes every row.
        if (items == null) {
            return
        }

        data.addAll(items)
        notifyDataSetChanged()
    }

    open fun addItems(items: List<T>?) {
        if (items == null) {
            return
        }

        val positionStart = data.size
        data.addAll(items)
        // Example: 10 items plus 5 new ones notify positions 10 to 14, and the footer moves down
        // after them.
        notifyItemRangeInserted(positionStart, items.size)
    }


    open fun replaceItems(items: List<T>?) {
        if (items == null) {
            return
        }

        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    fun insertItem(item: T, index: Int) {
        // The index must be an existing position, so this cannot append at the end; use addItems
        // for that.
        if (index < 0 || index >= data.size) {
            return
        }

        data.add(index, item)
        notifyItemInserted(index)
    }

    fun removeItem(index: Int) {
        if (index < 0 || index >= data.size) {
            return
        }

        data.removeAt(index)
        notifyDataSetChanged()
    }

    fun isItemsEmpty(): Boolean {
        return data.isEmpty()
    }

    override fun getItemCount(): Int {
        // One extra row for the footer: 3 items give a count of 4, with the footer at position 3.
        return data.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Data view types must differ from LOAD_MORE_ITEM_TYPE, or onCreateViewHolder would build
        // a footer for them.
        return if (position != data.size) {
            getDataViewType(position)
        } else {
            LOAD_MORE_ITEM_TYPE
        }
    }

    open fun getDataCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // LoadMoreViewHolder is itself a BaseViewHolder, so it must be tested first.
        if (holder is LoadMoreViewHolder) {
            bindLoadMore(holder)
        } else if (holder is BaseViewHolder) {
            bindDataViewHolder(holder, position)
        }
    }

    fun bindLoadMore(holder: LoadMoreViewHolder) {
        // Example with threshold 20, while loading and online: 15 items show the load-more text
        // without the spinner, and 20 or more show the spinner.
        if (isLoadingMore && NetworkUtils.isConnected(context)) {
            if (getDataCount() < loadMoreThreshold) {
                holder.itemView.findViewById<ProgressBar>(R.id.progress_loading).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tv_describe).setText(R.string.recycler_load_more)
            } else {
                holder.itemView.findViewById<ProgressBar>(R.id.progress_loading).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_describe).setText(R.string.recycler_loading)
            }

        } else if (isLoadingMore && !NetworkUtils.isConnected(context)) {
            holder.itemView.findViewById<ProgressBar>(R.id.progress_loading).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_describe).setText(R.string.recycler_no_network)

        } else if (getDataCount() > loadMoreThreshold) {
            holder.itemView.findViewById<ProgressBar>(R.id.progress_loading).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_describe).setText(R.string.no_more)

        } else {
            holder.itemView.findViewById<ProgressBar>(R.id.progress_loading).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_describe).text = null
        }
    }

    abstract fun bindDataViewHolder(holder: BaseViewHolder, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder = if (viewType == LOAD_MORE_ITEM_TYPE) {
            // Inflated without attaching; RecyclerView adds the view itself.
            val itemView = inflater.inflate(R.layout.layout_load_more, parent, false)
            LoadMoreViewHolder(itemView)

        } else {
            createDataViewHolder(parent, viewType)
        }

        return holder
    }

    abstract fun createDataViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder

    abstract fun getDataViewType(position: Int): Int

    class LoadMoreViewHolder(itemView: View) : BaseViewHolder(itemView) {

    }

    companion object {
        private const val LOAD_MORE_ITEM_TYPE = 9999
    }
}
