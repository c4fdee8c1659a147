/*
 * Adapts RxJava's Observer to two callbacks. onNext forwards each item to onSuccess, and
 * onError(Throwable) converts the throwable with toPwError and calls the onError(PwError)
 * overload. Subclasses override onSuccess for data and onFailure or onError(PwError) for failures.
 * Overriding onError(PwError) without calling super skips onFailure.
 */
package app.net.observer

import android.util.Log
import io.reactivex.rxjava3.core.Observer
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Observer for one API reply. A reply goes to onSuccess; any failure is turned into a [PwError]
 * (the server's error body gives code and msg) and goes to onError(PwError), which by default
 * hands it on to onFailure.
 */
abstract class ResultObserver<T : Any> : Observer<T> {

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onError(e: Throwable) {
        // The argument is typed PwError, so Kotlin picks the onError(PwError) overload here rather
        // than calling this method again.
        onError(toPwError(e))
    }

    override fun onComplete() {
    }

    /** The reply; override this or onNext. */
    open fun onSuccess(data: T) {
    }

    open fun onError(error: PwError) {
        onFailure(error)
    }

    open fun onFailure(error: PwError) {
        Log.w("ResultObserver", "request failed: ${error.code} ${error.msg}")
    }

    companion object {
        /**
         * HTTP errors carry the server's error body, `{"code": 40101, "msg": "..."}`; when the body
         * has no code the HTTP status is used. Errors without a reply (no network, timeouts) give
         * PwError's defaults.
         */
        @JvmStatic
        fun toPwError(e: Throwable): PwError {
            // A PwError passed in is returned unchanged, so converting twice changes nothing.
            if (e is PwError) return e
            if (e is HttpException) {
                val body = try {
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                val json = try {
                    if (body.isNullOrEmpty()) null else JSONObject(body)
                } catch (ex: Exception) {
                    null
                }
                // Example: a 401 reply with body {"msg":"expired"} gives code 401 and msg
                // "expired". An empty or unparsable body gives the HTTP status and the reply's
                // status message.
                val code = json?.optInt("code", e.code()) ?: e.code()
                val msg = json?.optString("msg")?.takeIf { it.isNotEmpty() } ?: e.message()
                return PwError(code, msg, e)
            }
            return PwError(e = e)
        }
    }
}
