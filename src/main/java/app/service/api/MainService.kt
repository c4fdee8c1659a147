/*
 * Main-screen entry points; the flags of openMainActivity default to -1.
 */
package app.service.api

import android.content.Context
import android.os.Bundle

interface MainService {
    fun openMainActivity(context: Context, bundle: Bundle, flags: Int = -1)
    fun openMainTab(context: Context, tab: Int)
}
