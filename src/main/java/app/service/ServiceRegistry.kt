/*
 * Global mutable slots for cross-module service interfaces. Each starts null until assigned, and
 * callers such as NotifyBanner use safe calls, so an unset service makes the call do nothing.
 */
package app.service

import app.service.api.CallService
import app.service.api.ContinueIn3GService
import app.service.api.ImService
import app.service.api.LarkService
import app.service.api.LiveService
import app.service.api.MainService
import app.service.api.MomentService
import app.service.api.UserService

/** 跨业务模块的 service 注册表 */
object ServiceRegistry {
    var larkService: LarkService? = null
    var callService: CallService? = null
    var mainService: MainService? = null
    var momentService: MomentService? = null
    var imService: ImService? = null
    var userService: UserService? = null
    var liveService: LiveService? = null
    var continueIn3GService: ContinueIn3GService? = null
}
