/*
 * Timber tree that discards verbose, debug and warn entries; for any other priority it prints only
 * an attached throwable's stack trace, never the message.
 */
package app.log

import android.util.Log
import timber.log.Timber

class ReleaseLogTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE ||
                priority == Log.DEBUG ||
                priority == Log.WARN) {
            return
        }
        t?.printStackTrace()
    }
}
