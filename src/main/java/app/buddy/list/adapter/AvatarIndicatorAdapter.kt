/*
 * Feeds a list of images into rows built from the avatar indicator layout, and hands each
 * ImageHolder its image, its position and the position callback given to the constructor.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.resources.LayoutIds
import app.user.media.view.ImageHolder
import me.zennerel.model.data.media.Image

class AvatarIndicatorAdapter(private val context: Context, val block: (position: Int) -> Unit) : RecyclerView.Adapter<ImageHolder>(), ImageOptionsProvider {
    private val images = ArrayList<Image>()

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * A null list leaves the current images untouched. Any other list clears them and refills only
     * when it holds two or more, so a single image yields zero rows.
     */
    fun setData(list: List<Image>?) {
        list?.let {
            images.clear()
            if (!list.isNullOrEmpty() && list.size > 1) images.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val view = LayoutInflater.from(context).inflate(LayoutIds.user_item_avatar_indicator, parent, false)
        return ImageHolder(view, block)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        holder.bind(images[position], position)
    }
}
