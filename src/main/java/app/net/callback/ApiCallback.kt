package app.net.callback

import android.util.Log
import android.widget.Toast
import app.call.common.AppState
import app.net.observer.ResultObserver
import me.zennerel.model.exception.PwError

/**
 * A [ResultObserver] that tells the user when a request fails: unless onError or onFailure is
 * overridden, the failure is logged under getTag() and errorMessage() (or, when that is empty,
 * the server's message) is shown as a toast.
 */
abstract class ApiCallback<T : Any> : ResultObserver<T>() {

    /** The text shown when the request fails; empty means the server's message. */
    open fun errorMessage(): String = getErrorMessage()

    /** Same as errorMessage (callers override either name). */
    open fun getErrorMessage(): String = ""

    open fun getTag(): String = javaClass.simpleName

    override fun onFailure(error: PwError) {
        Log.w(getTag(), "request failed: ${error.code} ${error.msg}")
        val text = errorMessage().ifEmpty { error.msg.orEmpty() }
        if (text.isNotEmpty()) {
            Toast.makeText(AppState.context, text, Toast.LENGTH_SHORT).show()
        }
    }
}
