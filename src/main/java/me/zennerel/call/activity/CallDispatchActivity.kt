/*
 * Relays a call to the callee passed as "remoteId"/"remoteName". It asks the server for permission
 * and a per-minute price. A free call starts CallOutActivity at once. A paid call first needs the
 * user's confirmation and a wallet balance check, with a top-up offered when the balance is short.
 * A single CallingDialog fragment is shown while each request is in flight and removed when the
 * reply arrives. finish cancels the permission request and fades out.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.util.WindowExtensions
import app.ui.recording.ToastUtils
import call.nav.StringRes
import app.common.call.dialog.CallingDialog
import app.call.common.AppState
import app.call.common.CallState
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.timer.CountdownTimer.LocalDataManager
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.WalletActivity
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import java.util.Locale

class CallDispatchActivity : BaseActivity() {
    /**
     * Holds only the permission request's subscription.
     */
    private var disposable: Disposable? = null

    /**
     * This is non-null while the loading fragment is shown; showCallingDialog checks it so that
     * repeated calls never stack dialogs.
     */
    private var dialog: CallingDialog? = null

    override fun finish() {
        super.finish()
        disposable?.dispose()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, which is sent to the server unchanged.
        val calleeId = intent.getIntExtra("remoteId", 0)
        val calleeName = intent.getStringExtra("remoteName")
        checkCallPrice(calleeId, calleeName ?: "")
    }

    private fun checkCallPrice(calleeId: Int, calleeName: String) {
        if (!CallState.canStartCall()) {
            finish()
            return
        }

        ApiManager.getApiService().getCallPermission(calleeId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onNext(jsonObject: JSONObject) {
                        dismissCallDialog()
                        // optInt returns 0 when "callPrice" is missing or not numeric, so such a
                        // reply takes the free path.
                        val price = jsonObject.optInt("callPrice")
                        if (price == 0) {
                            startCallOutActivity(calleeId, calleeName)
                        } else {
                            // Locked is checked only for paid calls. For example, price 5 while
                            // locked shows "对方正忙" and finishes, but price 0 ignores locked.
                            if (AppState.locked) {
                                ToastUtils.showText(AppState.getContext(),"对方正忙", Toast.LENGTH_SHORT)
                                finish()
                                return
                            }
                            showCallPriceDialog(calleeId, calleeName, price)
                        }
                    }

                    // onSubscribe runs before onNext or onError, so the dialog exists before they
                    // dismiss it.
                    override fun onSubscribe(d: Disposable) {
                        showCallingDialog()
                        disposable = d
                    }

                    override fun onError(error: PwError) {
                        dismissCallDialog()
                        finish()
                    }

                    override fun errorMessage(): String {
                        return "呼叫失败"
                    }

                })
    }

    /**
     * The wallet is fetched again after the user accepts the price. The balance is compared with
     * one minute's price: balance 3 against price 5 opens the top-up dialog, while balance 5
     * starts the call because it is not less than the price.
     */
    private fun verifyBalance(calleeId: Int, calleeName: String, price: Int) {
        ApiManager.getApiService()
                .getWallet()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {
                        showCallingDialog()
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        dismissCallDialog()
                        if (jsonObject.optInt("balance") < price) {
                            showRechargeDialog()
                        } else {
                            startCallOutActivity(calleeId, calleeName)
                        }
                    }

                    // Unlike the permission request, this failure shows its own toast.
                    override fun onError(e: Throwable) {
                        dismissCallDialog()
                        ToastUtils.showText(AppState.getContext(),"呼叫失败，请稍后再试", Toast.LENGTH_SHORT)
                    }

                    override fun onComplete() {
                    }
                })
    }

    private fun startCallOutActivity(calleeId: Int, calleeName: String) {
        // The call starts only when LocalDataManager reports a connection. Otherwise it tries to
        // connect and shows a network toast. Either way the relay finishes, so the user must dial
        // again.
        if (LocalDataManager.isConnected()) {
            val intent = Intent(this, CallOutActivity::class.java)
            intent.putExtra("calleeId", calleeId)
            intent.putExtra("calleeName", calleeName)
            startActivity(intent)
        } else {
            LocalDataManager.connect()
            ToastUtils.showTextRes(AppState.getContext(), StringRes.network_disabled, Toast.LENGTH_SHORT)
        }
        finish()
    }

    private fun showCallingDialog() {
        // Guard so that only one loading fragment exists.
        if (dialog != null) return
        dialog = CallingDialog.newInstance()
        dialog?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(it, localClassName)
            transaction.commit()
            // The loading fragment cannot be cancelled by back press.
            it.isCancelable = false
        }
    }

    private fun dismissCallDialog() {
        // dismiss on a null dialog does nothing. Clearing the field lets the next
        // showCallingDialog create a fresh fragment.
        dialog?.dismiss()
        dialog = null
    }

    private fun showCallPriceDialog(calleeId: Int, calleeName: String, price: Int) {
        // For example, price 5 gives "接通后按5口粮/分钟计费，是否继续呼叫？".
        val msg = String.format(Locale.getDefault(), "接通后按%d口粮/分钟计费，是否继续呼叫？", price)
        // The dialog is not cancelable, so the user must choose: "呼叫" moves on to the balance
        // check and "取消" closes the relay.
        val dlg = AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("呼叫") { dialog, _ ->
                    verifyBalance(calleeId, calleeName, price)
                }
                .setNegativeButton("取消") { dialog, _ ->
                    finish()
                }
                .setCancelable(false)
                .create()
        WindowExtensions.disableAssistAndAutoFill(dlg)
        dlg.show()
    }

    private fun showRechargeDialog() {
        // Both buttons finish, and the dismiss listener finishes again, so every exit closes the
        // relay. dismissCallDialog here usually does nothing, because onNext has already dismissed
        // the loading fragment.
        val dlg = AlertDialog.Builder(this)
                .setMessage(StringRes.your_balance_is_not_enough_for_calling)
                .setPositiveButton("充值") { dialog, _ ->
                    dismissCallDialog()
                    startActivity(Intent(this, WalletActivity::class.java))
                    finish()
                }
                .setNegativeButton("忽略") { dialog, _ ->
                    dismissCallDialog()
                    finish()
                }
                .setCancelable(false)
                .setOnDismissListener { finish() }
                .create()
        WindowExtensions.disableAssistAndAutoFill(dlg)
        dlg.show()
    }
}
