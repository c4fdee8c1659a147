/*
 * Receives the WeChat Pay result callback through the same register-and-handleIntent setup used
 * for login, reports the result, and closes. Only responses of type COMMAND_PAY_BY_WX are handled.
 * Success posts WeChatPaymentDownEvent on the bus, while unsupported, cancelled and all other
 * codes only show a toast.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import androidx.appcompat.app.AppCompatActivity

import app.ui.recording.ToastUtils
import app.call.common.AppConfig
import app.rx.RxBus
import timber.log.Timber

import me.zennerel.model.event.WeChatPaymentDownEvent

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, true)
        wxApi?.registerApp(AppConfig.wxAppId)
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    /**
     * Requests are ignored and, unlike onResp, do not finish the activity.
     */
    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Timber.d("wechat pay response : %d, str : %s", resp.errCode, resp.errStr)
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> RxBus.getDefault().post(WeChatPaymentDownEvent())
                BaseResp.ErrCode.ERR_UNSUPPORT -> {
                    ToastUtils.show(this, "你的微信版本不支持微信支付", 0)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> ToastUtils.show(this, "已取消", 0)
                else -> ToastUtils.show(this, "微信支付失败", 0)
            }
        }
        // Finishes for every response, including non-payment types that are otherwise ignored.
        finish()
    }
}
