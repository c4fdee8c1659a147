/*
 * Binds a feed of moments to a RecyclerView and can put an optional entry row above the data rows.
 * While that row shows, getItemCount, getItemViewType and onBindViewHolder shift every position by
 * one before calling the base adapter, so the data rows see plain data indexes.
 * DetailViewHolder.bind fills one row from the Moment at that index and sends taps on avatar,
 * images, comments, menu, voice and likers to the presenter. Liking or unliking changes the Moment
 * object and the row at once, and only then calls the presenter.
 */
package app.moments.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.imageurl.BaseRecyclerAdapter
import app.imageurl.ImageOptionsProvider
import app.util.orDefault
import app.util.setClickInterval
import app.ui.recording.BaseViewHolder
import app.call.common.UserSession
import app.download.CommonUtils
import app.download.TimeFormatter
import app.core.moments.R
import app.moments.messagebox.MomentFeedPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.min
import me.zennerel.common.widget.CircleDiffuseImageView
import me.zennerel.common.widget.ExpandableTextView
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.user.UserGender
import me.zennerel.moments.widget.MomentsGridImageView

/**
 * selfMode changes binding: live badge and avatar animation are left untouched, and each bind sets
 * the presenter's feed type to 3. onReady becomes the entry row's tap handler; when it is null the
 * entry row can never appear.
 */
class MomentsDetailAdapter(
        ctx: Context,
        val presenter: MomentFeedPresenter,
        val selfMode: Boolean = false,
        onReady: (() -> Unit)? = null)
