/*
 * Gives plain fragments the same forwarding as the dialog base: toasts and the loading dialog go
 * through the host BaseActivity and do nothing otherwise, and permission results are handed to
 * every child fragment. It also adds dialog fragments to the child manager and builds pager-style
 * tags.
 */
package app.imageurl

import android.annotation.SuppressLint
import androidx.fragment.app.DialogFragment

open class BaseFragment : androidx.fragment.app.Fragment(), BaseView {
    fun showToast(msg: String?) {
        (activity as? BaseActivity)?.showToast(msg)
    }

    fun showToast(msgRes: Int) {
        (activity as? BaseActivity)?.showToast(msgRes)
    }

    fun dismissLoading() {
        (activity as? BaseActivity)?.dismissLoading()
    }

    open fun showLoading() {
        (activity as? BaseActivity)?.showLoading(false)
    }


    @SuppressLint("RestrictedApi")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (key in childFragmentManager.fragments) {
            key.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun addChildFragment(fragment: DialogFragment?, tag: String) {
        if (fragment != null) {
            val ft = childFragmentManager.beginTransaction()
            ft.add(fragment, tag)
            // Plain commit on the child manager, so this must run before state is saved; a null
            // fragment is ignored.
            ft.commit()
        }
    }

    open fun makeFragmentTag(viewId: Int, index: Int): String {
        return "android:switcher:$viewId:$index"
    }

}
