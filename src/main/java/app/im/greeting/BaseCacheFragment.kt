/*
 * Base fragment that adds two empty, overridable hooks for reading arguments and setting up views.
 */
package app.im.greeting

import app.imageurl.BaseFragment

open class BaseCacheFragment : BaseFragment() {
    open fun onReadArguments() {
    }

    open fun onSetupViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
