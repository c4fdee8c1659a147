/*
 * Shows a server-down notice, using the "message" extra when it is present and non-empty and the
 * common_server_down string otherwise. The OK button stops CoreService and then closes the screen.
 */
package me.zennerel.common.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.imageurl.BaseActivity
import app.call.common.LayoutRes
import app.call.common.StringResources
import kotlinx.android.synthetic.main.common_activity_server_down.*
import me.zennerel.core.service.CoreService

class ServerDownActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_server_down)

        showServerMessage()
    }

    private fun showServerMessage() {
        val message = intent.getStringExtra("message")
        if (message == null || message.isEmpty()) {
            tv_info.setText(StringResources.common_server_down)
        } else {
            tv_info.text = message
        }

        btn_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The service is stopped before finishing, so it is ended whenever the user
                // confirms.
                stopService(Intent(this@ServerDownActivity, CoreService::class.java))
                finish()
            }
        })
    }

}
