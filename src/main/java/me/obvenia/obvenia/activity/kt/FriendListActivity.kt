/*
 * Hosts the friend list fragment and an options menu whose three sort entries call into that
 * fragment. It reports a "umeFriendList" event on creation and brackets the visible period with
 * "好友页面" page start and end calls to MobclickAgent. The presenter is created when the activity
 * object is constructed, before onCreate.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.umeng.analytics.MobclickAgent
import me.obvenia.obvenia.R
import me.obvenia.obvenia.fragment.TabFriendFragment
import me.obvenia.obvenia.presenter.kt.FriendListPresenter

class FriendListActivity : BaseActivity() {

    private val presenter: FriendListPresenter

    /**
     * Runs during construction, so the presenter receives an activity whose views and lifecycle
     * have not started yet.
     */
    init {
        presenter = FriendListPresenter(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_friend_list)
        MobclickAgent.onEvent(this, "umeFriendList")
    }

    override fun onResume() {
        // Start and end use the same page name so the analytics tool can pair them into one visit.
        MobclickAgent.onPageStart("好友页面")
        super.onResume()
    }

    override fun onPause() {
        MobclickAgent.onPageEnd("好友页面")
        super.onPause()
    }

    fun setContentTitle(content: String) {
        setTitle(content)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_sort_contact, menu)
        return true
    }

    /**
     * Each sort entry acts only when the hosted fragment is a TabFriendFragment. By the code, call
     * duration calls loadFriends, time calls unloadFriends, and money calls refreshFriends. Any
     * other id, or a missing fragment, does nothing here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.action_sortby_callduration) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_friend_list)
            if (fragment is TabFriendFragment) {
                fragment.loadFriends()
            }
        } else if (id == R.id.action_sortby_time) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_friend_list)
            if (fragment is TabFriendFragment) {
                fragment.unloadFriends()
            }
        } else if (id == R.id.action_sortby_money) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_friend_list)
            if (fragment is TabFriendFragment) {
                fragment.refreshFriends()
            }
        }
        // Returns the base result even when a sort item was handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        super.finish()
    }
}
