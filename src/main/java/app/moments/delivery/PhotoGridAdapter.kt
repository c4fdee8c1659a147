/*
 * Keeps a grid of up to nine photo URLs with a trailing "add" tile while there is room. It works
 * directly on the caller's ArrayList, so that list also gets the tile and every edit. setPhotos,
 * addPhotos and the delete button change the list and send matching RecyclerView notifications,
 * while photoCount and photos report the list without the tile. Taps go out through the three
 * callbacks, and on delete the adapter removes the photo before onRemovePhoto runs.
 */
package app.moments.delivery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.ContextExtensions.dip
import app.moments.LayoutRes
import app.moments.ViewId
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class PhotoGridAdapter(
  val context: Context,
  val photoUrlSet: ArrayList<String>,
  private val onPhotoClicked: (position: Int) -> Unit,
  private val onAddPhotoClick: () -> Unit,
  private val onRemovePhoto: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    ImageOptionsProvider {

  // Trailing placeholder entry shown as the "add photo" tile; at most 9 entries are kept
  private val addTag = "Add"
  /**
   * Used as the corner radius of each thumbnail in bindPhoto, not as item spacing.
   */
  var spacing = dip(context, 4f)

  init {
    photoUrlSet.add(addTag)
  }

  override fun getItemViewType(position: Int): Int {
      return if (addTag == photoUrlSet[position]) 1 else 0
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    when (holder) {
      is PhotoViewHolder -> holder.bindPhoto(context, photoUrlSet[position], position)
      is AddPhotoViewHolder -> holder.bindAddClick()
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      0 -> PhotoViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_post_photo, parent, false))
      else -> AddPhotoViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_post_add_photo, parent, false))
    }
  }

  override fun getItemCount(): Int {
      return photoUrlSet.size
  }

  fun photoCount() = when {
      photoUrlSet.isEmpty() -> 0
      addTag == photoUrlSet.last() -> photoUrlSet.size - 1
      else -> photoUrlSet.size
  }

  fun photos(): ArrayList<String> {
      return arrayListOf<String>().apply {
          addAll(photoUrlSet)
          if (addTag == get(size - 1)) {
              removeAt(size - 1)
          }
      }
  }

  fun addPhotos(photos: ArrayList<String>) {
      if (photos.isEmpty()) return
      val position = photoUrlSet.size - 1
      when {
          // The photo count after adding is size - 1 + photos.size. For example, three photos plus
          // the tile (size 4) and two new photos give 5, so they are inserted at index 3 and the
          // tile stays last.
          photoUrlSet.size + photos.size - 1 < 9 -> {
              photoUrlSet.addAll(position, photos)
              notifyItemRangeInserted(position, photos.size)
          }
          // With exactly nine photos, the tile is removed and the new ones are appended; size 7
          // plus three gives nine photos and no tile. Larger batches match neither branch and
          // leave the list unchanged.
          photoUrlSet.size + photos.size - 1 == 9 -> {
              photoUrlSet.removeAt(position)
              photoUrlSet.addAll(photos)
              notifyItemRemoved(position)
              notifyItemRangeInserted(position, photos.size)
          }
      }
  }

  private fun removePhoto(position: Int) {
      photoUrlSet.removeAt(position)
      notifyItemRemoved(position)
      // Rebinds every later item so that their click listeners, which capture position at bind
      // time, pick up the shifted index.
      notifyItemRangeChanged(position, photoUrlSet.size - position)
      val maxSize = photoUrlSet.size - 1
      if (maxSize < 0) return
      // The tile is missing only when the grid was full, and after one removal eight photos
      // remain, so the tile goes back at index 8.
      if (photoUrlSet.last() == addTag) return
      if (photoUrlSet.size < 9) {
          photoUrlSet.add(addTag)
          notifyItemInserted(8)
      }
  }

  inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bindPhoto(context: Context, photoUrl: String, position: Int) {
      Glide.with(context)
          .load(photoUrl)
          .transform(CenterCrop(), RoundedCornersTransformation(spacing, 0))
          .apply(createOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
          .into(itemView.findViewById<ImageView>(ViewId.iv_photo))
      itemView.findViewById<ImageView>(ViewId.iv_delete).setOnClickListener {
        removePhoto(position)
        onRemovePhoto()
      }
      itemView.setOnClickListener { onPhotoClicked(position) }
    }
  }

  inner class AddPhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bindAddClick() {
      itemView.setOnClickListener { onAddPhotoClick() }
    }
  }

  fun setPhotos(photos: ArrayList<String>) {
    // Trims the caller's list in place by removing index 8 repeatedly, so the first eight URLs and
    // the last one survive. For example, eleven inputs keep indexes 0 to 7 and 10.
    while (photos.size > 9) {
      photos.removeAt(8)
    }
    photoUrlSet.clear()
    photoUrlSet.addAll(photos)
    if (photoUrlSet.size < 9) {
        photoUrlSet.add(addTag)
    }
    notifyDataSetChanged()
  }

}
