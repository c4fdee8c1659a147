/*
 * Supplies four pages, each a new BillboardFragment with no arguments and titled hour, day, week
 * or month. What each page shows depends on the URL LiveBillboardPresenter later loads into it.
 */
package app.live.presenter

import androidx.fragment.app.Fragment

import live.dialog.BillboardFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class RankPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return BillboardFragment.newInstance()
    }

    override fun getCount(): Int {
        return 4
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "时"
            1 -> "日"
            2 -> "周"
            3 -> "月"
            else -> ""
        }
    }
}
