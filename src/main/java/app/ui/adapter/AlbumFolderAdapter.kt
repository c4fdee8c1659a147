/*
 * Shows one row per album folder in a RecyclerView. Each row loads the folder's top image with
 * Glide from a file URI, then shows the folder name and the count of child images. A tap on a row
 * hands that folder back to the owning activity's onFolderSelected.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.call.common.R
import app.download.StorageUtils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.common_item_album_folder.view.*
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.model.data.media.AlbumImage

class AlbumFolderAdapter(private val activity: AlbumCompatActivity, mList: List<AlbumImage>)
    : RecyclerView.Adapter<AlbumFolderAdapter.FolderViewHolder>(), ImageOptionsProvider {

    /**
     * Keeps the caller's list as given; the adapter never changes it, so the caller must notify
     * after changing it.
     */
    private val images = mList
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {

        val image = images[position]
        val uri: String = StorageUtils.toFileUri(image.topImagePath)

        Glide.with(activity)
            .load(uri)
            .apply(createOptions())
            .into(holder.itemView.iv_top_image)

        holder.itemView.tv_album_name.text = image.folderName
        // If childs is null, the safe call yields null and Kotlin's nullable toString makes the
        // count read "null".
        holder.itemView.tv_images_count.text = image.childs?.size.toString()
        // The listener captures this position's image, so a recycled holder is re-pointed at its
        // new folder on every bind.
        holder.itemView.setOnClickListener {
            activity.onFolderSelected(image)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val inflate = inflater.inflate(R.layout.common_item_album_folder, parent, false)
        return FolderViewHolder(inflate)
    }

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
