/*
 * Hosts the wallet screen, a ViewPager with three tabs: two web pages built by WalletWebFragment
 * and one WalletNativeFragment. setupViews wires the adapter and tabs once in onCreate and posts a
 * VersionEvent. When a page calls syncWallet, the result of PaymentHelper's wallet sync is pushed
 * into the native page through updateNativeFragment. That subscription lives in disposables, which
 * onDestroy clears so late results do not reach a destroyed activity. The menu item opens the
 * finance details URL in WebViewActivity.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.disposables.CompositeDisposable

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import app.imageurl.BaseActivity
import app.resources.IdRes
import app.call.common.LayoutRes
import app.resources.LayoutResources as MenuRes
import app.call.common.StringResources
import app.rx.RxBus
import app.net.api.WebUrlConfig
import app.wallet.web.PaymentHelper
import app.wallet.web.WalletWebFragment

import kotlinx.android.synthetic.main.common_activity_wallet.*

import me.zennerel.common.fragment.WalletNativeFragment
import me.zennerel.model.event.VersionEvent

open class WalletActivity : BaseActivity() {

    /**
     * Set in setupViews and null before onCreate.
     */
    var pagerAdapter: WalletPagerAdapter? = null
    private val disposables = CompositeDisposable()

    fun updateNativeFragment(balance: Int) {
        // The shown page, which the pager added (getItem builds a new one).
        supportFragmentManager.fragments.filterIsInstance<WalletNativeFragment>().firstOrNull()?.updateBalance(balance)
    }

    /**
     * Back and up both go through navigateUp, which just finishes, so a subclass can change both
     * by overriding navigateUp.
     */
    override fun onBackPressed() {
        navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_wallet)
        setupViews()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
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
        // A limit of 2 around page 0 keeps all three pages created, so the native page already
        // exists when updateNativeFragment runs and the web pages are not rebuilt when switching
        // tabs.
        vp_charge.offscreenPageLimit = 2
        vp_charge.adapter = pagerAdapter
        vp_charge.currentItem = 0
        tabs_charge.setupWithViewPager(vp_charge)
        RxBus.getDefault().post(VersionEvent())
    }

    /**
     * A wallet page changed the wallet (type says which): the wallet is read again, kept with the
     * user and posted as ChargeEvent, and the native page shows the new balance.
     */
    fun syncWallet(type: Int) {
        // Errors are swallowed, so the balance shown stays unchanged when the sync fails.
        disposables.add(PaymentHelper.syncAndStoreWallet().subscribe({ updateNativeFragment(it) }, {}))
    }

    fun openFinanceDetail() {
        startActivity(Intent(this, WebViewActivity::class.java).putExtra("url", WebUrlConfig.walletDetailsUrl))
    }

    class WalletPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Builds a new fragment on each call; FragmentPagerAdapter calls this only when no
         * fragment is already attached for the position.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> WalletWebFragment.newInstance(WebUrlConfig.rechargeUrl)
                1 -> WalletWebFragment.newInstance(WebUrlConfig.grainUrl)
                else -> WalletNativeFragment()
            }
        }

        override fun getCount(): Int {
            // Must match getItem and getPageTitle, which send every position from 2 upward to the
            // native page.
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "我的口粮"
                1 -> "我的粮票"
                else -> "充值"
            }
        }
    }
}
