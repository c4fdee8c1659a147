package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment

import e.n.a.h_2
import e.n.a.k_2

import app.imageurl.BaseActivity
import app.call.common.IdRes
import app.call.common.LayoutRes
import app.core.common.MenuRes
import app.call.common.StringResources
import app.rx.RxBus
import app.net.api.WebUrlConfig
import app.wallet.web.WalletWebFragment

import kotlinx.android.synthetic.main.common_activity_wallet.*

import me.zennerel.common.fragment.WalletNativeFragment
import me.zennerel.model.event.VersionEvent

open class WalletActivity : BaseActivity() {

    var pagerAdapter: WalletPagerAdapter? = null

    fun updateNativeFragment(balance: Int) {
        (pagerAdapter?.d(0) as? WalletNativeFragment)?.updateBalance(balance)
    }

    override fun onBackPressed() {
        navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_wallet)
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.finance_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.menu_finance_detail) {
            openFinanceDetail()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun navigateUp() {
        finish()
    }

    fun setupViews() {
        setTitle(StringResources.title_recharge)
        pagerAdapter = WalletPagerAdapter(supportFragmentManager)
        vp_charge.offscreenPageLimit = 2
        vp_charge.adapter = pagerAdapter
        vp_charge.currentItem = 0
        tabs_charge.setupWithViewPager(vp_charge)
        RxBus.getDefault().post(VersionEvent())
    }

    fun openFinanceDetail() {
        startActivity(Intent(this, WebViewActivity::class.java).putExtra("url", WebUrlConfig.financeDetailUrl))
    }

    class WalletPagerAdapter(fm: h_2) : k_2(fm) {

        override fun d(position: Int): Fragment {
            return when (position) {
                0 -> WalletWebFragment.newInstance(WebUrlConfig.rationUrl)
                1 -> WalletWebFragment.newInstance(WebUrlConfig.rationTicketUrl)
                else -> WalletNativeFragment()
            }
        }

        override fun a(): Int {
            return 2
        }

        override fun b(position: Int): CharSequence {
            return when (position) {
                0 -> "我的口粮"
                1 -> "我的粮票"
                else -> ""
            }
        }
    }
}
