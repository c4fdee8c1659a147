/*
 * Shows a user list screen that records analytics page start and end around resume and pause. Its
 * filter menu item and updateFilter both hand work to OnlinePresenter. Every finish posts a
 * refresh event on the app event bus.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.umeng.analytics.MobclickAgent
import me.obvenia.obvenia.AppEventBus
import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.OnlinePresenter

class OnlineActivity : BaseActivity() {

    /**
     * Built eagerly when the activity instance is created, before onCreate and setContentView run.
     */
    private val presenter = OnlinePresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online)
        MobclickAgent.onEvent(this,"umeOnline")
    }

    override fun onResume() {
        MobclickAgent.onPageStart("陌生人列表")
        super.onResume()
    }

    override fun onPause() {
        MobclickAgent.onPageEnd("陌生人列表")
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_filter_user, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_filter){
            presenter.showFilterDialog()
        }
        // Super is called even after the filter item is handled, so the return value is always
        // super's.
        return super.onOptionsItemSelected(item)
    }

    fun updateFilter(gender: Int, online: Int){
        presenter.updateFilter(gender, online)
    }

    override fun finish() {
        // Posted before super.finish() on every finish call, whatever path leads here.
        AppEventBus.getInstance().post("refresh:avatars")
        super.finish()
    }

}
