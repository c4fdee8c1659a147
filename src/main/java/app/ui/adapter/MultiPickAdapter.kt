/*
 * Shows a grid of image files for multi-selection and keeps the chosen paths in selectedPaths.
 * That list is seeded from the constructor and can be swapped through replaceSelectedPaths.
 * Tapping a row's mark toggles its path, refuses additions beyond maxCount with a toast, then
 * redraws that row and reports the new count. Tapping the image asks for a preview at that
 * position. Both events reach only a listener registered through setonImageSelectedListener;
 * without one, taps still change the selection silently.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.ui.recording.ToastUtils
import app.call.common.R
import app.download.StorageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.android.synthetic.main.common_item_album_image_multi_pick.view.*

class MultiPickAdapter(private val context: Context,
                       private val fileList: ArrayList<String>,
                       mSelectedPaths: List<String>?,
                       private val maxCount: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    // Public and mutable: callers read the current selection here, and replaceSelectedPaths
    // returns this same instance.
    val selectedPaths: ArrayList<String> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // A null or empty initial selection leaves the list empty.
        if (mSelectedPaths != null && mSelectedPaths.isNotEmpty()) {
            selectedPaths.addAll(mSelectedPaths)
        }
    }

    private var listener: OnImageSelectedListener? = null

    // Clears and refills in place, so anyone holding selectedPaths sees the new contents. It does
    // not notify, so visible rows keep their old marks until they are rebound.
    fun replaceSelectedPaths(addedPhotos: ArrayList<String>): ArrayList<String> {
        selectedPaths.clear()
        selectedPaths.addAll(addedPhotos)
        return selectedPaths
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val path = fileList[position]
            holder.itemView.iv_selected.visibility = View.VISIBLE
            val uri = StorageUtils.toFileUri(path)

            Glide.with(context).load(uri)
                .apply(createOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.itemView.iv_multi_image)

            // Membership is plain string equality on the path, so the same file reached through a
            // different path string counts as unselected.
            if (selectedPaths.contains(path)) {
                holder.itemView.iv_selected.setImageResource(R.drawable.item_selected)
            } else {
                holder.itemView.iv_selected.setImageResource(R.drawable.item_default)
            }

            holder.itemView.iv_selected.setOnClickListener {
                val selectedCount = selectedPaths.size
                if (!selectedPaths.contains(path)){
                    // With maxCount 9 and nine paths already chosen, a tenth tap shows the toast
                    // and returns before any redraw or listener call; removing a path is never
                    // blocked.
                    if (selectedCount >= maxCount) {
                        ToastUtils.toast.show(context, String.format("最多选择%s张照片", maxCount), 0)
                        return@setOnClickListener
                    }else{
                        selectedPaths.add(path)
                    }
                }else if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path)
                }
                // Redraws only this row so its mark flips, using the position captured when the
                // row was bound.
                notifyItemChanged(position)
                listener?.onSelectionChanged(selectedPaths.size)
            }

            holder.itemView.iv_multi_image.setOnClickListener {
                // Passes the bound position, an index into fileList, not into selectedPaths.
                listener?.onPreviewRequested(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = inflater.inflate(R.layout.common_item_album_image_multi_pick, parent, false)
        return ItemViewHolder(root)
    }

    interface OnImageSelectedListener {
        fun onSelectionChanged(count: Int)
        fun onPreviewRequested(index: Int)
    }

    fun setonImageSelectedListener(onImageSelectedListener: OnImageSelectedListener) {
        listener = onImageSelectedListener
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
