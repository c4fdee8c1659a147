/*
 * Call-module entry points reached through ServiceRegistry.callService; NotifyBanner passes
 * startCallActivity a Bundle holding a CallNotify plus intent flags.
 */
package app.service.api

import android.content.Context
import android.os.Bundle

interface CallService {
    fun openCallHistory(context: Context)
    fun openCallPage(context: Context)
    fun startCallActivity(context: Context, bundle: Bundle, flags: Int)
    fun callUser(context: Context, userId: Int)
    fun callUserNamed(context: Context, userId: Int, userName: String)
}
