/*
 * Group profile screen that only displays data. A lazily built KTGroupExhibitionPresenter receives
 * the four clicks and pushes the group name, announcement, avatar, member count, reputation, feed
 * image, feed text and friends adapter back through the setters here. The text setters accept
 * null, which leaves the TextView empty.
 */
package me.obvenia.obvenia.activity.kt

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import kotlinx.android.synthetic.main.activity_group_exhibition.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.activity.BaseActivity3
import me.obvenia.obvenia.adapter.FriendsAdapter
import me.obvenia.obvenia.presenter.kt.KTGroupExhibitionPresenter

class KTGroupExhibitionActivity : BaseActivity3() {


    /**
     * Created on first access in setupListeners. It takes no lock, since it is touched only from
     * main-thread callbacks.
     */
    val presenter: KTGroupExhibitionPresenter by lazy(LazyThreadSafetyMode.NONE) {
        KTGroupExhibitionPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_exhibition)
        setupListeners()
    }

    /**
     * start() runs after the listeners are bound, so the views it fills are already clickable.
     */
    fun setupListeners() {
        layout_show_more.setOnClickListener { presenter.onShowMoreClick() }
        layout_group_feed.setOnClickListener { presenter.onGroupFeedClick() }
        tv_join_group.setOnClickListener { presenter.onJoinGroupClick() }
        v_group_notice.setOnClickListener { presenter.onGroupNoticeClick() }
        presenter.start()
    }

    fun setGroupAnnouncement(announcement: String?) {
        tv_group_announcement.text = announcement
    }

    fun setGroupName(groupName: String?) {
        tv_group_name.text = groupName
    }

    fun loadGroupAvatar(avatarURL: String?) {
        // Decodes to a Bitmap delivered to a hand-written target rather than the view itself. The
        // request skips the memory cache and keeps only the original source on disk, and the
        // target sets the result on civ_group_avatar.
        Glide.with(this)
                .load(avatarURL)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                            resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
                        civ_group_avatar.setImageBitmap(resource)
                    }

                    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                        super.onLoadFailed(e, errorDrawable)
                        // On failure the default avatar replaces any image shown before.
                        civ_group_avatar.setImageResource(R.drawable.ic_default_avatar)
                    }
                })
    }

    fun showFriendsList(adapter: FriendsAdapter?) {
        // A new vertical layout manager is made on each call, so calling again resets the list's
        // layout and swaps in the given adapter. A null adapter leaves the list empty.
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_friends_list.layoutManager = layoutManager
        recycler_friends_list.adapter = adapter
    }

    fun setGroupMemberCount(count: String?) {
        tv_show_all_members.text = count
    }

    fun showReputation(reputation: String?, reputationValue: Float?) {
        tv_reputation_value.text = reputation
        // The numeric value is kept in the view's tag beside its display text so it can be read
        // back from the view, for example text "4.5" with tag 4.5f.
        tv_reputation_value.tag = reputationValue
    }

    fun loadGroupFeedImage(feedImageURL: String?) {
        Glide.with(this).load(feedImageURL).into(iv_group_feed_flow)
    }

    fun setGroupFeedContent(content: String?) {
        tv_group_feed_content.text = content
    }
}
