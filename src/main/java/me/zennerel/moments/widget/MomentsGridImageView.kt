/*
 * Shows a list of image URLs as a non-scrolling grid inside this frame. Each displayImages call
 * replaces any earlier children with a new RecyclerView and MomentsImageAdapter. The column count
 * and grid width are chosen from the number of images. Item clicks pass their position to the
 * single listener set through setOnItemClickListener.
 */
package me.zennerel.moments.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.ui.recording.SpacingItemDecoration
import app.main.moments.R
import app.moments.delivery.MomentsImageAdapter

class MomentsGridImageView : FrameLayout, ImageOptionsProvider {

    companion object {
        private const val SPAN_SIZE = 3
    }

    private var itemSize: Int = 0
    private var itemPadding: Int = 0
    private var gridWidth: Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        itemPadding = context.resources.getDimensionPixelSize(R.dimen.moments_detail_image_padding)
        // Grid width is the screen width minus the horizontal margin on both sides, and item size
        // leaves room for SPAN_SIZE + 1 paddings; a 1080px screen with 16px margins and 8px
        // padding gives gridWidth 1048 and itemSize (1048 - 32) / 3 = 338.
        gridWidth = (context.resources.displayMetrics.widthPixels -
            context.resources.getDimensionPixelSize(R.dimen.moments_detail_recycler_margin_horizontal) * 2)
        itemSize = (gridWidth - itemPadding * (SPAN_SIZE + 1)) / SPAN_SIZE
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    fun displayImages(images: List<String>?) {
        // A null list leaves the current children in place, while an empty list clears them and
        // falls through to the three-column branch.
        if (images == null) {
            return
        }
        removeAllViews()
        val plainLayout: GridLayoutManager
        val maxWidth: Int
        // One image gets one column a third of the grid wide, two or four images get two columns
        // two-thirds wide, and any other count gets three columns across the full width.
        when (images.size) {
            1 -> {
                maxWidth = gridWidth / SPAN_SIZE
                // Scrolling is disabled in both directions, so the grid never scrolls by itself.
                plainLayout = object: GridLayoutManager(context, 1) {
                    override fun canScrollVertically(): Boolean = false
                    override fun canScrollHorizontally(): Boolean = false
                }
            }
            2, 4 -> {
                maxWidth = gridWidth * 2 / SPAN_SIZE
                plainLayout = object: GridLayoutManager(context, 2) {
                    override fun canScrollVertically(): Boolean = false
                    override fun canScrollHorizontally(): Boolean = false
                }
            }
            else -> {
                maxWidth = gridWidth
                plainLayout = object: GridLayoutManager(context, SPAN_SIZE) {
                    override fun canScrollVertically(): Boolean = false
                    override fun canScrollHorizontally(): Boolean = false
                }
            }
        }
        RecyclerView(context).apply {
            val itemDecoration = SpacingItemDecoration()
            itemDecoration.setSpacing(
                itemPadding,
                itemPadding,
                itemPadding,
                itemPadding
            )
            itemDecoration.build()
            addItemDecoration(itemDecoration)
            layoutManager = plainLayout
            // The width comes from the chosen branch's maxWidth, and the height wraps the content.
            this@MomentsGridImageView.addView(this, ViewGroup.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
            val adapter = MomentsImageAdapter(
                context = context,
                itemHeight = itemSize,
                onItemClick = {
                    itemClickListener?.onItemClick(it)
                }
            )
            this.adapter = adapter
            adapter.addImages(images)
        }
    }

    private var itemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Never intercepts, so touches are left for the child RecyclerView and its items.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
