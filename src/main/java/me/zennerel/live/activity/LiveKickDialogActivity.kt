/*
 * Shows a dialog saying the user was removed from the room, using the "kickMsg" extra as the text;
 * the negative button closes it.
 */
package me.zennerel.live.activity

import android.os.Bundle
import android.view.View
import app.imageurl.BaseActivity
import app.live.R
import kotlinx.android.synthetic.main.live_activity_kick.*

/**
 * 踢出房间提示框.
 */
class LiveKickDialogActivity : BaseActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_activity_kick)

        // A missing extra becomes an empty string, which leaves the layout's own text in place.
        val message = intent.getStringExtra("kickMsg") ?: ""
        if (message.isNotEmpty()) {
            tv_content.text = message
        }
    }

    override fun click(view: View?) {
        // A null view or any other id matches no branch and is ignored.
        when (view?.id) {
            R.id.certification_negative -> finish()
        }
    }

}
