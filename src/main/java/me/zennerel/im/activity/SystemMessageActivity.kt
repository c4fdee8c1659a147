/*
 * Shows system messages with a layout-drawn header instead of the base toolbar, acting as the view
 * for a SystemMessagePresenter. onCreate starts the presenter before the views are wired, and
 * onDestroy destroys it. The presenter gets the adapter in through setupRecyclerView and can
 * scroll, show the unread badge, switch pull-to-refresh on or off, stop the spinner and copy text.
 * Header taps go to one click handler that routes back, help and feedback. Permission results go
 * to the presenter under the "contact_us" tag.
 */
package me.zennerel.im.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.im.chat.R
import app.im.chat.invite.SystemMessageAdapter
import app.im.chat.session.SystemMessagePresenter
import app.imageurl.BaseActivity
import app.call.common.ChannelUtil
import kotlinx.android.synthetic.main.im_activity_system_message.*

class SystemMessageActivity : BaseActivity(), View.OnClickListener {

    private val presenter by lazy(LazyThreadSafetyMode.NONE) { SystemMessagePresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_system_message)
        presenter.start()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    private fun initView() {
        setTitle(R.string.title_system_message)
        // The channel check picks one of two help icons; the click handling is the same for both.
        if (ChannelUtil.showNewHelpStyle()) {
            iv_settings.setImageResource(R.drawable.toolbar_menu_help2)
        } else {
            iv_settings.setImageResource(R.drawable.toolbar_menu_help)
        }
        ll_navigation.setOnClickListener(this)
        iv_settings.setOnClickListener(this)
        tv_feedback.setOnClickListener(this)

        swipe_table_layout.setColorSchemeResources(
            R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4
        )

        with(recycler_messages) {
            setHasFixedSize(true)
            val manager = LinearLayoutManager(this@SystemMessageActivity)
            manager.orientation = LinearLayoutManager.VERTICAL
            // Items are laid out from the bottom, so the last message stays in view when the list
            // is short or first shown.
            manager.stackFromEnd = true
            layoutManager = manager
        }
        // Pull-to-refresh stays off until enableRefresh is called; once on, a pull calls
        // presenter.refresh.
        swipe_table_layout.isEnabled = false

        swipe_table_layout.setOnRefreshListener {
            presenter.refresh()
        }
    }

    fun scrollToMessage(position: Int) {
        recycler_messages?.scrollToPosition(position)
    }

    fun setupRecyclerView(adapter: SystemMessageAdapter?) {
        recycler_messages.adapter = adapter
    }

    // Zero or negative hides the badge; 1 to 99 shows the number, so 42 shows "42"; anything
    // above, such as 150, shows "99+".
    fun showUnreadCount(unreadCount: Long) {
        when {
            unreadCount <= 0 -> tv_unread_message.visibility = View.GONE
            unreadCount <= 99 -> {
                tv_unread_message.visibility = View.VISIBLE
                tv_unread_message.text = unreadCount.toString()
            }
            unreadCount > 99 -> {
                tv_unread_message.visibility = View.VISIBLE
                tv_unread_message.text = "99+"
            }
        }
    }

    fun disableRefresh() {
        swipe_table_layout?.isEnabled = false
    }

    fun enableRefresh() {
        swipe_table_layout?.isEnabled = true
    }

    fun stopRefreshing() {
        swipe_table_layout?.isRefreshing = false
    }

    // A null view or an unlisted id falls through the when, so nothing happens.
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_navigation -> {
                onBackPressed()
            }
            R.id.iv_settings -> {
                presenter.openSettings()
            }
            R.id.tv_feedback -> {
                presenter.openFeedback()
            }
        }
    }

    // Sets a plain-text clip with a null label, replacing whatever the clipboard held.
    fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(null, text)
        clipboard.primaryClip = clip
    }

    // The presenter gets this activity and the fixed "contact_us" tag along with the raw request
    // data, and handles the grant result itself.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter.onPermissionsResult(this, "contact_us", requestCode, permissions, grantResults)
    }
}
