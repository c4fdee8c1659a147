/*
 * Backs a photo-editing grid padded to six slots. Stored images show as rounded photos with upload
 * progress, and the remaining slots are add-photo placeholders. setList pads and loads the list,
 * removeImage and addImages change it, and getImageNames and getNamedImages read back the slots
 * that carry a name. Taps go to the presenter: a placeholder asks it to prepare adding a photo,
 * and a photo passes its index through setPhotoIndex.
 */
package app.buddy.list.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.dip
import app.util.orDefault
import app.util.setClickInterval
import app.call.common.AppConfig
import app.modules.user.R
import app.friend.list.ProfileEditPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.media.Image
import me.zennerel.model.data.media.ImageStyle
import me.zennerel.model.data.media.ImageUploadState

class PhotoUpdateAdapter(
    private val context: Context,
    private val presenter: ProfileEditPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val imageList = arrayListOf<Image>()
    /**
     * Reused buffer returned by getImageNames. Each call clears and refills it, so a result a
     * caller got earlier changes too.
     */
    private val imageNames = arrayListOf<String>()

    /**
     * Pads the caller's list in place, since fill is the same object, adding ADD_HOLDER images
     * until it holds six, then copies it in. Example: 4 images gain 2 placeholders; 7 images gain
     * none.
     */
    fun setList(list: ArrayList<Image>) {
        var fill = list
        while (fill.size < 6) {
            val image = Image()
            image.style = ImageStyle.ADD_HOLDER
            fill.add(image)
        }
        imageList.clear()
        imageList.addAll(fill)
        notifyDataSetChanged()
    }

    fun getImage(index: Int): Image? {
        // Only indices past the end return null; a negative index still throws.
        return if (index >= imageList.size) null
        else imageList[index]
    }

    /**
     * Keeps only images whose name is neither null nor empty, in slot order.
     */
    fun getImageNames() :ArrayList<String>{
        imageNames.clear()
        imageList.forEach {
            if (!it.name.isNullOrEmpty()){
                imageNames.add(it.name.orDefault())
            }
        }
        return imageNames
    }

    /**
     * Uses the same filter as getImageNames but returns the Image objects, in a new list on each
     * call.
     */
    fun getNamedImages(): ArrayList<Image> {
        val namedImages = arrayListOf<Image>()
        imageList.forEach {
            if (!TextUtils.isEmpty(it.name)) {
                namedImages.add(it)
            }
        }
        return namedImages
    }

    /**
     * Removes the placeholders too, so the count stays at zero until setList runs again.
     */
    fun clearImages() {
        this.imageList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = imageList.size

    // View type 1 is the "add photo" placeholder, 0 a photo
    override fun getItemViewType(position: Int): Int {
        val image = imageList[position]
        return if (image.style == ImageStyle.ADD_HOLDER) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val image = imageList[i]
        if (holder is PhotoViewHolder) {
            Glide.with(context).load(image.imageUrl)
                .transform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCornersTransformation(context.dip(AppConfig.cornerRadius()), 0)
                    )
                )
                .into(holder.ivPhoto)

            // The current-avatar tag appears only on slot 0, and only when that slot has a URL.
            if (!image.imageUrl.isNullOrEmpty() && i == 0) {
                holder.tvCurrentAvatar.visibility = View.VISIBLE
            } else {
                holder.tvCurrentAvatar.visibility = View.GONE
            }

            // Captures the position at bind time; the presenter receives that index through
            // setPhotoIndex.
            holder.itemView.setClickInterval {
                onDeleteImage(i)
            }

            // DEFAULT only hides the progress bar and leaves the photo's alpha unchanged. FAILED
            // is handled like COMPLETE and restores full opacity.
            when (image.uploadState) {
                ImageUploadState.DEFAULT -> {
                    holder.progressBar.visibility = View.GONE
                }
                ImageUploadState.UPLOADING -> {
                    holder.ivPhoto.animate().alpha(0.5f).start()
                    holder.progressBar.visibility = View.VISIBLE
                }
                ImageUploadState.COMPLETE,
                ImageUploadState.FAILED -> {
                    holder.ivPhoto.animate().alpha(1f).start()
                    holder.progressBar.visibility = View.GONE
                }
            }

        } else {
            holder.itemView.setOnClickListener {
                onAddClick()
            }
        }
    }

    private fun onAddClick() {
        presenter.prepareAddPhoto()
    }

    private fun onDeleteImage(index: Int) {
        presenter.setPhotoIndex(index)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // Type 1 gets the add layout and an AddHolder; any other type gets the photo layout and a
        // PhotoViewHolder.
        val view = if (i == 1)
            inflater.inflate(R.layout.user_item_photo_update_list_add, viewGroup, false)
        else inflater.inflate(R.layout.user_item_photo_update_list, viewGroup, false)

        return if (i == 1) AddHolder(view) else PhotoViewHolder(view)
    }

    /**
     * A placeholder is appended for every removal, keeping the count constant. Example: with six
     * slots, removing index 2 shifts the later slots down and puts a placeholder at index 5. An
     * index outside the list throws.
     */
    fun removeImage(position: Int) {
        this.imageList.removeAt(position)
        val image = Image()
        image.style = ImageStyle.ADD_HOLDER
        imageList.add(image)
        notifyDataSetChanged()
    }

    /**
     * New images go after whatever is already in the list, placeholders included. Example: six
     * slots plus two images notify an insertion at positions 6 and 7.
     */
    fun addImages(models: List<Image>) {
        val originalSize = imageList.size
        imageList.addAll(models)
        notifyItemRangeInserted(originalSize, models.size)
    }

    class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivPhoto: ImageView = itemView.findViewById(R.id.iv_photo_item)
        var progressBar: ProgressBar = itemView.findViewById(R.id.bar_upload_avatar)
        var tvCurrentAvatar: TextView = itemView.findViewById(R.id.tv_current_avatar)
    }

}
