/*
 * Holds the wallet's payment steps as functions with no state of their own. Alipay and the wallet
 * read return cold Observables, so nothing happens until the caller subscribes, and each
 * subscription runs the work again. WeChat needs an IWXAPI from createWxApi and a PayReq from
 * wechatPayRequest; sending the request is left to the caller. After a payment, syncAndStoreWallet
 * reads the balance, posts it on RxBus, stores it, and emits it.
 */
package app.wallet.web

import android.app.Activity
import android.content.Context
import app.cache.user.UserDao
import app.call.common.AppConfig
import app.net.api.ApiManager
import app.rx.SchedulerProvider
import app.rx.RxBus
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.rxjava3.core.Observable
import me.zennerel.model.event.ChargeEvent
import org.json.JSONException
import org.json.JSONObject

/**
 * The payment steps the wallet screens share: Alipay's blocking pay call, the WeChat pay request
 * built from a server order, and reading the wallet after a payment (the new balance is posted as
 * ChargeEvent).
 */
object PaymentHelper {

    /** Alipay resultStatus: 9000 paid, 8000 being confirmed, 6001 cancelled by the user. */
    const val ALIPAY_PAID = "9000"
    /**
     * These are compared against the "resultStatus" entry of the map that payByAlipay emits.
     */
    const val ALIPAY_CONFIRMING = "8000"
    const val ALIPAY_CANCELLED = "6001"

    /**
     * Runs Alipay's pay call for one order string. The call blocks until Alipay returns, so it runs
     * on the io scheduler; the result (resultStatus, result, memo) arrives on the main thread.
     */
    fun payByAlipay(activity: Activity, orderInfo: String): Observable<Map<String, String>> {
        // fromCallable defers the call until subscription, so each subscriber starts a new Alipay
        // payment. An exception from payV2 reaches the subscriber as an error.
        return Observable.fromCallable { PayTask(activity).payV2(orderInfo, true) }
                .compose(SchedulerProvider.ioToMain())
    }

    /** The text shown for an Alipay result other than paid. */
    fun alipayMessage(resultStatus: String?): String {
        // A null or unknown status falls to the generic failure text, as does any failure code
        // other than these two.
        return when (resultStatus) {
            ALIPAY_CONFIRMING -> "支付结果确认中"
            ALIPAY_CANCELLED -> "已取消"
            else -> "支付失败"
        }
    }

    fun createWxApi(context: Context): IWXAPI {
        // The WeChat API is created with signature checking on and registered under the same app
        // id. Each call builds and registers a new instance.
        val api = WXAPIFactory.createWXAPI(context, AppConfig.wxAppId, true)
        api.registerApp(AppConfig.wxAppId)
        return api
    }

    /**
     * Builds the WeChat pay request from the server's order JSON (partnerid, prepayid, noncestr,
     * timestamp, package, sign). Returns null when a field is missing.
     */
    fun wechatPayRequest(order: JSONObject): PayReq? {
        // getString throws JSONException when a key is absent, so one missing field makes the
        // whole request null, and the caller has to check for it.
        return try {
            PayReq().apply {
                appId = AppConfig.wxAppId
                partnerId = order.getString("partnerid")
                prepayId = order.getString("prepayid")
                nonceStr = order.getString("noncestr")
                timeStamp = order.getString("timestamp")
                packageValue = order.getString("package")
                sign = order.getString("sign")
            }
        } catch (e: JSONException) {
            null
        }
    }

    /** Reads the wallet from the server; emits the balance (口粮) on the main thread. */
    fun syncWallet(): Observable<Int> {
        // optInt gives 0 when "balance" is missing or not a number, so a malformed reply emits a
        // balance of 0 rather than an error.
        return ApiManager.getApiService().getWallet()
                .map { wallet: JSONObject -> wallet.optInt("balance") }
                .compose(SchedulerProvider.ioToMain())
    }

    /**
     * After a page changed the wallet: reads it, posts the balance as ChargeEvent and keeps it
     * with the user (UserDao); emits the balance on the main thread.
     */
    fun syncAndStoreWallet(): Observable<Int> {
        // The event is posted before storage, and flatMap re-emits the same balance once UserDao's
        // observable emits. observeOn puts that emission on the main thread whatever thread
        // updateBalance emits on. A failed getWallet skips both the event and the storage and
        // reaches the subscriber as an error.
        return syncWallet()
                .doOnNext { RxBus.getDefault().post(ChargeEvent(it)) }
                .flatMap { balance -> UserDao.updateBalance(balance).map { balance } }
                .observeOn(SchedulerProvider.mainThread())
    }
}
