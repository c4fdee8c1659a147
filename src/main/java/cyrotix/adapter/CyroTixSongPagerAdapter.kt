/*
 * Supplies a two-page FragmentStatePagerAdapter for one user. When isQq is set, both pages are
 * SongListFragment instances for the same userId, the first with the MUSIC_163 source value and
 * the second with MUSIC_QQ. Otherwise page 0 is a HomepageFragment and page 1 a CdTabFragment.
 * getPageTitle uses the same isQq switch, so titles line up with pages, and any position other
 * than 0 counts as the second page.
 */
package cyrotix.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.music.cd.ui.CdTabFragment
import app.music.cd.ui.HomepageFragment
import app.music.cd.ui.SongListFragment
import me.zennerel.model.data.cyrotix.CyroTixSource

class CyroTixSongPagerAdapter(private val userId: Int, fragmentManager: FragmentManager
                               , private val isQq: Boolean = false) : FragmentStatePagerAdapter(fragmentManager) {
    override fun getPageTitle(position: Int): CharSequence? {
        return if (isQq) {
            when (position) {
                0 -> "网易云音乐"
                else -> "QQ音乐"
            }
        } else {
            when (position) {
                0 -> "个人主页"
                else -> "歌单"
            }
        }
    }

    override fun getItem(position: Int): Fragment {
        return if (isQq) {
            when (position) {
                0 -> SongListFragment.newInstance(userId, CyroTixSource.MUSIC_163.value)
                else -> SongListFragment.newInstance(userId, CyroTixSource.MUSIC_QQ.value)
            }
        } else {
            when (position) {
                0 -> HomepageFragment.newInstance(userId)
                else -> CdTabFragment.newInstance(userId)
            }
        }
    }

    override fun getCount() = 2
}
