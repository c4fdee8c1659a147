/*
 * Base ViewModel whose companion holds one ActivityTracker shared by all instances.
 */
package app.imageurl

import androidx.lifecycle.ViewModel
import app.lifecycle.ActivityTracker

open class BaseViewModel : ViewModel() {
    companion object {
        val sharedStore = ActivityTracker()
    }
}
