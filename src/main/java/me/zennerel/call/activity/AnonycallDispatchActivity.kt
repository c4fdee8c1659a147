/*
 * Acts as a short-lived relay that asks the server whether an anonymous call may start, then
 * either opens AnonycallActivity or closes itself. The request's Disposable is kept so that finish
 * can cancel a pending reply, and finish also applies a fade transition. Error code 20020 brings
 * up a non-cancelable dialog that offers a wallet top-up. Every other outcome ends in finish.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.util.WindowExtensions
import app.call.common.CallState
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.RxBus
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.WalletActivity
import me.zennerel.model.event.VersionEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class AnonycallDispatchActivity : BaseActivity() {
    /**
     * Set in onSubscribe and disposed in finish, so no reply is delivered after the relay closes.
     */
    private var disposable: Disposable? = null

    override fun finish() {
        super.finish()
        disposable?.dispose()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestAnonycall()
        // This is posted on every creation, even when requestAnonycall has already finished the
        // activity because the local check failed.
        RxBus.getDefault().post(VersionEvent())
    }

    private fun showSealedDialog(msg: String) {
        val dlg = AlertDialog.Builder(this).setTitle("封印提示")
                .setMessage(msg)
                .setNegativeButton("充值解封") { _, _ ->
                    startActivity(Intent(this, WalletActivity::class.java))
                }
                .setPositiveButton("忽略") { _, _ ->
                    finish()
                }
                .setCancelable(false).setOnDismissListener {
                    // Both button taps dismiss the dialog, so this runs after either choice. After
                    // "充值解封" the wallet opens and the relay still finishes.
                    finish()
                }
                .create()
        WindowExtensions.disableAssistAndAutoFill(dlg)
        dlg.show()
    }

    private fun requestAnonycall() {
        // The local state check runs before the network; when it fails, no request is sent.
        if (!CallState.canStartAnonyCall()) {
            finish()
            return
        }

        ApiManager.getApiService().getAnonycallPermission()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // The loading indicator shown here is dismissed in both onNext and
                        // onError.
                        showLoading(false)
                        disposable = d
                    }

                    override fun onNext(jsonObject: JSONObject) {
                        dismissLoading()
                        val intent = Intent(this@AnonycallDispatchActivity, AnonycallActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    override fun onError(error: PwError) {
                        dismissLoading()
                        // 20020：已被封印，提示充值解封
                        if (error.code == 20020) {
                            // A null message becomes an empty dialog body.
                            showSealedDialog(error.msg ?: "")
                        } else {
                            finish()
                        }
                    }

                    // Nothing is needed here, because onNext has already finished the activity.
                    override fun onComplete() {
                    }

                })
    }
}
