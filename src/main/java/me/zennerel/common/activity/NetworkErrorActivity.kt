/*
 * Shows a network-help screen with a bold heading and a button that asks a ContactHelper to reach
 * customer service; permission results are passed to that helper under the "contact_us" key.
 */
package me.zennerel.common.activity

import android.os.Bundle
import android.widget.TextView
import app.call.base.helper.ContactHelper
import app.imageurl.BaseActivity
import app.call.common.R

class NetworkErrorActivity : BaseActivity() {

    private var helper: ContactHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_network_error)
        setTitle(R.string.title_network_help)
        helper = ContactHelper(this)
        val textView = findViewById<TextView>(R.id.tv_offline_title)
        val paint = textView.paint
        paint.isFakeBoldText = true
        findViewById<TextView>(R.id.tv_contact_service).setOnClickListener { helper?.contactService() }
    }

    /**
     * Without calling super, every permission result from this screen goes only to the helper.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        helper?.onPermissionResult(this, "contact_us", requestCode, permissions, grantResults)
    }

}
