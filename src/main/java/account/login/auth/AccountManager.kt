/*
 * Keeps the signed-in account in UserSession. It sets the user id and announces the switch on
 * RxBus, resets the login state and token, or fully signs out and returns to the main screen.
 */
package account.login.auth

import android.content.Intent
import app.call.common.AppState
import app.call.common.UserSession
import app.rx.RxBus
import app.service.ServiceRegistry
import me.zennerel.core.service.CoreService
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.user.SwitchAccountEvent

/**
 * 当前登录帐号的管理：登录后建立会话，切换帐号时退出旧帐号，删除/退出当前帐号
 */
object AccountManager {

    /**
     * 登录(或切换)完成后建立当前用户的会话。user 为空时沿用会话里已设置的用户 id。
     */
    fun setUpCurrentUser(user: PWUser?) {
        // With a null user the id already in the session stays, yet the switch event is still
        // posted.
        if (user != null) {
            UserSession.setUserId(user.userId)
        }
        RxBus.post(SwitchAccountEvent())
    }

    /**
     * 切换帐号时旧帐号已在服务端退出：把它在本地标记为未登录，并清掉会话里的旧凭证。
     */
    fun refresh() {
        if (UserSession.getUserId() != 0) {
            UserSession.setLoginState(0)
        }
        UserSession.setAccessToken("")
    }

    /**
     * 当前帐号已退出(或被删除)：清掉会话，断开长连接并回到欢迎页。
     */
    fun clearAccount() {
        // refresh must run while the user id is still set, because it only resets the login state
        // for a non-zero id.
        refresh()
        UserSession.setUserId(0)
        AppState.context.stopService(Intent(AppState.context, CoreService::class.java))
        ServiceRegistry.mainService?.openMainTab(
            AppState.context,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
    }

    /**
     * 验证码请求的 source：即请求验证码的场景(what_intent)，服务端按场景校验手机号
     * (1 注册，2 重置密码，3 绑定手机，5 更换手机，6 设置密码，8 登录后补绑手机，9 验证码登录)。
     */
    fun getAuthSource(whatIntent: Int): Int = whatIntent
}
