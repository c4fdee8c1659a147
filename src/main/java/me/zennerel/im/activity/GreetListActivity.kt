/*
 * Shows the greetings list and acts as the view for a GreetListPresenter, which is built lazily
 * with this activity on first use and receives each lifecycle step: initView on create, resetView
 * on every resume, onActivityResult and release on destroy. The public methods only change widgets
 * (adapter and refresh listeners, refresh spinner, empty image, like and message banners, dislike
 * dialog) and are called by code holding this activity. Pull-to-refresh and load-more both go back
 * to the presenter. Every close of the screen runs through the overridden finish, so tracking is
 * logged once per exit.
 */
package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.im.chat.R
import app.im.chat.invite.GreetAdapter
import app.chat.session.GreetListPresenter
import app.imageurl.BaseActivity
import app.im.common.dialog.DissDialog
import app.service.ServiceRegistry
import app.util.setClickInterval
import kotlinx.android.synthetic.main.im_activity_greet_list.*

class GreetListActivity : BaseActivity() {

    // Created on first access in onCreate; NONE skips locking, so every access must stay on the
    // main thread.
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { GreetListPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_greet_list)
        setTitle(R.string.im_title_greet_list)

        presenter.initView()
        // Opens a profile through the user service, and does nothing if no service is registered,
        // then closes this screen, which also triggers the tracking call in finish.
        fl_greeting_like_num.setClickInterval {
            ServiceRegistry.userService?.openUserProfileById(this, 2)
            finish()
        }

        // Only turns the spinner on; fetching is left to the list's refresh handling or to the
        // presenter.
        fl_greeting_new_msg.setClickInterval {
            startRefreshing()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.resetView()
    }

    // Tracking goes before super.finish so it is sent for back presses, banner taps and any other
    // close.
    override fun finish() {
        presenter.trackGreetClick(0, 2)
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    // The adapter comes from the caller. Pull-down passes true to refreshGreets and load-more
    // passes false, so one presenter method serves both paths.
    fun setUpView(greetingListAdapter: GreetAdapter) {
        swipe_table_layout.setColorSchemeResources(
            R.color.schemeColor1, R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4
        )
        swipe_table_layout.setAdapter(greetingListAdapter)
        swipe_table_layout.setOnRefreshListener {
            presenter.refreshGreets(true)
        }
        swipe_table_layout.setOnLoadMoreListener {
            presenter.refreshGreets(false)
        }
    }

    // The dialog's callback always passes true for reportGreet, so confirming it both dislikes and
    // reports.
    fun showCustomDialog(type: Int, title: String?) {
        val fragment = DissDialog.Factory.create(type, title)
        fragment.onDissClickListener = { dgId, content, reasonType, reason ->
            sendGreeting(dgId, content, reasonType, true, reason)
        }
        addFragment(fragment, "custom")
    }

    // dissGreet runs for every call. reportGreet runs only when the flag is set and comes after
    // the dislike.
    fun sendGreeting(dgId: Int, content: String, reasonType: Int, reportGreet: Boolean, reason: String?) {
        presenter.dissGreet(dgId, reasonType, reportGreet, reason)
        if (reportGreet) {
            presenter.reportGreet(dgId, content, reasonType)
        }
    }

    fun stopRefreshing() {
        // Safe calls make these helpers do nothing when the view lookup returns null.
        swipe_table_layout?.isRefreshing = false
    }

    fun startRefreshing() {
        swipe_table_layout?.isRefreshing = true
    }

    fun showEmptyView() {
        iv_empty?.visibility = View.VISIBLE
    }

    fun hideEmptyView() {
        iv_empty?.visibility = View.GONE
    }

    // Any count above zero shows the banner with the formatted text, so 3 shows a line built with
    // 3. Zero or below hides it.
    fun showNewLikeCount(num: Long) {
        if (num > 0) {
            fl_greeting_like_num.visibility = View.VISIBLE
            tv_greeting_like_num.text = getString(R.string.im_greet_new_like_notification, num)
        } else {
            fl_greeting_like_num.visibility = View.GONE
        }
    }

    fun showNewMessageCount(num: Int) {
        if (num > 0) {
            fl_greeting_new_msg.visibility = View.VISIBLE
            tv_greeting_new_msg.text = getString(R.string.im_greet_new_message_count, num)
        } else {
            fl_greeting_new_msg.visibility = View.GONE
        }
    }
}
