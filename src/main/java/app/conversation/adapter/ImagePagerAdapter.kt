/*
 * Pages through four guide images, each shown in a FrameLayout that holds one center-cropped
 * ImageView. instantiateItem builds a page once per position and keeps it in layoutCache.
 * destroyItem only detaches the page from the container, so a later instantiateItem for that
 * position reuses the same view until clearCache empties the cache.
 */
package app.conversation.adapter

import android.content.Context
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import me.obvenia.obvenia.R

class ImagePagerAdapter(private val context: Context) : PagerAdapter() {

    private val imageResIds = intArrayOf(R.drawable.guide_group_live, R.drawable.guide_conversation,
        R.drawable.guide_publish_moment, R.drawable.guide_personal)

    internal var layoutCache: SparseArray<FrameLayout> = SparseArray<FrameLayout>()

    override fun getCount(): Int = imageResIds.size

    fun clearCache() {
        layoutCache.clear()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // An empty cache is replaced and treated as a miss, so the first page requested always
        // builds a new layout.
        val layouts = if (layoutCache.size() > 0) {
            layoutCache.get(position)
        } else {
            layoutCache = SparseArray()
            null
        }
        val frameLayout: FrameLayout?
        if (null == layouts) {
            frameLayout = FrameLayout(context)
            // -1 is MATCH_PARENT, so the page and its image fill the pager.
            frameLayout.layoutParams = ViewGroup.LayoutParams(-1, -1)

            val ivSplash = ImageView(context)
            val params = FrameLayout.LayoutParams(-1, -1)
            params.gravity = Gravity.CENTER_HORIZONTAL
            ivSplash.scaleType = ImageView.ScaleType.CENTER_CROP
            ivSplash.layoutParams = params

            frameLayout.addView(ivSplash)
            layoutCache.put(position, frameLayout)

        } else {
            frameLayout = layoutCache.get(position)
        }

        val child = frameLayout?.getChildAt(0)
        if (child is ImageView) {
            // The background is set on every call, for cached and new layouts alike, from the id
            // at the same position.
            child.setBackgroundResource(imageResIds[position])
        }

        container.addView(frameLayout)
        return frameLayout!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val frameLayout = if (layoutCache.size() > 0) layoutCache.get(position) else null
        if (frameLayout != null) {
            container.removeView(frameLayout)
        }

    }

    /**
     * The identity check works because instantiateItem returns the view itself as the page key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

}
