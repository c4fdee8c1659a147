/*
 * Shows the user's achievements in a two-column grid beneath a collapsing app bar. onCreate
 * creates an AchievementPresenter and calls its showAchievements, and the showAchievements method
 * here sets the count text and the grid from an adapter and list. A compact title, tv_title,
 * appears once the app bar has collapsed by more than the measured height of the nickname title.
 */
package me.zennerel.user.userinfo.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.user_activity_achievement.*
import app.imageurl.BaseActivity
import app.ui.recording.SpacingItemDecoration
import app.util.dip
import me.zennerel.model.data.user.UserAchievement
import me.zennerel.user.R
import app.friend.list.AchievementAdapter
import app.friend.list.AchievementPresenter

class UserAchievementActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {
    /**
     * Pixel height of tv_title_nickname, set after the first layout; it stays 0 until then, so any
     * nonzero offset shows tv_title.
     */
    private var titleHeight: Int = 0
    private var presenter: AchievementPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_achievement)

        setTitle("")
        appbar.addOnOffsetChangedListener(this)
        presenter = AchievementPresenter(this)
        // The listener for measuring titleHeight is added only after this call.
        presenter?.showAchievements()
        // Remember the height of the nickname title once it has been laid out
        appbar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                tv_title_nickname.viewTreeObserver.removeOnGlobalLayoutListener(this)
                titleHeight = tv_title_nickname.height
            }
        })
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // verticalOffset is 0 when expanded and grows negative as the bar collapses; with
        // titleHeight 60, an offset of -61 shows tv_title and -60 hides it.
        if (Math.abs(verticalOffset) > titleHeight) {
            tv_title.visibility = View.VISIBLE
        } else {
            tv_title.visibility = View.GONE
        }
    }

    fun setPresenter(presenter: AchievementPresenter?) {
        // Replaces the presenter created in onCreate.
        this.presenter = presenter
    }

    @SuppressLint("SetTextI18n")
    fun showAchievements(adapter: AchievementAdapter, arrayList: ArrayList<UserAchievement>) {
        // The count comes from the list's size, not from the adapter.
        tv_achievement_count.text = "已获得${arrayList.size}个成就"
        val layoutManager = GridLayoutManager(this, 2)
        val decoration = SpacingItemDecoration()
        // Each item gets 8dp of spacing on all four sides.
        decoration.setOffsets(dip(8), dip(8), dip(8), dip(8))
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rlv_view?.layoutManager = layoutManager
        rlv_view?.adapter = adapter
        rlv_view?.addItemDecoration(decoration)
    }
}
