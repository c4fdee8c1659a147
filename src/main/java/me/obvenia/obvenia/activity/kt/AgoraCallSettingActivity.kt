/*
 * Hosts the call-setting screen and hands all of its behaviour to AgoraCallSettingPresenter. The
 * presenter is built in onCreate with this activity and set up from the incoming bundle. Activity
 * results and instance-state save and restore reach the presenter only after the base class has
 * handled them.
 */
package me.obvenia.obvenia.activity.kt

import android.content.Intent
import android.os.Bundle
import me.obvenia.obvenia.presenter.kt.AgoraCallSettingPresenter

class AgoraCallSettingActivity : BaseActivity() {

    companion object {
        val fromKey = "from"

        val action = "action"

        val defaultFrom = 1
    }

    /**
     * Stays null until onCreate, so the safe calls below do nothing if a callback arrives earlier.
     */
    var presenter: AgoraCallSettingPresenter? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter = AgoraCallSettingPresenter(this)
        presenter?.setup(bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        presenter?.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.onRestoreInstanceState(savedInstanceState)
    }
}
