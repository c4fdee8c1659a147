/*
 * Hosts the call settings screen while a CallSettingPresenter does the work: the presenter is
 * created and set up in onCreate, then receives state saving, state restoring, activity results
 * and destruction in turn.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import app.imageurl.BaseActivity
import me.zennerel.call.presenter.CallSettingPresenter

class CallSettingActivity : BaseActivity() {
    private var presenter: CallSettingPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CallSettingPresenter(this)
        // The Bundle is null on a fresh launch and non-null on recreation; no layout is set here.
        presenter?.setup(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.restoreState(savedInstanceState)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    /**
     * This replaces the presenter, so every later forwarded callback goes to the new one, or to
     * none if it is null.
     */
    fun setPresenter(presenter: CallSettingPresenter?) {
        this.presenter = presenter
    }

    companion object {

    }
}
