package app.buddy.list.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.call.common.UserSession
import app.download.TimeFormatter
import app.imageurl.BaseRecyclerAdapter
import app.imageurl.ImageOptionsProvider
import app.util.dip
import app.util.orDefault
import app.util.setClickInterval
import app.ui.recording.BaseViewHolder
import app.user.popup.CopyAccountPopup
import app.buddy.user.R
import app.friend.list.FriendFeedPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.user_moments_item_detail.view.*
import me.zennerel.common.widget.RichTextView
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsUser
import me.zennerel.model.data.user.UserGender
import me.zennerel.moments.widget.MomentsGridImageView

/**
 * Adapter for the moments feed: one row type whose holder binds each Moment's author, text,
 * location, images, audio, like and comment controls, and forwards every tap to the presenter.
 * Likes are applied to the Moment and the row at once, before the presenter is told.
 */
class MomentsAdapter(context: Context,
                     private val presenter: FriendFeedPresenter) : BaseRecyclerAdapter<Moment, BaseViewHolder>(context), ImageOptionsProvider {

    /**
     * One popup is shared by all rows; each long-press on text replaces it with a new popup.
     */
    private var copyPopup: CopyAccountPopup? = null
    /**
     * One dp in pixels, used for the liker avatars' size and spacing.
     */
    private val unitPx = context.dip(1)
    /**
     * One animator is shared across all rows, so a like on one row cancels a like animation still
     * running on another.
     */
    private var scaleAnimator: AnimatorSet? = null

    /**
     * Passes straight to the ImageOptionsProvider implementation.
     */
    override fun buildImageUrl(imageUrl: String?, visibleSize: Int, context: Context): String {
        return super<ImageOptionsProvider>.buildImageUrl(imageUrl, visibleSize, context)
    }

    override fun createOptions(visibleSize: Int): RequestOptions {
        return super<ImageOptionsProvider>.createOptions(visibleSize)
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): MomentViewHolder {
        val itemView = inflater.inflate(R.layout.user_moments_item_detail, parent, false)
        return MomentViewHolder(itemView)
    }

    /**
     * Other holder types, such as a footer, are left for the base adapter to bind.
     */
    override fun bindDataViewHolder(viewHolder: BaseViewHolder, position: Int) {
        if (viewHolder is MomentViewHolder) {
            viewHolder.bind(position)
        }
    }

    inner class MomentViewHolder(itemView: View) : BaseViewHolder(itemView) {

        fun bind(position: Int) {
            // Position must be a valid index into data at bind time.
            val moment = data[position]
            val momentsUser = moment.user
            if (momentsUser != null) {
                // 更新用户的匿名和归属信息
                momentsUser.isAnonymous = moment.isAnonymous
                momentsUser.isOwner = moment.isOwner
                Glide.with(context).load(buildImageUrl(momentsUser.avatar ?: "", visibleSize = 44, context = context))
                        .apply(this@MomentsAdapter.createOptions()).into(itemView.iv_avatar)
                if (momentsUser.gender == UserGender.MALE.value) {
                    itemView.iv_gender.setImageResource(R.drawable.gender_male)
                } else {
                    itemView.iv_gender.setImageResource(R.drawable.gender_female)
                }
                // 点击头像跳转
                itemView.iv_avatar.setOnClickListener {
                    // A user with a non-empty liveId opens the live room; otherwise the reason
                    // dialog gets the position captured at bind time.
                    if (momentsUser.liveId.isNullOrEmpty()) {
                        presenter.openReasonDialog(position, moment.isOwner, moment.isAnonymous, momentsUser.userId)
                    } else {
                        presenter.openLive(momentsUser.liveId ?: "", "")
                    }
                }
                itemView.tv_name.text = UserSession.formatName(momentsUser.userId, momentsUser.name)
            }
            // createdTime is in seconds. Converting to Long before multiplying keeps the
            // millisecond value from overflowing Int: 1,700,000,000 × 1000 fits only in a Long.
            itemView.tv_create_time.text = TimeFormatter.format(moment.createdTime.toLong() * 1000)
            if (moment.content.isNullOrEmpty()) {
                // An empty or null body hides the text view, and its listeners from an earlier
                // bind stay attached.
                itemView.v_expandable_content.visibility = View.GONE
            } else {
                itemView.v_expandable_content.visibility = View.VISIBLE
                // A missing topic id falls back to orDefault().
                itemView.v_expandable_content.setRichText(moment.topic?.content, moment.topic?.topicId.orDefault(), moment.content)
                itemView.v_expandable_content.richTextView?.setOnRichTextClickListener(object : RichTextView.OnRichTextClickListener {
                    override fun onTopicClick(topicId: Int, text: String) {
                        presenter.openTopic(topicId, text)
                    }

                    override fun onLiveClick(liveId: String) {
                        presenter.openLive(liveId, "")
                    }

                    override fun onActivityClick(text: String) {
                        presenter.openWebView(text)
                    }

                    override fun onUserClick(userId: Int, extData: Any) {
                        // extData must be a MomentsUser, or the cast throws ClassCastException.
                        val user = extData as MomentsUser
                        val isOwner = user.isOwner
                        val isAnonymous = user.isAnonymous
                        // The position is always 0 here, unlike the avatar click.
                        presenter.openReasonDialog(0, isOwner, isAnonymous, userId)
                    }

                    override fun onWebLinkClick(text: String) {
                        presenter.openUrl(text)
                    }
                })
                itemView.v_expandable_content.richTextView?.setOnLongClickListener {
                    // The long-press is always reported as handled, whether or not a popup is
                    // shown.
                    var isLongClickHandled = true
                    if (moment.content == null) {
                        isLongClickHandled = true
                    } else {
                        if (copyPopup != null) {
                            copyPopup = null
                        }
                        copyPopup = CopyAccountPopup(context, moment.content ?: "")
                        copyPopup?.showAt(it)
                    }
                    isLongClickHandled
                }
            }
            if (moment.location.isNullOrEmpty()) {
                itemView.tv_location.visibility = View.GONE
            } else {
                itemView.tv_location.visibility = View.VISIBLE
                itemView.tv_location.text = moment.location
            }
            val images = moment.images
            // A null image list counts as size 0, so the grid is hidden.
            if (images?.size ?: 0 > 0) {
                itemView.giv_moment_images.visibility = View.VISIBLE
                itemView.giv_moment_images.displayImages(moment.images)
                itemView.giv_moment_images.setOnItemClickListener(object : MomentsGridImageView.OnItemClickListener {
                    override fun onItemClick(index: Int) {
                        presenter.openImagePager(moment.images, index)
                    }
                })
            } else {
                // The listener is removed as well, so a recycled row has no handler from an
                // earlier moment.
                itemView.giv_moment_images.setOnItemClickListener(null)
                itemView.giv_moment_images.visibility = View.GONE
            }
            // A count of zero shows a fixed label instead of the number.
            if (moment.commentsTotal > 0) { // 评论
                itemView.tv_comment.text = moment.commentsTotal.toString()
            } else {
                itemView.tv_comment.text = "评论"
            }

            // The moment's current index in data is looked up at click time and passed to the presenter.
            itemView.tv_comment.setOnClickListener { presenter.openMomentDetail(moment, data.indexOfFirst { it === moment }) }
            // indexOfFirst compares by identity and returns -1 when the moment is no longer in
            // data.
            itemView.ll_whole_area.setOnClickListener { presenter.openMomentDetail(moment, data.indexOfFirst { it === moment }) }

            // The icon state comes from comparing the moment's attitude with the presenter's liked
            // value.
            if (moment.attitude == presenter.getLikedAttitude()) {
                showLikedState()
            } else {
                showUnlikedState()
            }
            showLikeCount(moment.likersTotal)
            // The row and the Moment are updated before the presenter request, so the counts show
            // the change at once.
            itemView.rl_like.setClickInterval {
                if (moment.attitude == presenter.getLikedAttitude()) {
                    moment.attitude = presenter.getUnlikedAttitude()
                    // The count never goes below zero: an unlike with likersTotal 0 gives -1,
                    // which is clamped to 0.
                    moment.likersTotal = nonNegative(moment.likersTotal - 1)
                    showUnlikedState()
                    showLikeCount(moment.likersTotal)
                    presenter.unlikeMoment(moment.momentId)
                } else {
                    moment.attitude = presenter.getLikedAttitude()
                    moment.likersTotal = moment.likersTotal + 1
                    // The bounce plays only when liking, not when unliking.
                    playScaleAnimation(itemView.iv_like)
                    showLikedState()
                    showLikeCount(moment.likersTotal)
                    presenter.likeMoment(moment.momentId, moment)
                }
            }

            // Only the moment's owner sees liker avatars. The container is cleared in both
            // branches because a recycled row may still hold avatars from another moment.
            if (!moment.isOwner || moment.likers.isNullOrEmpty()) {
                itemView.rl_likers_container.removeAllViews()
                itemView.rl_likers_container.setOnClickListener(null)
            } else {
                itemView.rl_likers_container.removeAllViews()
                moment.likers?.let {
                    val likerCount = it.size
                    val topCount = 2
                    for (i in 0 until likerCount) {
                        // The loop stops once i passes 2, so at most three avatars are drawn (i =
                        // 0, 1, 2).
                        if (i > topCount) break
                        val user = it[i]
                        // 赞动态默认显示3个头像
                        val likerView = CircleImageView(context)
                        if (i == 0) {
                            // Each avatar is 22dp wide and is placed at a left margin of 5, 16 or
                            // 27dp, so each one overlaps the one before it by 11dp.
                            val headParams = RelativeLayout.LayoutParams(22 * unitPx, 22 * unitPx)
                            headParams.leftMargin = unitPx * 5
                            itemView.rl_likers_container.addView(likerView, headParams)
                        } else if (i == 1) {
                            val likerParams = RelativeLayout.LayoutParams(22 * unitPx, 22 * unitPx)
                            likerParams.leftMargin = unitPx * 16
                            itemView.rl_likers_container.addView(likerView, likerParams)
                        } else {
                            val likerParams = RelativeLayout.LayoutParams(22 * unitPx, 22 * unitPx)
                            likerParams.leftMargin = unitPx * 27
                            itemView.rl_likers_container.addView(likerView, likerParams)
                        }
                        // A null liker still gets a view, and loads a null URL.
                        val imageUrl = user?.avatar
                        Glide.with(context).load(buildImageUrl(imageUrl, visibleSize = 22, context = context))
                                .apply(this@MomentsAdapter.createOptions()).into(likerView)
                    }
                }
                // Tapping the avatar group opens the moment's liker profile view through the
                // presenter.
                itemView.rl_likers_container.setOnClickListener { presenter.openUserProfile(moment) }
            }

            moment.audio.let { audio ->
                if (null == audio) {
                    itemView.ll_moment_voice.visibility = View.GONE
                } else {
                    itemView.ll_moment_voice.visibility = View.VISIBLE
                    // The bar is male-styled only when the author exists and is male; a missing
                    // author falls back to the female style.
                    if (moment.user != null && moment.user!!.gender == UserGender.MALE.value) {
                        itemView.ll_moment_voice.setBackgroundResource(R.drawable.shape_audio_bar_male)
                    } else {
                        itemView.ll_moment_voice.setBackgroundResource(R.drawable.shape_audio_bar_female)
                    }
                    itemView.tv_moment_voice_text.text = audio.content
                    // The length is shown followed by a double-quote mark, for example 12 becomes
                    // 12".
                    itemView.tv_moment_voice_duration.text = "${audio.length}\""
                    itemView.ll_moment_voice.setClickInterval {
                        // The presenter gets the row's download icon, play icon and duration view,
                        // so it can update them during playback.
                        presenter.playAudio(itemView.iv_moment_download, itemView.iv_moment_play, itemView.tv_moment_voice_duration, audio, moment.momentId)
                    }
                }
            }
            itemView.iv_item_more.setOnClickListener {
                // The index is looked up when tapped, not at bind time, and is -1 if the moment
                // has left the list.
                presenter.showDissDialog(moment, data.indexOfFirst { it === moment })
            }
        }

        /**
         * The liked and unliked states change only the icon and the count colour; the count text
         * is set separately by showLikeCount.
         */
        private fun showLikedState() {
            itemView.iv_like.setImageResource(R.drawable.moments_like_selected)
            itemView.tv_like_num.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c8))
        }

        private fun showUnlikedState() {
            itemView.iv_like.setImageResource(R.drawable.moments_like_default)
            itemView.tv_like_num.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c4))
        }

        private fun showLikeCount(likeCount: Int) {
            // Zero or negative counts show a fixed label instead of the number.
            if (likeCount > 0) {
                itemView.tv_like_num.text = likeCount.toString()
            } else {
                itemView.tv_like_num.text = "赞"
            }
        }

        private fun nonNegative(value: Int): Int {
            return if (value < 0) 0 else value
        }
    }

    /**
     * Every data row uses the same view type, 0.
     */
    override fun getDataViewType(position: Int): Int {
        return 0
    }

    /** New moments go on top, before the ones already shown. */
    fun insertMoments(moments: List<Moment>) {
        // New items go in at the front, so every existing row moves down by moments.size
        // positions.
        data.addAll(0, moments)
        // Only the inserted range is notified. Rows already shown are not rebound, but their
        // listeners that look up the index at click time still find the right position.
        notifyItemRangeInserted(0, moments.size)
    }

    /** While the server has more pages the footer shows "loading", otherwise "no more". */
    fun updateHasMore(hasMore: Boolean) {
        // Only the flag is stored; the base adapter decides how the footer uses it.
        isLoadingMore = hasMore
    }

    fun playScaleAnimation(targetView: ImageView) {
        // A running animation is cancelled before the next starts, so only one scale animation
        // runs at a time.
        scaleAnimator?.cancel()
        scaleAnimator = createScaleAnimator(targetView)
        scaleAnimator?.start()
    }

    private fun createScaleAnimator(targetView: ImageView): AnimatorSet {
        val animatorSet = AnimatorSet()
        // The icon starts at 1.5× size and shrinks back to 1.0×, on both axes together.
        val objectAnimatorX1 = ObjectAnimator.ofFloat(targetView, View.SCALE_X, 1.5f, 1.0f)
        val objectAnimatorY1 = ObjectAnimator.ofFloat(targetView, View.SCALE_Y, 1.5f, 1.0f)
        animatorSet.duration = 300
        // 分段的弹跳插值曲线
        animatorSet.interpolator = object : BounceInterpolator() {
            override fun getInterpolation(t: Float): Float {
                // The first segment is the plain parabola 3t²: at t = 0.2 it gives 0.12.
                if (t < 0.3535f) {
                    return curve(t)
                } else if (t < 0.7408f) {
                    // Each later segment is the same parabola with its lowest point moved to
                    // 0.54719, 0.8526 and 1.0435, sitting at 0.7, 0.9 and 0.95. For example, t =
                    // 0.54719 gives exactly 0.7.
                    return curve(t - 0.54719f) + 0.7f
                } else if (t < 0.9644f) {
                    return curve(t - 0.8526f) + 0.9f
                } else {
                    return curve(t - 1.0435f) + 0.95f
                }
            }
        }
        animatorSet.playTogether(objectAnimatorX1, objectAnimatorY1)
        // setTarget makes the set apply to the view passed in, replacing any target the child
        // animators had.
        animatorSet.setTarget(targetView)
        return animatorSet
    }

    /**
     * This steep parabola is the shape of every bounce segment: curve(0.1) = 0.03.
     */
    private fun curve(t: Float): Float {
        return t * t * 3.0f
    }
}
