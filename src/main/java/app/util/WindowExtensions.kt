package app.util

import androidx.appcompat.app.AlertDialog
import app.download.AutofillBlocker

/**
 * Returns the receiver so the call can be chained.
 */
fun AlertDialog.disableAssistAndAutoFill(): AlertDialog {
    // 禁止系统自动填充服务
    AutofillBlocker.disableAutofill(window?.decorView)
    return this
}

/** The same, for callers that name the file: WindowExtensions.disableAssistAndAutoFill(dialog). */
object WindowExtensions {
    fun disableAssistAndAutoFill(dialog: AlertDialog): AlertDialog = dialog.disableAssistAndAutoFill()
}
