/*
 * Shows a tabbed pager for the remote id passed in the launching intent. onCreate sets the layout,
 * then the title, then builds a CyroTixSongPagerAdapter over the support fragment manager. It then
 * binds the tab layout to that same pager, so the tabs follow its pages.
 */
package me.zennerel.cyrotix.activity

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.imageurl.BaseActivity
import cyrotix.adapter.CyroTixSongPagerAdapter
import app.core.res.R
import com.google.android.material.tabs.TabLayout

class CyroTixActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music_see_activity_index)
        applyTitle()
        setupPager()
    }

    private fun applyTitle() {
        setTitle(R.string.title_music_see)
    }

    private fun setupPager() {
        val remoteId = intent.getIntExtra("remoteId", 0)
        // A missing extra reads as 0, so the screen closes before any adapter is built.
        if (remoteId == 0) {
            finish()
            return
        }
        val viewPager = findViewById<ViewPager>(R.id.vp_music_see_homepage)
        viewPager.adapter = CyroTixSongPagerAdapter(remoteId, supportFragmentManager)

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.vp_music_see_homepage))
    }
}
