/*
 * Holds the item list of a RecyclerView adapter and answers count and position lookups from it;
 * subclasses supply the view holders and binding.
 */
package app.imageurl

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView

/**
 * A plain list adapter over the list it is given (no load-more footer, unlike
 * [BaseRecyclerAdapter]). The list object is kept, not copied, so a subclass that refills it
 * from another list must not be handed the same object.
 */
abstract class BaseRecyclerAdapter2<T, VH : RecyclerView.ViewHolder>(
    data: List<T>,
    context: Context?
) : RecyclerView.Adapter<VH>() {

    /**
     * requireNotNull throws IllegalArgumentException at construction when context is null.
     */
    val context: Context = requireNotNull(context)

    val inflater: LayoutInflater = LayoutInflater.from(this.context)

    /**
     * For example, listOf(a) is copied into a new ArrayList, while an ArrayList argument is shared
     * with the caller.
     */
    val data: MutableList<T> = if (data is MutableList<T>) data else ArrayList(data)

    val items: MutableList<T>
        get() = data

    fun getItem(position: Int): T = data[position]

    override fun getItemCount(): Int = data.size
}