: BaseRecyclerAdapter<Moment, BaseViewHolder>(ctx), ImageOptionsProvider {
    /**
     * Shared by the author avatar and the liker avatars. One default avatar drawable covers the
     * placeholder, error and fallback cases, disk caching is off and crossfade is skipped.
     */
    private val requestOptions = RequestOptions()
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .fallback(R.drawable.ic_default_avatar)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
            .dontAnimate()

    /**
     * Pixels in one dp, computed once from the construction context. Liker avatar sizes and
     * margins are multiples of it; at a density of 3, a 22 dp avatar is 66 px.
     */
    private var dpUnit: Int = CommonUtils.dipToPx(context, 1f)
    var itemList = ArrayList<String>()

    init {
        // Set on the base adapter during construction, before any row is bound.
        loadMoreThreshold = 3
    }

    /**
     * The entry row on top of the feed (shown by showEmpty) whose tap runs onReady. Data rows sit
     * one position lower while it shows.
     */
    private var entryShown = false
    /**
     * Kept non-null only when a handler was given; showEmpty checks this before showing the row.
     */
    private val onEntryClick = onReady

    /**
     * Runs once at most: a later call returns early, and so does a call with no handler. A full
     * refresh is needed because every data row moves down one position.
     */
    fun showEmpty() {
        if (onEntryClick == null || entryShown) return
        entryShown = true
        notifyDataSetChanged()
    }

    /** Puts a new moment on top of the feed, under the entry row when withEntry is set. */
    fun addMoment(moment: Moment, withEntry: Boolean) {
        // The entry row is shown first, so the new moment lands at data index 0 and adapter
        // position 1. Without withEntry it takes position 0, or position 1 if the entry row
        // already shows.
        if (withEntry) showEmpty()
        data.add(0, moment)
        // A full refresh rebinds every row. This matters because each row's click listeners
        // capture the pos they were bound with, and all of those indexes grow by one after the
        // insert.
        notifyDataSetChanged()
    }

    /**
     * Maps adapter positions to data indexes; with the entry row showing, adapter position 3 is
     * data index 2.
     */
    private fun entryOffset() = if (entryShown) 1 else 0

    override fun getItemCount(): Int = super.getItemCount() + entryOffset()

    /**
     * Position 0 is the entry row only while it shows. Every other position is shifted before the
     * base adapter picks a type, so data rows get the type from getDataViewType.
     */
    override fun getItemViewType(position: Int): Int {
        if (entryShown && position == 0) return ENTRY_TYPE
        return super.getItemViewType(position - entryOffset())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // The entry view has no data to bind, so its tap handler is attached once here and the
        // holder is a plain BaseViewHolder.
        if (viewType == ENTRY_TYPE) {
            val v = inflater.inflate(R.layout.moments_item_call_entry, parent, false)
            v.setClickInterval { onEntryClick?.invoke() }
            return BaseViewHolder(v)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // The entry row is skipped, so the base adapter is never handed index -1. Data rows reach
        // it with the shifted index.
        if (entryShown && position == 0) return
        super.onBindViewHolder(holder, position - entryOffset())
    }

    override fun bindDataViewHolder(holder: BaseViewHolder, pos: Int) {
        // Only detail rows are bound; any other holder type is ignored.
        if (holder is DetailViewHolder) {
            holder.bind(pos)
        }
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val v = inflater.inflate(R.layout.moments_item_detail, parent, false)
        return DetailViewHolder(v)
    }

    /**
     * Every data row uses type 0. This must stay different from ENTRY_TYPE so onCreateViewHolder
     * can tell the two kinds of row apart.
     */
    override fun getDataViewType(pos: Int): Int {
        return 0
    }

    fun release() {}

    companion object {
        private const val ENTRY_TYPE = 1
    }

    private fun applyLikedStyleTo(iconView: ImageView, countView: TextView) {
        iconView.setImageResource(R.drawable.moments_like_selected)
        countView.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c8))
    }

    private fun applyUnlikedStyleTo(iconView: ImageView, countView: TextView) {
        iconView.setImageResource(R.drawable.moments_like_default)
        countView.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c4))
    }

    /**
     * A positive count is shown as a number. Zero or less shows a fixed label instead.
     */
    private fun setLikeCountText(countView: TextView, likers: Int) {
        if (likers > 0) {
            countView.text = likers.toString()
        } else {
            countView.text = "赞"
        }
    }

    /**
     * Keeps like counts from going below zero when a moment is unliked.
     */
    private fun nonNegative(v: Int): Int = if (v < 0) 0 else v

    inner class DetailViewHolder(itemView: View) : BaseViewHolder(itemView) {

        /**
         * pos is a data index, not an adapter position. Listeners set here capture pos and this
         * Moment, so they act on what was bound until the row is bound again.
         */
        fun bind(pos: Int) {
            val moment = data[pos]
            // An id is appended each time a row binds, so a row that rebinds adds its id again.
            itemList.add(moment.momentId.orDefault())
            // Copies the moment's anonymous and owner flags onto its user object, changing the
            // shared model.
            moment.user?.isAnonymous = moment.isAnonymous
            moment.user?.isOwner = moment.isOwner
            // A missing user is formatted as id 0 with an empty name.
            val userName = UserSession.formatName(moment.user?.userId ?: 0, moment.user?.name ?: "")
            if (selfMode) {
                presenter.setFeedType(3)
            }

            val avatar = moment.user?.avatar ?: ""

            Glide
                    .with(context)
                    .load(avatarUrl(avatar, 44, context))
                    .apply(requestOptions)
                    .into(itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar))
            // Only the male value gets the male icon. Every other value, and a missing user (read
            // as 0), gets the female icon.
            when (moment.user?.gender ?: 0) {
                UserGender.MALE.value -> {
                    itemView.findViewById<ImageView>(R.id.iv_gender).setImageResource(R.drawable.gender_male)
                }
                else -> {
                    itemView.findViewById<ImageView>(R.id.iv_gender).setImageResource(R.drawable.gender_female)
                }
            }
            // The live badge and the avatar ripple turn on only when the user has a non-empty
            // liveId. In self mode both are left as they are.
            if (!selfMode) {
                if (moment.user?.liveId.isNullOrEmpty()) {
                    itemView.findViewById<ImageView>(R.id.iv_thingLive).visibility = View.GONE
                    if (itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar) is CircleDiffuseImageView) {
                        itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar).stopAnimating()
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.iv_thingLive).visibility = View.VISIBLE
                    if (itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar) is CircleDiffuseImageView) {
                        itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar).startAnimating()
                    }
                }
            }
            // The avatar opens the user's live room when liveId is set, and the profile otherwise.
            itemView.findViewById<CircleDiffuseImageView>(R.id.iv_avatar).setOnClickListener {
                if (moment.user?.liveId.isNullOrEmpty()) {
                    presenter.openUserProfile(pos, moment.isOwner, moment.isAnonymous, moment.user?.userId ?: 0)
                } else {
                    presenter.openLiveRoom(moment.user?.liveId ?: "")
                }
            }
            itemView.findViewById<TextView>(R.id.tv_name).text = userName
            // createdTime is in seconds and is turned into milliseconds, so 90 becomes 90000.
            itemView.findViewById<TextView>(R.id.tv_create_time).text = TimeFormatter.formatTime(moment.createdTime * 1000)

            // Only null content hides the text block; empty content still shows it.
            if (moment.content == null) {
                itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).visibility = View.GONE
            } else {
                itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).visibility = View.VISIBLE
                itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).setRichText(moment.topic?.content, moment.topic?.topicId.orDefault(), moment.content)
                presenter.bindRichText(itemView.findViewById<ExpandableTextView>(R.id.v_expandable_content).richTextView, moment.content)
            }

            // The location is hidden when it is null or empty.
            if (TextUtils.isEmpty(moment.location)) {
                itemView.findViewById<TextView>(R.id.tv_location).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tv_location).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_location).text = moment.location
            }
            // A null or empty image list hides the grid. The else branch also clears the listener,
            // so a recycled row can't open the previous moment's images.
            if (moment.images?.size ?: 0 > 0) {
                itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).visibility = View.VISIBLE
                itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images)
                        .displayImages(moment.images)
                itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images)
                        .setOnItemClickListener(object : MomentsGridImageView.OnItemClickListener {
                            override fun onItemClick(position: Int) {
                                presenter.openImagePager(moment.images, position)
                            }
                        })
            } else {
                itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).setOnItemClickListener(null)
                itemView.findViewById<MomentsGridImageView>(R.id.giv_moment_images).visibility = View.GONE
            }
            // Shows the comment count when positive, or a fixed label otherwise. The count label
            // and the whole area both open the moment detail.
            if (moment.commentsTotal > 0) {
                itemView.findViewById<TextView>(R.id.tv_comment).text = "" + moment.commentsTotal
            } else {
                itemView.findViewById<TextView>(R.id.tv_comment).text = "评论"
            }
            itemView.findViewById<TextView>(R.id.tv_comment).setOnClickListener {
                presenter.openMomentDetail(moment, pos)
            }
            itemView.findViewById<LinearLayout>(R.id.ll_whole_area).setOnClickListener {
                presenter.openMomentDetail(moment, pos)
            }

            // An attitude of 1 means liked. Any other value is styled as not liked.
            if (moment.attitude != 1) {
                applyUnlikedStyleTo(itemView.findViewById<ImageView>(R.id.iv_like), itemView.findViewById<TextView>(R.id.tv_like_num))
            } else {
                applyLikedStyleTo(itemView.findViewById<ImageView>(R.id.iv_like), itemView.findViewById<TextView>(R.id.tv_like_num))
            }
            setLikeCountText(itemView.findViewById<TextView>(R.id.tv_like_num), moment.likersTotal)
            // The like button toggles right away. For an unlike, the count is clamped at zero, so
            // 0 stays 0. For a like, 4 becomes 5. The text and likersTotal both take the same
            // computed value, and the presenter is called last.
            itemView.findViewById<LinearLayout>(R.id.rl_like).setClickInterval {
                if (moment.attitude == 1) {
                    moment.attitude = 0
                    applyUnlikedStyleTo(itemView.findViewById<ImageView>(R.id.iv_like), itemView.findViewById<TextView>(R.id.tv_like_num))
                    setLikeCountText(itemView.findViewById<TextView>(R.id.tv_like_num), nonNegative(moment.likersTotal - 1))
                    moment.likersTotal = nonNegative(moment.likersTotal - 1)
                    presenter.unlikeMoment(moment.momentId)
                } else {
                    // The animator lives on the presenter and is shared by all rows, so any
                    // running bounce is cancelled before a new one starts on this icon.
                    presenter.ivAnimator?.cancel()

                    presenter.ivAnimator = presenter.createBounceAnimator(itemView.findViewById<ImageView>(R.id.iv_like))

                    presenter.ivAnimator?.start()
                    moment.attitude = 1
                    applyLikedStyleTo(itemView.findViewById<ImageView>(R.id.iv_like), itemView.findViewById<TextView>(R.id.tv_like_num))
                    setLikeCountText(itemView.findViewById<TextView>(R.id.tv_like_num), moment.likersTotal + 1)
                    moment.likersTotal = moment.likersTotal + 1
                    presenter.likeAndTrack(moment.momentId, moment)
                }
            }
            moment.let {
                // Liker avatars show only on the owner's moments that have a non-empty likers
                // list. The container is emptied first so a recycled row doesn't stack avatars.
                if (it.isOwner && it.likers != null && it.likers?.isNotEmpty() == true) {
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).removeAllViews()
                    it.likers?.also { likers ->
                        // At most three overlapping liker avatars
                        for (i in 0 until min(likers.size, 3)) {
                            val circleImageView = CircleImageView(context)
                            // The left margins are 5, 16 and 27 dp, 11 dp apart, so each 22 dp
                            // circle overlaps the one before it by 11 dp.
                            when (i) {
                                0 -> {
                                    val layoutParams = FrameLayout.LayoutParams(dpUnit * 22, dpUnit * 22)
                                    layoutParams.leftMargin = dpUnit * 5
                                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).addView(circleImageView, layoutParams)
                                }
                                1 -> {
                                    val layoutParams = FrameLayout.LayoutParams(dpUnit * 22, dpUnit * 22)
                                    layoutParams.leftMargin = dpUnit * 16
                                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).addView(circleImageView, layoutParams)
                                }
                                else -> {
                                    val layoutParams = FrameLayout.LayoutParams(dpUnit * 22, dpUnit * 22)
                                    layoutParams.leftMargin = dpUnit * 27
                                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).addView(circleImageView, layoutParams)
                                }
                            }
                            Glide
                                    .with(context)
                                    .load(avatarUrl(likers[i]?.avatar, 22, context))
                                    .apply(requestOptions)
                                    .into(circleImageView)
                        }
                    }
                    // Tapping the group opens the like list for this moment.
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).setOnClickListener { _ -> presenter.openLikeList(it) }
                } else {
                    // Clears both the avatars and the listener left over from a moment that had
                    // likers.
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).removeAllViews()
                    itemView.findViewById<FrameLayout>(R.id.rl_likers_container).setOnClickListener(null)
                }
            }

            // The voice bar shows only when audio is present, with its background picked by the
            // author's gender.
            if (moment.audio == null) {
                itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).visibility = View.GONE
            } else {
                itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).visibility = View.VISIBLE
                if (moment.user?.gender == UserGender.MALE.value) {
                    itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).setBackgroundResource(R.drawable.shape_audio_bar_male)
                } else {
                    itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).setBackgroundResource(R.drawable.shape_audio_bar_female)
                }

                itemView.findViewById<TextView>(R.id.tv_moment_voice_text).text = moment.audio?.content
                // The length gets a trailing double-quote mark, so 12 shows as 12".
                itemView.findViewById<TextView>(R.id.tv_moment_voice_duration).text = "${moment.audio?.length}\""
            }

            // The more icon opens the moment menu with false and the current data index.
            itemView.findViewById<ImageView>(R.id.iv_item_more).setOnClickListener {
                presenter.showMomentMenu(false, moment, pos)
            }
            // The voice handler is set even when the bar is hidden. It passes the download icon,
            // play icon and duration views so the presenter can update them during playback.
            itemView.findViewById<LinearLayout>(R.id.ll_moment_voice).setClickInterval {
                presenter.playMomentVoice(itemView.findViewById<ImageView>(R.id.iv_moment_download),
                        itemView.findViewById<ImageView>(R.id.iv_moment_play), itemView.findViewById<TextView>(R.id.tv_moment_voice_duration), moment.audio, moment.momentId)
            }
        }

    }
}
