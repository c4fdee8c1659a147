/*
 * Wraps one header row view and sets its title from a string resource id.
 */
package app.search.friend.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R

class SearchHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val headerView = view

    /**
     * title is a string resource id, passed to TextView.setText(int).
     */
    fun setHeaderTitle(title: Int) {
        headerView.findViewById<TextView>(R.id.tv_search_header).setText(title)
    }
}
