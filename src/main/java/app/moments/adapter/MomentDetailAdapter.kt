/*
 * Drives the detail screen for one moment as a RecyclerView with a moment row, then either a
 * no-comments tip row or a comment header, one row that hosts a nested comment list, and a
 * load-more footer. A list of row type codes (itemTypes) and a counter (itemCount) are derived
 * from moment, topComment and comments by rebuildItemTypes, and getItemViewType and getItemCount
 * read only those two. rebuildItemTypes only appends, so every caller clears itemTypes first and
 * then notifies the RecyclerView. The moment row binds user, text, images, audio, likes and likers
 * and sends taps to the presenter, while addComment inserts into the nested adapter that the
 * comment row creates.
 */
package app.moments.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.util.orDefault
import app.util.setClickInterval
import app.call.common.UserSession
import app.download.CommonUtils
import app.download.TimeFormatter
import app.moments.ColorRes
import app.moments.DrawableRes
import app.moments.LayoutRes
import app.moments.ViewId
import app.moments.messagebox.MomentsCommentPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import me.zennerel.common.widget.CircleDiffuseImageView
import me.zennerel.common.widget.ExpandableTextView
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsComment
import me.zennerel.model.data.user.UserGender
import me.zennerel.moments.widget.MomentsGridImageView

class MomentDetailAdapter(val context: Context, val presenter: MomentsCommentPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    /**
     * Assigned only in CommentListViewHolder's init, so it stays null until the comment row has
     * been created; the safe calls in addComment then insert nothing.
     */
    var commentsAdapter: CommentListAdapter? = null
    /**
     * Pixel size of one dip from dipToPx, set in init; the likers code multiplies it by dip counts
     * for icon size and offsets.
     */
    private val likerIconDp: Int
    /**
     * setComments stores the caller's list reference, and rebuildItemTypes and clearTopComment
     * change that list in place (inserting the top comment, clearing it).
     */
    var comments: MutableList<MomentsComment>? = null
    var topComment: MomentsComment? = null
    /**
     * Kept equal to itemTypes.size: rebuildItemTypes increments it once per appended type, and
     * reset zeroes both.
     */
    private var itemCount = 0
    var moment: Moment? = null
    var loadMoreEnabled = false
        private set
    // 0: 动态, 1: 无评论, 2: 评论头部, 3: 评论列表, 4: 加载更多
    private val itemTypes = ArrayList<Int>()
    /**
     * Shared by every avatar load: the default avatar stands in while loading, on error and for a
     * null model; disk caching and the load animation are off.
     */
    private val requestOptions = RequestOptions()
            .placeholder(DrawableRes.ic_default_avatar)
            .error(DrawableRes.ic_default_avatar)
            .fallback(DrawableRes.ic_default_avatar)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate()

    /**
     * The property moment already generates a JVM setter taking a Moment, so this function needs
     * another JVM name to avoid a signature clash; Kotlin callers still call setMoment.
     */
    @JvmName("bindMoment")
    fun setMoment(moment: Moment) {
        this.moment = moment
        // Cleared first because rebuildItemTypes appends to itemTypes rather than replacing it.
        itemTypes.clear()
        rebuildItemTypes()
        // Only row 0 is refreshed, even when rebuilding adds or removes the moment row.
        notifyItemChanged(0)
    }

    fun clearMoment() {
        // itemTypes is not rebuilt, so row 0 keeps type 0 and MomentViewHolder.bind skips all work
        // for the null moment.
        this.moment = null
        notifyItemChanged(0)
    }

    fun loadMoreEnabled(loadMoreEnabled: Boolean) {
        // Only stores the flag; the footer reads it when it is next bound, since nothing is
        // notified here.
        this.loadMoreEnabled = loadMoreEnabled
    }

    /**
     * With a moment and two comments this gives types [0, 2, 3, 4] and a count of 4; with a moment
     * and no comments it gives [0, 1] and 2. Without a moment every later row moves up one
     * position.
     */
    fun rebuildItemTypes() {
        itemCount = 0
        if (moment != null) {
            itemCount++
            itemTypes.add(0)
        }
        if (topComment != null) {
            // Puts the top comment first, then drops its later copy. For comments [T, A] with top
            // T, the insert gives [T, T, A] and removeTopCommentDuplicate leaves [T, A], so
            // repeated rebuilds do not pile up copies.
            comments?.add(0, topComment!!)
            removeTopCommentDuplicate()
        }
        // A non-null topComment always takes the comment branch, even when comments is null and
        // the insert above did nothing.
        if (topComment == null && (comments?.size ?: 0) == 0) {
            itemCount++
            itemTypes.add(1)
        } else {
            itemCount++
            itemTypes.add(2)
            itemCount++
            itemTypes.add(3)
            itemCount++
            itemTypes.add(4)
        }
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        // The fallback only applies with no types, and then itemCount is also 0.
        return if (itemTypes.size > 0) itemTypes[position] else super.getItemViewType(position)
    }

    fun clearTopComment() {
        // Only acts while a comment header row exists; it empties the shared comments list and
        // rebuilds, which shows the no-comment tip row.
        if (itemTypes.contains(2)) {
            topComment = null
            comments?.clear()
            itemTypes.clear()
            rebuildItemTypes()
            notifyDataSetChanged()
        }
    }

    /**
     * Index 0 holds the top comment just inserted, so the scan starts at 1 and removes only the
     * first match.
     */
    fun removeTopCommentDuplicate() {
        // The size is read once, and the loop breaks right after removing so it never indexes past
        // the shortened list.
        val size = comments?.size ?: 0
        if (size > 1) {
            for (i in 1 until size) {
                // The fallbacks differ ("" here, "-1" below), so when both ids are absent they
                // never count as a match.
                val topCommentId = topComment?.commentId ?: ""
                val commentId = comments?.get(i)?.commentId ?: "-1"
                if (topCommentId == commentId) {
                    comments?.removeAt(i)
                    break
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header and tip holders use the same layout and differ only in whether the tip text
        // is visible. The footer gets the flag, the comment count and a literal 3.
        when (holder) {
            is MomentViewHolder -> holder.bind(moment, position)
            is CommentHeaderViewHolder -> holder.hideNoCommentTips()
            is NoCommentTipsViewHolder -> holder.showNoCommentTips()
            is FooterViewHolder -> holder.updateFooter(loadMoreEnabled, comments?.size
                    ?: 0, 3)
            is CommentListViewHolder -> holder.bindComments(comments)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> MomentViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_detail, parent, false))
            // Same layout as type 2; the tip's visibility is set when the row is bound.
            1 -> NoCommentTipsViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_detail_comment_header, parent, false))
            2 -> CommentHeaderViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_detail_comment_header, parent, false))
            3 -> CommentListViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_detail_comment, parent, false))
            4 -> FooterViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_layout_load_more, parent, false))
            else -> CommentListViewHolder(LayoutInflater.from(context).inflate(LayoutRes.moments_item_detail_comment, parent, false))
        }
    }

    /**
     * Unlike the other mutators, this does not rebuild, so the adapter shows no rows at all (not
     * even the moment) until setComments or setMoment rebuilds.
     */
    fun reset() {
        topComment = null
        comments?.clear()
        itemCount = 0
        itemTypes.clear()
        notifyDataSetChanged()
    }

    /**
     * When topComment is given, rebuildItemTypes inserts it at the front of the caller's list.
     */
    fun setComments(comments: MutableList<MomentsComment>?, topComment: MomentsComment?) {
        this.topComment = topComment
        this.comments = comments
        itemTypes.clear()
        rebuildItemTypes()
        // The row count can change here, so every row is refreshed.
        notifyDataSetChanged()
    }

    fun addComment(comment: MomentsComment) {
        /**
         * 当前为无评论状态时，清空 items 数据，并以新评论建立评论列表
         */
        if (itemTypes.contains(1)) {
            itemTypes.clear()
            val list: MutableList<MomentsComment> = ArrayList()
            list.add(comment)
            // setComments clears itemTypes again and rebuilds to header, list and footer rows,
            // then refreshes everything.
            setComments(list, null)
        } else {
            // Here the rows already exist, so only the nested adapter changes and itemTypes is
            // left as is.
            val emptyComment = (commentsAdapter?.commentList?.size ?: 0) <= 0
            if (!emptyComment) {
                val commentId = commentsAdapter?.commentList?.get(0)?.commentId ?: "-1"
                // When the first nested comment is the presenter's target comment, the new comment
                // goes in just after it so that comment keeps the first place.
                if (presenter.isTargetComment(commentId)) {
                    commentsAdapter?.insertComment(comment, 1)
                } else {
                    commentsAdapter?.insertComment(comment, 0)
                }
            } else {
                commentsAdapter?.insertComment(comment, 0)
            }
            presenter.updateAudioLevel(1)
        }
    }

    /**
     * Stops an unlike from driving the count below zero: 0 - 1 becomes 0.
     */
    private fun clampNonNegative(value: Int) = if (value < 0) 0 else value

    inner class MomentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up by id on each bind, and the listeners capture this moment and
         * position, so a rebind replaces them.
         */
        fun bind(moment: Moment?, position: Int) {
            if (moment != null) {
                presenter.setFromMessageBox("feed_message_box" == presenter.trackSource)
                // Copies the moment's anonymity and owner flags onto its user object before
                // display.
                moment.user?.isAnonymous = moment.isAnonymous
                moment.user?.isOwner = moment.isOwner
                val displayName = UserSession
                        .formatName(moment.user?.userId ?: 0, moment.user?.name ?: "")
                val src = moment.user?.avatar ?: ""
                Glide
                        .with(context)
                        .load(resolveImageUrl(src, 44, context))
                        .apply(requestOptions)
                        .into(itemView.findViewById<CircleDiffuseImageView>(ViewId.iv_avatar))
                // Any gender value other than UserGender.MALE.value gets the female icon.
                if ((moment.user?.gender ?: 0) == UserGender.MALE.value) {
                    itemView.findViewById<ImageView>(ViewId.iv_gender).setImageResource(DrawableRes.gender_male)
                } else {
                    itemView.findViewById<ImageView>(ViewId.iv_gender).setImageResource(DrawableRes.gender_female)
                }
                // A null or empty liveId hides the live badge and stops the avatar animation;
                // otherwise the badge is shown and the avatar animates.
                if (moment.user?.liveId.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(ViewId.iv_thingLive).visibility = View.GONE
                    if (itemView.findViewById<CircleDiffuseImageView>(ViewId.iv_avatar) is CircleDiffuseImageView) {
                        itemView.findViewById<CircleDiffuseImageView>(ViewId.iv_avatar).stopAnimating()
                    }
                } else {
                    itemView.findViewById<ImageView>(ViewId.iv_thingLive).visibility = View.VISIBLE
                    if (itemView.findViewById<CircleDiffuseImageView>(ViewId.iv_avatar) is CircleDiffuseImageView) {
                        itemView.findViewById<CircleDiffuseImageView>(ViewId.iv_avatar).startAnimating()
                    }
                }
                itemView.findViewById<CircleDiffuseImageView>(ViewId.iv_avatar).setOnClickListener {
                    // liveId is read again at tap time to choose between the profile and the live
                    // room.
                    if (moment.user?.liveId.isNullOrEmpty()) {
                        presenter.openUserProfile(position, moment.isOwner, moment.isAnonymous, moment.user?.userId ?: 0)
                    } else {
                        presenter.openLiveRoom(moment.user?.liveId ?: "")
                    }
                }
                itemView.findViewById<TextView>(ViewId.tv_name).text = displayName
                // createdTime is multiplied by 1000, turning seconds into milliseconds, before
                // formatting.
                itemView.findViewById<TextView>(ViewId.tv_create_time).text = TimeFormatter.formatTime(moment.createdTime * 1000)
                // Only null content hides the text; an empty string still shows the view.
                if (moment.content == null) itemView.findViewById<ExpandableTextView>(ViewId.v_expandable_content).visibility = View.GONE else {
                    itemView.findViewById<ExpandableTextView>(ViewId.v_expandable_content).also {
                        it.visibility = View.VISIBLE
                        it.setRichText(moment.topic?.content, moment.topic?.topicId.orDefault(), moment.content)
                        presenter.bindRichText(it.richTextView, moment.content)
                    }
                }
                // TextUtils.isEmpty hides the location for both null and "".
                if (TextUtils.isEmpty(moment.location)) itemView.findViewById<TextView>(ViewId.tv_location).visibility = View.GONE else {
                    itemView.findViewById<TextView>(ViewId.tv_location).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewId.tv_location).text = moment.location
                }
                val images = moment.images
                if ((images?.size ?: 0) > 0) {
                    itemView.findViewById<MomentsGridImageView>(ViewId.giv_moment_images).also {
                        it.visibility = View.VISIBLE
                        it.displayImages(moment.images)
                        it.setOnItemClickListener(object : MomentsGridImageView.OnItemClickListener {
                            override fun onItemClick(index: Int) {
                                presenter.openImagePager(moment.images, index)
                            }
                        })
                    }
                } else {
                    // The listener is cleared so a recycled grid with no images keeps no earlier
                    // handler.
                    itemView.findViewById<MomentsGridImageView>(ViewId.giv_moment_images).setOnItemClickListener(null)
                    itemView.findViewById<MomentsGridImageView>(ViewId.giv_moment_images).visibility = View.GONE
                }
                // Shows the count when positive, otherwise a fixed label.
                if (moment.commentsTotal > 0) itemView.findViewById<TextView>(ViewId.tv_comment).text = moment.commentsTotal.toString() else itemView.findViewById<TextView>(ViewId.tv_comment).text = "评论"
                if (moment.attitude == 1) {
                    setLikedState(itemView.findViewById(ViewId.iv_like), itemView.findViewById(ViewId.tv_like_num))
                } else {
                    setUnlikedState(itemView.findViewById(ViewId.iv_like), itemView.findViewById(ViewId.tv_like_num))
                }
                setLikeText(itemView.findViewById(ViewId.tv_like_num), moment.likersTotal)
                // The UI and likersTotal change before the presenter call. Unliking calls
                // unlikeMoment, liking calls trackLike.
                itemView.findViewById<LinearLayout>(ViewId.rl_like).setClickInterval {
                    if (moment.attitude == 1) {
                        moment.attitude = 0
                        setUnlikedState(itemView.findViewById(ViewId.iv_like), itemView.findViewById(ViewId.tv_like_num))
                        // With likersTotal 1, unliking shows the label (count 0) and stores 0.
                        setLikeText(itemView.findViewById(ViewId.tv_like_num), clampNonNegative(moment.likersTotal - 1))
                        moment.likersTotal = clampNonNegative(moment.likersTotal - 1)
                        presenter.unlikeMoment(moment.momentId)
                    } else {
                        // The animator is held by the presenter; any running one is cancelled
                        // before a new bounce starts on this icon.
                        presenter.ivAnimator?.cancel()
                        presenter.ivAnimator = presenter.createBounceAnimator(itemView.findViewById(ViewId.iv_like))
                        presenter.ivAnimator?.start()
                        moment.attitude = 1
                        setLikedState(itemView.findViewById(ViewId.iv_like), itemView.findViewById(ViewId.tv_like_num))
                        // With likersTotal 0, liking shows "1" and stores 1 before likeAndTrack
                        // runs.
                        setLikeText(itemView.findViewById(ViewId.tv_like_num), moment.likersTotal + 1)
                        moment.likersTotal = moment.likersTotal + 1
                        presenter.likeAndTrack(moment.momentId, moment)
                    }
                }
                val likers = moment.likers
                // Likers show only on the owner's own moment with a non-empty list, and at most
                // three icons are drawn.
                if (moment.isOwner && !likers.isNullOrEmpty()) {
                    // Cleared first because a recycled row may still hold icons from an earlier
                    // bind.
                    itemView.findViewById<FrameLayout>(ViewId.rl_likers_container).removeAllViews()
                    moment.likers?.apply {
                        var i = 0
                        while (i < this.size && i < 3) {
                            val user = this[i]
                            val civ = CircleImageView(context)
                            // Offsets of 5, 16 and 27 dip step by 11 on 22-dip icons, so each icon
                            // covers half of the one before it.
                            val margin: Int = when (i) {
                                0 -> 5
                                1 -> 16
                                else -> 27
                            }
                            // If dipToPx of 1 returned 3, each icon would be 66 px square and the
                            // third would sit 81 px from the left.
                            val lp = FrameLayout.LayoutParams(likerIconDp * 22, likerIconDp * 22)
                            lp.leftMargin = likerIconDp * margin
                            itemView.findViewById<FrameLayout>(ViewId.rl_likers_container).addView(civ, lp)
                            Glide
                                    .with(context)
                                    .load(resolveImageUrl(user?.avatar, 22, context))
                                    .apply(requestOptions)
                                    .into(civ)

                            i++
                        }
                    }
                    itemView.findViewById<FrameLayout>(ViewId.rl_likers_container).setOnClickListener { presenter.openLikeList(moment) }
                } else {
                    // With no likers shown, both the icons and the tap handler are removed.
                    itemView.findViewById<FrameLayout>(ViewId.rl_likers_container).removeAllViews()
                    itemView.findViewById<FrameLayout>(ViewId.rl_likers_container).setOnClickListener(null)
                }
                if (moment.audio == null) itemView.findViewById<LinearLayout>(ViewId.ll_moment_voice).visibility = View.GONE else {
                    itemView.findViewById<LinearLayout>(ViewId.ll_moment_voice).visibility = View.VISIBLE
                    // The male value gets the male bar; a null user or any other gender gets the
                    // female bar.
                    if (moment.user != null && moment.user?.gender == UserGender.MALE.value) itemView.findViewById<LinearLayout>(ViewId.ll_moment_voice).setBackgroundResource(DrawableRes.shape_audio_bar_male) else itemView.findViewById<LinearLayout>(ViewId.ll_moment_voice).setBackgroundResource(DrawableRes.shape_audio_bar_female)
                    itemView.findViewById<TextView>(ViewId.tv_moment_voice_text).text = moment.audio?.content.orDefault()
                    // The length is followed by a double quote mark, so 12 shows as 12".
                    itemView.findViewById<TextView>(ViewId.tv_moment_voice_duration).text = moment.audio?.length.toString() + "\""
                }
                itemView.findViewById<ImageView>(ViewId.iv_item_more).setOnClickListener {
                    presenter.showMomentMenu(true, moment, position)
                }
                // This listener is set even when the voice bar is hidden; the presenter gets the
                // download, play and duration views to update.
                itemView.findViewById<LinearLayout>(ViewId.ll_moment_voice).setClickInterval {
                    presenter.playMomentVoice(itemView.findViewById(ViewId.iv_moment_download),
                            itemView.findViewById(ViewId.iv_moment_play),
                            itemView.findViewById(ViewId.tv_moment_voice_duration),
                            moment.audio, moment.momentId)
                }
                // Tapping the comment count or anywhere else on the row resets the reply target.
                itemView.findViewById<TextView>(ViewId.tv_comment).setOnClickListener {
                    presenter.resetReplyTarget()
                }
                itemView.setOnClickListener {
                    presenter.resetReplyTarget()
                }
            }
        }
    }

    /**
     * Liked look: selected icon with color c8 on the count text.
     */
    private fun setLikedState(imageView: ImageView, textView: TextView) {
        imageView.setImageResource(DrawableRes.moments_like_selected)
        textView.setTextColor(ContextCompat.getColor(context, ColorRes.zennerel_color_c8))
    }

    /**
     * Unliked look: default icon with color c4 on the count text.
     */
    private fun setUnlikedState(imageView: ImageView, textView: TextView) {
        imageView.setImageResource(DrawableRes.moments_like_default)
        textView.setTextColor(ContextCompat.getColor(context, ColorRes.zennerel_color_c4))
    }

    private fun setLikeText(textView: TextView, count: Int) {
        // A zero or negative count shows a fixed label instead of a number.
        if (count > 0) textView.text = count.toString() else textView.text = "赞"
    }

    inner class CommentHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Type 2 row: comments exist, so the shared layout's no-comment tip is hidden.
         */
        fun hideNoCommentTips() {
            itemView.findViewById<TextView>(ViewId.tv_no_comment_tips).visibility = View.GONE
        }

    }

    inner class NoCommentTipsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Type 1 row: no comments, so the same tip is shown.
         */
        fun showNoCommentTips() {
            itemView.findViewById<TextView>(ViewId.tv_no_comment_tips).visibility = View.VISIBLE
        }
    }

    inner class CommentListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View
        fun bindComments(comments: List<MomentsComment>?) {
            // Passes the comment list and the presenter's momentId to the nested adapter.
            commentsAdapter?.setComments(comments, presenter.momentId)
        }

        init {
            view = itemView
            itemView.findViewById<RecyclerView>(ViewId.rcv_moment_comment).layoutManager = LinearLayoutManager(view.context)
            // Every new holder of this type makes a new CommentListAdapter and replaces the outer
            // commentsAdapter, so addComment always works on the most recently created one.
            commentsAdapter = CommentListAdapter(view.context, presenter)
            itemView.findViewById<RecyclerView>(ViewId.rcv_moment_comment).adapter = commentsAdapter
        }
    }

    init {
        // Runs after the property initializers above, and only once a Context exists to compute
        // the pixel size from.
        likerIconDp = CommonUtils.dipToPx(context, 1f)
    }
}
