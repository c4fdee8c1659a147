/*
 * Opens the customer-service dialog on a FragmentActivity, guarded against a finishing or
 * state-saved activity and against a second copy under the same fragment tag. contactService is
 * the entry point. The screen forwards its permission answer to onPermissionResult, which reopens
 * the dialog only for request code 2306 with a granted first result.
 */
package app.call.base.helper

import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import service.contact.ServiceContactDialog
import java.lang.ref.WeakReference

/**
 * 联系客服: shows the customer-service contacts (phone, link, QQ/WeChat to copy) in
 * ServiceContactDialog. A phone contact needs CALL_PHONE; the screen hands the permission answer
 * back through onPermissionResult, and once granted the contacts are offered again so the call
 * can be placed.
 */
class ContactHelper(activity: FragmentActivity) {

    /**
     * Held weakly so the helper does not keep a destroyed activity alive; contactService does
     * nothing once it is gone.
     */
    private val activityRef = WeakReference(activity)

    fun contactService() {
        val activity = activityRef.get() ?: return
        showContacts(activity, TAG)
    }

    fun onPermissionResult(activity: FragmentActivity, tag: String, requestCode: Int,
                           permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CALL_PHONE) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts(activity, tag)
        }
    }

    private fun showContacts(activity: FragmentActivity, tag: String) {
        // Showing a DialogFragment after the state is saved would throw IllegalStateException, so
        // the call is skipped instead.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        // Skips when a dialog with this tag is already added, e.g. on a double tap or a grant
        // arriving while the first dialog is still open.
        if (activity.supportFragmentManager.findFragmentByTag(tag) != null) return
        ServiceContactDialog.newInstance().show(activity.supportFragmentManager, tag)
    }

    companion object {
        private const val TAG = "contact_us"

        /** The request code ServiceContactDialog asks CALL_PHONE with. */
        private const val REQUEST_CALL_PHONE = 2306
    }
}
