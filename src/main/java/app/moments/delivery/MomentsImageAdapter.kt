/*
 * Shows moment image URLs in a RecyclerView, loading each with Glide, center-cropped with rounded
 * corners, in a cell whose height the caller fixes. Images are only ever appended through
 * addImages, which refreshes the whole list. A tap reports the item's position to onItemClick.
 */
package app.moments.delivery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import app.imageurl.ImageOptionsProvider
import app.util.ContextExtensions
import app.call.common.ChannelUtil.AppConfig
import app.moments.R

/**
 * 动态图片列表
 */
class MomentsImageAdapter(private val context: Context, private val itemHeight: Int, private val onItemClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * The backing list only grows; nothing here removes or replaces entries.
     */
    private val images = ArrayList<String>()

    /**
     * The radius is read from app config once, when the adapter is built, so later config changes
     * do not affect it.
     */
    private val cornerRadius = ContextExtensions.dip(context, AppConfig.imageCornerRadius())

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageViewHolder) {
            holder.bind(context, images[position], position, onItemClick)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.moments_item_image, parent, false)
        val layoutParams = view.layoutParams
        // Forces every cell to itemHeight; the width stays as the layout declares it.
        layoutParams.height = itemHeight
        view.layoutParams = layoutParams
        return ImageViewHolder(view)
    }

    fun addImages(newImages: List<String>) {
        images.addAll(newImages)
        // notifyDataSetChanged rebinds every row, including rows already shown.
        notifyDataSetChanged()
    }

    inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(context: Context, image: String, position: Int, onItemClick: ((position: Int) -> Unit)) {
            // CenterCrop runs before rounding, so the corners are cut from the cropped image; the
            // 0 is the rounding margin.
            val url = momentUrl(image, context)
            Glide.with(context)
                    .load(url)
                    .transform(CenterCrop(), RoundedCornersTransformation(cornerRadius, 0))
                    .apply(createOptions())
                    .into(itemView.findViewById<ImageView>(R.id.iv_image))
            // A fresh listener is set on each bind and captures the position at bind time.
            itemView.setOnClickListener(ImageItemClickListener(onItemClick, position))
        }
    }

    class ImageItemClickListener(private val block: (position: Int) -> Unit, private val position: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            block(position)
        }

    }
}
