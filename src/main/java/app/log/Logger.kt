/*
 * Forwards to Timber: d and debug both log at debug level, error at error level.
 */
package app.log

import timber.log.Timber

/**
 * Log lines through Timber (whatever trees the Application planted: a debug tree in debug
 * builds, [ReleaseLogTree] in release).
 */
object Logger {

    @JvmStatic fun d(message: String) = Timber.d(message)
    @JvmStatic fun debug(message: String) = Timber.d(message)
    @JvmStatic fun error(message: String) = Timber.e(message)
}
