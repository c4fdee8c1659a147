/*
 * Shows a list of icon URLs as a row of selectable views: icons feeds the rows,
 * selectedIconPosition decides which row view is marked selected, and a tap writes the tapped
 * position back into selectedIconPosition before calling onIconClick. Every change of selection
 * rebinds the whole list, so the frame moves from the old row to the new one.
 */
package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide

/**
 * The icons of one red envelope style in a row; one of them is selected (framed). A tap selects
 * the icon and reports its position to onIconClick.
 */
class RedEnvelopeIconAdapter(private val context: Context) :
        RecyclerView.Adapter<RedEnvelopeIconAdapter.IconHolder>(), ImageOptionsProvider {

    /** Setting a new icon list selects its first icon. */
    var icons: List<String>? = null
        set(value) {
            field = value
            // This assignment runs the selectedIconPosition setter, which refreshes the list, so
            // the new icons are drawn without a separate notify call.
            selectedIconPosition = 0
        }

    var selectedIconPosition: Int = 0
        set(value) {
            field = value
            // A full refresh is needed because the previously selected row must also be rebound to
            // lose its selected state.
            notifyDataSetChanged()
        }

    var onIconClick: ((position: Int) -> Unit)? = null

    override fun getItemCount(): Int = icons?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconHolder =
            IconHolder(LayoutInflater.from(context).inflate(R.layout.im_item_red_envelope_icon, parent, false))

    override fun onBindViewHolder(holder: IconHolder, position: Int) {
        // getOrNull keeps a position beyond the list, or a null list, from throwing; Glide is then
        // given null.
        Glide.with(context).load(icons?.getOrNull(position)).apply(createOptions(R.drawable.im_red_envelope_icon)).into(holder.iconView)
        holder.itemView.isSelected = position == selectedIconPosition
        holder.itemView.setOnClickListener {
            // Reads the holder's current position at tap time rather than the bound position;
            // NO_POSITION means the row is being removed, so the tap is ignored.
            val clicked = holder.adapterPosition
            if (clicked == RecyclerView.NO_POSITION) return@setOnClickListener
            selectedIconPosition = clicked
            onIconClick?.invoke(clicked)
        }
    }

    class IconHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_red_envelope_icon)
    }
}
