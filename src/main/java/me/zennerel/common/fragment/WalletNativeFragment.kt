/*
 * Shows the user's wallet balance and product list and starts payments, handing the work to a
 * WalletNativePresenter built with this fragment, which calls back into the public methods here.
 * The presenter follows the fragment's lifecycle: it starts once the activity is created, saves
 * and restores its state with the fragment's bundle, and is destroyed with the view. Balance
 * setters reach the UI through the optional view, so calls made while no view exists change
 * nothing on screen.
 */
package me.zennerel.common.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cache.user.UserDao
import app.resources.IdRes
import app.call.common.LayoutRes
import app.call.common.StringResources
import app.rx.RxBus
import app.config.presenter.WalletNativePresenter
import app.imageurl.BaseFragment
import app.net.api.WebUrlConfig
import app.ui.adapter.ProductAdapter
import app.wallet.web.PayTypeFragment
import androidx.recyclerview.widget.DividerItemDecoration
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.data.recharge.PayType
import me.zennerel.model.event.ChargeEvent

class WalletNativeFragment : BaseFragment() {

    /**
     * Created with the fragment itself, so it exists before any view; the view-dependent calls it
     * makes must wait until start() has run.
     */
    private val presenter = WalletNativePresenter(this)

    fun setBalance(balance: String) {
        view?.findViewById<TextView>(IdRes.tv_balance)?.text = balance
    }

    /**
     * An empty or null product id shows a toast and returns; a payType that matches neither the
     * Alipay nor the WeChat value is silently ignored.
     */
    fun startPayment(productId: String?, payType: Int) {
        if (productId.isNullOrEmpty()) {
            showToast(StringResources.toast_charge_empty_productId)
            return
        }
        if (payType == PayType.ALIPAY.value) {
            presenter.payWithAlipay(productId!!)
        } else if(payType == PayType.WECHAT.value) {
            presenter.payWithWechat(productId!!)
        }
    }

    /**
     * The child fragment is added without a container view under the tag "payType", so it lives in
     * this fragment's child manager.
     */
    fun openPayTypeFragment(productId: String) {
        val f = PayTypeFragment.newInstance(productId)
        val ft = childFragmentManager.beginTransaction()
        ft.add(f, "payType")
        ft.commit()
    }

    /**
     * Unlike setBalance, this also broadcasts a ChargeEvent on RxBus and persists the new balance
     * through UserDao, so other screens and the cache see the same value.
     */
    fun updateBalance(balance: Int) {
        view?.findViewById<TextView>(IdRes.tv_balance)?.text = balance.toString()
        RxBus.getDefault().post(ChargeEvent(balance))
        // The stored result is ignored and errors are swallowed by an empty consumer; the
        // disposable is handed to the presenter through addSubscription.
        val disposable = UserDao.updateBalance(balance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(NoOpBooleanConsumer, Consumer<Throwable> { })
        presenter.addSubscription(disposable)
    }

    /**
     * Shared stateless consumer for the Boolean result of the balance update.
     */
    private object NoOpBooleanConsumer: Consumer<Boolean> {
        override fun accept(t: Boolean) {
            // do nothing
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        presenter.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.common_fragment_wallet_native, container, false)
    }

    /**
     * The presenter is torn down with the view rather than the fragment, matching the view-bound
     * callbacks it drives.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.destroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(IdRes.tv_charge_help).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", WebUrlConfig.helpUrl)
            startActivity(intent)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        presenter.restoreState(savedInstanceState)
    }

    /**
     * Requires an existing view, because requireView throws otherwise. Vertical scrolling and
     * nested scrolling are turned off so the list lays out inside an outer scrolling parent
     * instead of scrolling on its own.
     */
    fun setUpRecycler(adapter: ProductAdapter) {
        val lm = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        lm.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(IdRes.recycler_product).let {
            it.layoutManager = lm
            it.isNestedScrollingEnabled = false
            it.setHasFixedSize(true)
            // The 1 here is DividerItemDecoration's VERTICAL orientation, drawing dividers between
            // rows.
            it.addItemDecoration(DividerItemDecoration(context, 1))
            it.isFocusable = false
            it.adapter = adapter
        }
    }

    companion object {

    }
}
