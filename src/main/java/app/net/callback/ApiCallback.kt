/*
 * Turns any thrown failure into a PwError with toPwError, logs its code and message, shows a short
 * toast, then passes the PwError to the onError overload. The toast text comes from errorMessage,
 * which by default asks getErrorMessage, which by default is empty.
 */
package app.net.callback

import android.util.Log
import android.widget.Toast
import app.call.common.AppState
import app.net.observer.ResultObserver
import app.ui.recording.ToastUtils
import me.zennerel.model.exception.PwError

/**
 * A [ResultObserver] that tells the user when a request fails: the failure is logged under
 * getTag() and errorMessage() (or, when that is empty, the server's message) is shown as a toast
 * before it goes on to onError(PwError) and onFailure, so callers that override those (to hide
 * their loading) still tell the user.
 */
abstract class ApiCallback<T : Any> : ResultObserver<T>() {

    /** The text shown when the request fails; empty means the server's message. */
    open fun errorMessage(): String = getErrorMessage()

    /** Same as errorMessage (callers override either name). */
    open fun getErrorMessage(): String = ""

    open fun getTag(): String = javaClass.simpleName

    override fun onError(e: Throwable) {
        val error = toPwError(e)
        Log.w(getTag(), "request failed: ${error.code} ${error.msg}")
        // Example: errorMessage() "" and error.msg "timeout" give the toast "timeout"; a null msg
        // gives an empty toast.
        ToastUtils.show(AppState.context, errorMessage().ifEmpty { error.msg.orEmpty() }, Toast.LENGTH_SHORT)
        onError(error)
    }
}
