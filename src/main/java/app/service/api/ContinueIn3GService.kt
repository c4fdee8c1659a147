/*
 * One-method contract; implementations receive the Activity to open from.
 */
package app.service.api

import android.app.Activity

/** Opens the account page of the app the user is asked to continue in (the "moved" notice). */
interface ContinueIn3GService {
    fun openAccount(activity: Activity)
}
