/*
 * Scales the TextView children of a tab's view to 1.2 when the tab is selected and back to 1 when
 * it is unselected, through one listener added at construction.
 */
package me.zennerel.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.tabs.TabLayout

/**
 * A tab strip whose selected tab's title is drawn larger than the others (the relationship
 * tabs). setupWithViewPager comes from TabLayout; the scale follows every selection change.
 */
class SlidingScaleTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    private val selectedScale = 1.2f

    init {
        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) = scaleTab(tab, selectedScale)

            override fun onTabUnselected(tab: Tab) = scaleTab(tab, 1f)

            // Reselecting a tab keeps its current scale.
            override fun onTabReselected(tab: Tab) {}
        })
    }

    private fun scaleTab(tab: Tab, scale: Float) {
        val tabView = tab.view
        // Only TextView children are scaled, each about its own centre, so other children of the
        // tab view keep their size.
        for (i in 0 until tabView.childCount) {
            (tabView.getChildAt(i) as? TextView)?.let {
                it.scaleX = scale
                it.scaleY = scale
            }
        }
    }
}
