/*
 * Gives every RecyclerView item the same four pixel offsets, which can be changed after
 * construction. @JvmOverloads lets Java callers pass any leading subset of the offsets, with 0 for
 * the rest. The typealiases let other screens use the class under other names.
 */
package app.ui.recording

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space around every item of a RecyclerView: left, top, right and bottom offsets in pixels, given
 * to the constructor or set later with [setOffsets] / [setSpacing].
 */
open class SpacingItemDecoration @JvmOverloads constructor(
        private var left: Int = 0,
        private var top: Int = 0,
        private var right: Int = 0,
        private var bottom: Int = 0
) : RecyclerView.ItemDecoration() {

    /**
     * RecyclerView reads offsets during layout, so new values on an attached decoration take
     * effect at the next layout pass.
     */
    fun setOffsets(left: Int, top: Int, right: Int, bottom: Int) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    /**
     * Same as setOffsets under a second name.
     */
    fun setSpacing(left: Int, top: Int, right: Int, bottom: Int) = setOffsets(left, top, right, bottom)

    /** Ends a chain of settings; the decoration itself. */
    fun build(): SpacingItemDecoration = this

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position is ignored, so two neighbours in a vertical list are bottom + top apart. For
        // example, 8 and 8 give 16 px between items, with 8 px at the list's ends.
        outRect.set(left, top, right, bottom)
    }
}

// Names other screens use for the same decoration.
typealias SpacingItemDecoration2 = SpacingItemDecoration
/**
 * Only aliases: code using any of these names gets this one class.
 */
typealias SpaceItemDecoration = SpacingItemDecoration
