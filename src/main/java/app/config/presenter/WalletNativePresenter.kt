/*
 * start wires the page: a product adapter whose taps open the pay-type screen, the balance, the
 * product list and a listener for WeChat's completion event. Alipay completes within this
 * presenter: the SDK result is checked, and a paid result goes straight to verification. WeChat
 * returns through the event bus instead. Its order id is therefore kept in pendingWechatOrderId,
 * saved and restored with the instance state, until the event arrives and verifyOrder consumes it.
 */
package app.config.presenter

import android.os.Bundle
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.ui.adapter.ProductAdapter
import app.wallet.web.PaymentHelper
import com.tencent.mm.opensdk.openapi.IWXAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.fragment.WalletNativeFragment
import me.zennerel.model.data.recharge.ProductList
import me.zennerel.model.event.WeChatPaymentDownEvent
import org.json.JSONObject

/**
 * The native recharge page: the balance, the products on sale (v1/pay/items), and paying for one
 * through Alipay or WeChat. The server creates the order (v1/pay/ali|wechat/orders), the payment
 * SDK pays it, and the server confirms it (…/orders/{orderId}/verify) before the new balance is
 * shown.
 */
class WalletNativePresenter(fragment: WalletNativeFragment) : BasePresenter<WalletNativeFragment>(fragment) {

    /**
     * Created on the first WeChat payment and reused after that.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Set only after sendReq succeeds, and cleared by verifyOrder.
     */
    private var pendingWechatOrderId: String? = null

    fun start() {
        val fragment = view ?: return
        val context = fragment.context ?: return
        val adapter = ProductAdapter(context) { product ->
            product.productId?.let { view?.openPayTypeFragment(it) }
        }
        fragment.setUpRecycler(adapter)
        loadBalance()
        ApiManager.getApiService().getPayItems()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<ProductList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: ProductList) {
                        // A missing product list is passed on as null.
                        adapter.setProducts(data.products?.let { ArrayList(it) })
                    }
                })
        // The event's contents are not read: whatever order is pending gets verified, and with
        // none pending verifyOrder returns at once.
        disposables.add(RxBus.getDefault().toObservable(WeChatPaymentDownEvent::class.java)
                .observeOn(SchedulerProvider.mainThread())
                .subscribe { verifyOrder(pendingWechatOrderId, false) })
    }

    private fun loadBalance() {
        // Balance errors are ignored, leaving the shown balance as it was.
        disposables.add(PaymentHelper.syncWallet().subscribe({ balance ->
            view?.setBalance(balance.toString())
        }, {}))
    }

    fun saveState(outState: Bundle) {
        outState.putString("pendingWechatOrderId", pendingWechatOrderId)
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // Only a saved id overwrites the field; without one the current value stays.
        savedInstanceState?.getString("pendingWechatOrderId")?.let { pendingWechatOrderId = it }
    }

    fun payWithAlipay(productId: String) {
        // The Activity is captured up front, because the Alipay SDK is called with it once the
        // order arrives.
        val activity = view?.activity ?: return
        view?.showLoading()
        ApiManager.getApiService().postAliOrders(RequestParams.create().put("productId", productId).buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        // Missing fields become "". An empty orderId is later skipped by
                        // verifyOrder.
                        val orderId = data.optString("orderId")
                        val orderInfo = data.optString("orderInfo")
                        disposables.add(PaymentHelper.payByAlipay(activity, orderInfo).subscribe({ result ->
                            val status = result["resultStatus"]
                            if (status == PaymentHelper.ALIPAY_PAID) {
                                verifyOrder(orderId, true)
                            } else {
                                // Every other status is mapped to its message by alipayMessage,
                                // and no verification runs.
                                view?.showToast(PaymentHelper.alipayMessage(status))
                            }
                        }, {
                            view?.showToast("支付失败")
                        }))
                    }

                    override fun onFailure(error: me.zennerel.model.exception.PwError) {
                        view?.dismissLoading()
                        super.onFailure(error)
                    }
                })
    }

    fun payWithWechat(productId: String) {
        val context = view?.context ?: return
        // Created on first use.
        val api = wxApi ?: PaymentHelper.createWxApi(context).also { wxApi = it }
        // Checked before any order is created, so no server order is made when WeChat is missing.
        if (!api.isWXAppInstalled) {
            view?.showToast("请先安装微信")
            return
        }
        view?.showLoading()
        ApiManager.getApiService().postWechatOrders(RequestParams.create().put("productId", productId).buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        val request = PaymentHelper.wechatPayRequest(data)
                        // A null request or a false from sendReq means WeChat was not opened. The
                        // order id is then not kept, so no event can verify it.
                        if (request == null || !api.sendReq(request)) {
                            view?.showToast("支付失败")
                            return
                        }
                        pendingWechatOrderId = data.optString("orderId")
                    }

                    override fun onFailure(error: me.zennerel.model.exception.PwError) {
                        view?.dismissLoading()
                        super.onFailure(error)
                    }
                })
    }

    /** Asks the server whether the order is paid; a paid order shows the new balance. */
    private fun verifyOrder(orderId: String?, alipay: Boolean) {
        // A null or empty id, as from a response without orderId, verifies nothing.
        if (orderId.isNullOrEmpty()) return
        // Cleared before the request, so a second event does not verify the same WeChat order
        // again; Alipay verification leaves the field alone.
        if (!alipay) pendingWechatOrderId = null
        val api = ApiManager.getApiService()
        // Each channel has its own verify endpoint.
        val verify = if (alipay) api.getAliOrderVerify(orderId) else api.getWechatOrderVerify(orderId)
        verify.compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.showToast("充值成功")
                        // Synced again after confirmation; sync errors are ignored and leave the
                        // old balance showing.
                        disposables.add(PaymentHelper.syncWallet().subscribe({ balance ->
                            view?.updateBalance(balance)
                        }, {}))
                    }
                })
    }
}
