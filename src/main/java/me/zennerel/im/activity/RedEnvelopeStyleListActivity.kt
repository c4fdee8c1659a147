/*
 * Lets the user pick an envelope style and icon for a red envelope. The list comes in the
 * launching intent's "envelopeList" extra, and the screen closes at once when it is missing or
 * empty. Otherwise a vertical list shows the items, and the first pick returns its envelope and
 * icon positions as RESULT_OK extras, then finishes.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import app.im.chat.R
import app.im.chat.invite.RedEnvelopeStyleAdapter
import app.imageurl.BaseActivity
import kotlinx.android.synthetic.main.im_activity_red_envelope_style_list.*

/**
 * 发红包时列表显示信件样式和图标样式
 */
internal class RedEnvelopeStyleListActivity : BaseActivity() {

    companion object {};

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_red_envelope_style_list)
        setTitle(R.string.title_red_envelope_style)

        val packets = intent.getParcelableArrayListExtra<Parcelable>("envelopeList")
        // Return is needed after finish so the list is not set up without data; the caller then
        // gets no RESULT_OK.
        if (packets.isNullOrEmpty()) {
            finish()
            return
        }
        v_recycler_packets.setHasFixedSize(true)
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        v_recycler_packets.layoutManager = manager
        // The callback gets the chosen envelope index and icon index, which the caller reads back
        // under the two extra keys below.
        v_recycler_packets.adapter = RedEnvelopeStyleAdapter(this, packets) { packIndex, iconIndex ->
            val result = Intent()
            result.putExtra("selectedEnvelopePosition", packIndex)
            result.putExtra("selectedIconPosition", iconIndex)
            setResult(android.app.Activity.RESULT_OK, result)
            finish()
        }
    }
}
