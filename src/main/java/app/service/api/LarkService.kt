/*
 * Single entry point that opens the Lark page with a Bundle of arguments.
 */
package app.service.api

import android.content.Context
import android.os.Bundle

interface LarkService {
    fun openLarkPage(context: Context, bundle: Bundle)
}
