package app.util

import app.download.AutofillBlocker

/**
 * Returns the receiver so the call can be chained.
 */
fun e.b.k.c.disableAssistAndAutoFill(): e.b.k.c {
    // 禁止系统自动填充服务
    AutofillBlocker.disableAutofill(window?.decorView)
    return this
}
