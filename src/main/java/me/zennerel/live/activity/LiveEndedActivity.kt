/*
 * Shows the screen after a live broadcast ends. onCreate goes full screen under a status bar
 * color, inflates the layout and has the presenter load data. setupView, bindOwner,
 * updateLikeButton and requestCallGreeting fill the views and attach click handlers. Every click
 * goes back into the presenter, except close, which finishes the activity. The presenter is
 * disposed in onDestroy.
 */
package me.zennerel.live.activity

import android.os.Bundle
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.live.index.LiveEndRecommendAdapter
import app.live.presenter.LiveEndedPresenter
import app.service.ServiceRegistry
import app.ui.recording.SpacingItemDecoration
import app.util.dip
import app.util.layoutFullScreen
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.live_activity_ended.*
import me.zennerel.live.widget.NoScrollGridLayoutManager
import me.zennerel.model.data.user.UserRelationship

/**
 * 直播结束页面.
 */
class LiveEndedActivity : BaseActivity() {

    /**
     * Created without locking on first access, which is initData in onCreate; later calls from the
     * click handlers reuse that one instance.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { LiveEndedPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreen(R.color.live_status_bar_alpha)
        // The layout is set before initData so the synthetic view properties used by the binding
        // methods resolve to inflated views.
        setContentView(R.layout.live_activity_ended)
        presenter.initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so the presenter is released only once the activity has
        // finished its own teardown.
        presenter.dispose()
    }

    fun setupView(liveEndRecommendAdapter: LiveEndRecommendAdapter?) {
        // 设置推荐列表
        rlv_live_end_recommend.adapter = liveEndRecommendAdapter
        // Span count 2 lays the recommendations out in two columns.
        val layoutManager = NoScrollGridLayoutManager(this, 2)
        rlv_live_end_recommend.layoutManager = layoutManager
        // 设置不可滚动
        layoutManager.setScrollEnabled(false)
        val itemDecoration = SpacingItemDecoration()
        // Spacing values are given in dp (4 and 3) and converted to pixels through dip for the
        // current screen density.
        itemDecoration.setSpacing(dip(4), dip(3), dip(4), dip(3))
        rlv_live_end_recommend.addItemDecoration(itemDecoration)
    }

    internal fun updateLikeButton(ownerId: Int, relationStatus: Int) {
        // Only the five listed relationship values switch the button to view-profile; any other
        // value, including one not in this list, shows the like button.
        when (relationStatus) {
            UserRelationship.FRIEND.value, UserRelationship.FRIEND_BLOCK.value,
            UserRelationship.FOLLOWEE.value, UserRelationship.FRIEND_BE_BLOCKED.value,
            UserRelationship.FRIEND_BLOCK_INTER.value -> showViewProfileButton(ownerId)
            else -> {
                tv_like_or_not.text = "喜欢"
                // Setting a new listener replaces the old one, so repeated updates leave one
                // handler on the button.
                tv_like_or_not.setOnClickListener {
                    presenter.handleRelationshipStatus()
                }
            }
        }
    }

    internal fun bindOwner(avatar: String?, ownerId: Int, ownerName: String?) {
        Glide.with(this)
                .load(getAvatarUrl(avatar, 60, this))
                .apply(ImageOptionsProvider.placeholderOptions(this))
                .into(civ_avatar_live_end)
        tv_live_end_owner_name.text = ownerName
        // 查看主播页面
        civ_avatar_live_end.setOnClickListener { presenter.openOwnerChat(ownerId) }
        // 设置关闭按钮
        iv_live_end_close.setOnClickListener {
            finish()
        }
    }

    internal fun requestCallGreeting(ownerId: Int, nickname: String?) {
        // When no IM service is registered the safe call does nothing and no dialog appears;
        // otherwise sendCallGreeting is passed as the dialog's callback.
        ServiceRegistry.imService?.showImDialog(this, ownerId, nickname, null, ::sendCallGreeting)
    }

    /**
     * Forwards four of the five callback arguments; messageId is not passed on.
     */
    private fun sendCallGreeting(userId: Int, message: String, sign: String?, interactionType: Int, messageId: String?) {
        presenter.sendVoiceGreeting(userId, message, sign, interactionType)
    }

    internal fun showViewProfileButton(ownerId: Int) {
        tv_like_or_not.text = "查看主页"
        // Replaces both the text and the listener, so whatever handler an earlier updateLikeButton
        // set is dropped.
        tv_like_or_not.setOnClickListener {
            presenter.openOwnerChat(ownerId)
        }
    }
}
