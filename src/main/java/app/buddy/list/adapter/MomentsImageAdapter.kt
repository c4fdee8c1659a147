/*
 * Shows a growing list of image URLs as cells of one fixed height, loading each through Glide and
 * reporting taps by position. addImages appends and refreshes. onCreateViewHolder forces the cell
 * height, and bindImage loads the image and wires the click.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.dip
import app.call.common.AppConfig
import app.modules.user.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class MomentsImageAdapter(
    private val context: Context, private val imageHeight: Int,
    private val clickHandler: (position: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ImageOptionsProvider {
    /**
     * Only grows: addImages appends, and nothing in this adapter removes entries.
     */
    private val images = ArrayList<String>()
    /**
     * Computed once from the app configuration and reused for every cell.
     */
    private val cornerRadius = context.dip(AppConfig.cornerRadius())

    override fun getItemCount() = images.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is ImageViewHolder) {
            holder.bindImage(context, images[i], i, clickHandler)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.user_moments_item_image, viewGroup,
            false
        )
        // The height is overridden after inflation, so every cell uses imageHeight whatever the
        // layout declares.
        val lp = itemView.layoutParams
        lp.height = imageHeight
        itemView.layoutParams = lp

        return ImageViewHolder(itemView)
    }

    fun addImages(images: List<String>) {
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindImage(context: Context, url: String?, index: Int, clickHandler: (Int) -> Unit) {
            // CenterCrop runs before the rounded corners, so the corners are cut from the cropped
            // image. The URL passes through momentUrl, and the request options come from
            // createOptions.
            Glide.with(context).load(momentUrl(url, context))
                .transform(CenterCrop(), RoundedCornersTransformation(cornerRadius, 0))
                .apply(createOptions())
                .into(itemView.findViewById<ImageView>(R.id.iv_image))

            // The listener is replaced on each bind, so a recycled view reports the index it was
            // last bound to.
            itemView.setOnClickListener {
                clickHandler(index)
            }
        }
    }
}
