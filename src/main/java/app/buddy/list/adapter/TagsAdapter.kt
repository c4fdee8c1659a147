/*
 * Binds a list of Tag objects into rows of user_item_tag_list, showing each tag's tagContent and
 * sending delete taps to the onDelete callback as adapter positions. The adapter itself never
 * changes the list. The owner of onDelete must remove the item and notify the adapter for the row
 * to disappear.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.obvenia.obvenia.R
import me.zennerel.user.userinfo.model.Tag

/**
 * The profile's "自我评价" tags on the add-tags screen, one row each with a delete button; a
 * delete tap hands the row's position to onDelete.
 */
class TagsAdapter(
    context: Context,
    private val tags: List<Tag>,
    private val onDelete: (position: Int) -> Unit
) : RecyclerView.Adapter<TagsAdapter.TagHolder>() {

    /**
     * Built once from the constructor's context and reused to inflate every row.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = tags.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder =
        TagHolder(inflater.inflate(R.layout.user_item_tag_list, parent, false))

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        holder.bind(tags[position])
    }

    inner class TagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(tag: Tag) {
            itemView.findViewById<TextView>(R.id.tv_tag_content).text = tag.tagContent
            itemView.findViewById<View>(R.id.iv_tag_delete).setOnClickListener {
                // Read at tap time rather than captured in bind, so after earlier rows are removed
                // the callback still gets the row's current index; NO_POSITION (row being removed
                // or not laid out) is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onDelete(position)
                }
            }
        }
    }
}
