/*
 * Builds a fixed three-page gift pager whose fragments for the normal, effect and award tabs are
 * created once, at construction, from the same giftParams. getItem hands back these same
 * instances, and updateTabs, pauseTabs and resumeTabs reach them directly rather than through the
 * FragmentManager.
 */
package app.live.index

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import live.dialog.GiftListFragment
import me.zennerel.live.model.GiftParams
import me.zennerel.model.data.gift.GiftList
import me.zennerel.model.data.gift.GiftTabType

class GiftPagerAdapter constructor(behavior: Int, supportFragmentManager: FragmentManager, val giftParams: GiftParams) : androidx.fragment.app.FragmentPagerAdapter(supportFragmentManager) {

    private val tabs = ArrayList<GiftTab>()
    /**
     * Each GiftListFragment is given its tab type here; the order of adding in init fixes page
     * order and titles.
     */
    private val normalTab = GiftTab("普通", GiftListFragment.newInstance(GiftTabType.NORMAL.value, giftParams))
    private val effectTab = GiftTab("特效", GiftListFragment.newInstance(GiftTabType.EFFECT.value, giftParams))
    private val awardTab = GiftTab("道具", GiftListFragment.newInstance(GiftTabType.AWARD.value, giftParams))

    init {
        tabs.let {
            it.add(normalTab)
            it.add(effectTab)
            it.add(awardTab)
        }
    }

    /**
     * Always three, as tabs is filled only in init.
     */
    override fun getCount(): Int = tabs.size

    override fun getItem(position: Int): Fragment = tabs[position].fragment

    override fun getPageTitle(position: Int): CharSequence? = tabs[position].title

    /**
     * Each list from giftList goes to its own tab's fragment; all three are updated on every call.
     */
    fun updateTabs(giftList: GiftList, source: String) {
        normalTab.fragment.showGifts(giftList.normal)
        effectTab.fragment.showGifts(giftList.effect)
        awardTab.fragment.showGifts(giftList.award)
    }

    fun onShown() {
    }

    fun onHidden() {
    }

    fun pauseTabs() {
        normalTab.fragment.hideProgress()
        effectTab.fragment.hideProgress()
        awardTab.fragment.hideProgress()
    }

    fun resumeTabs() {
        normalTab.fragment.showProgress()
        effectTab.fragment.showProgress()
        awardTab.fragment.showProgress()
    }


    private inner class GiftTab(val title: String, val fragment: GiftListFragment)

}
