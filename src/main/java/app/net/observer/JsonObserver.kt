/*
 * Request callbacks arrive through ResultObserver; this subclass only stores the Disposable handed
 * over at subscription and turns every failure into a warning log.
 */
package app.net.observer

import android.util.Log
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.exception.PwError

/**
 * Observer for a request whose reply is not needed (reports, read marks, shares): it keeps the
 * subscription and logs a failure instead of passing it on.
 */
open class JsonObserver<T : Any> : ResultObserver<T>() {

    /**
     * Null until onSubscribe runs; callers read it to dispose the request.
     */
    var disposable: Disposable? = null
        private set

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onFailure(error: PwError) {
        Log.w("JsonObserver", "request failed: ${error.code} ${error.msg}")
    }
}
