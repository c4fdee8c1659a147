/*
 * Sets the list footer's spinner and status text from a loaded-all flag, the network state and a
 * comparison of two page numbers. Each branch sets the spinner's visibility itself, so the result
 * never depends on an earlier call. The one exception is the text view hidden in the last branch,
 * which the first line undoes.
 */
package app.imageurl

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.IdRes
import app.call.common.StringResources
import app.network.NetworkUtils

class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun updateFooter(hasLoadedAll: Boolean, lastPage: Int, currentPage: Int) {
        // Shown again after a bind that hid it.
        itemView.findViewById<TextView>(IdRes.tv_describe).visibility = View.VISIBLE
        if (hasLoadedAll) {
            if (NetworkUtils.isConnected(itemView.context)) {
                // With hasLoadedAll true and a connection: lastPage 2 and currentPage 3 give the
                // load-more prompt with no spinner; equal pages, such as 3 and 3, fall to the
                // spinner with the loading text.
                if (lastPage < currentPage) {
                    itemView.findViewById<ProgressBar>(IdRes.progress_loading).run { visibility = View.GONE }
                    itemView.findViewById<TextView>(IdRes.tv_describe)
                        .setText(StringResources.recycler_load_more)
                } else {
                    itemView.findViewById<ProgressBar>(IdRes.progress_loading).run { visibility = View.VISIBLE }
                    itemView.findViewById<TextView>(IdRes.tv_describe)
                        .setText(StringResources.recycler_loading)
                }
            } else {
                itemView.findViewById<ProgressBar>(IdRes.progress_loading).run { visibility = View.GONE }
                itemView.findViewById<TextView>(IdRes.tv_describe)
                    .setText(StringResources.recycler_no_network)
            }
        } else {
            // With hasLoadedAll false, only lastPage strictly above currentPage shows the no-more
            // text. Otherwise both views are gone and the footer shows nothing.
            if (lastPage > currentPage) {
                itemView.findViewById<ProgressBar>(IdRes.progress_loading).run { visibility = View.GONE }
                itemView.findViewById<TextView>(IdRes.tv_describe)
                    .setText(StringResources.recycler_no_more)
            } else {
                itemView.findViewById<ProgressBar>(IdRes.progress_loading).run { visibility = View.GONE }
                itemView.findViewById<TextView>(IdRes.tv_describe).run { visibility = View.GONE }
            }
        }
    }
}
