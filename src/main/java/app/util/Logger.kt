/*
 * Debug-only logging; only logError writes, tagged with its caller's file and line.
 */
package app.util

import android.util.Log
import app.call.common.AppConfig

@JvmField
var DEBUG = AppConfig.isDebugMode

fun logInfo(message: String, tr: Throwable? = null) {
    if (!DEBUG) return
    val sts = Throwable().stackTrace
    // 仅计算调用位置，不输出日志
    callerLocation(sts)
}

fun logError(message: String, tr: Throwable? = null) {
    if (!DEBUG) return
    val sts = Throwable().stackTrace
    val tag = callerLocation(sts)
    Log.e(tag, message, tr)
}

fun logWarning(message: String, tr: Throwable? = null) {
    if (!DEBUG) return
    val sts = Throwable().stackTrace
    // 仅计算调用位置，不输出日志
    callerLocation(sts)
}

fun callerLocation(sts: Array<StackTraceElement>): String {
    // Index 2 skips the two innermost frames of the trace; the tag reads like "(Main.kt:42)".
    return "(" + sts[2].fileName + ":" + sts[2].lineNumber + ")"
}
