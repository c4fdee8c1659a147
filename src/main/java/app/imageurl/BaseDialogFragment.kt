/*
 * Gives dialog fragments the same toast and loading calls as BaseActivity by forwarding them to
 * the host activity; when the host is not a BaseActivity, or there is none, each call does
 * nothing. Permission results are passed down to every child fragment.
 */
package app.imageurl

import android.annotation.SuppressLint
import androidx.fragment.app.DialogFragment

open class BaseDialogFragment : DialogFragment(), BaseView {
    fun showToast(msg: String?) {
        (activity as? BaseActivity)?.showToast(msg)
    }

    fun showToast(msgRes: Int) {
        (activity as? BaseActivity)?.showToast(msgRes)
    }

    fun dismissLoading() {
        (activity as? BaseActivity)?.dismissLoading()
    }

    fun showLoading() {
        (activity as? BaseActivity)?.showLoading(false)
    }

    @SuppressLint("RestrictedApi")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (key in childFragmentManager.fragments) {
            key.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
