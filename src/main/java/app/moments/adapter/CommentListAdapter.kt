/*
 * Displays a moment's comments in a RecyclerView, filling each row with the author's name, avatar,
 * gender, time, floor number, like state, text or voice content and, for replies, the quoted
 * parent comment. The adapter owns the comment list and the current moment id. setComments
 * replaces the list, while appendComments, insertComment and removeComment change it in place and
 * notify the view. Row clicks, like toggles and voice playback are handed to
 * MomentsCommentPresenter, and the like toggle updates the row and the comment object before the
 * presenter is called.
 */
package app.moments.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.orDefault
import app.util.setClickInterval
import app.call.common.UserSession
import app.download.TimeFormatter
import app.moments.R
import app.moments.messagebox.MomentsCommentPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.moments_item_comment.view.*
import me.zennerel.model.data.moments.MomentsComment
import me.zennerel.model.data.user.UserGender

class CommentListAdapter(
        val context: Context,
        val presenter: MomentsCommentPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Mutated in place by the methods below, so every change must be followed by a notify call or
     * the RecyclerView goes out of step with it.
     */
    var commentList = ArrayList<MomentsComment>()
    /**
     * Set only by setComments and passed with each comment id when voice playback is requested.
     */
    private var momentId = ""
            private set

    /**
     * Shared by every avatar load: the default avatar is shown while loading, on error and for a
     * null URL, with no disk caching and no fade-in.
     */
    private val requestOptions: RequestOptions = RequestOptions()
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .fallback(R.drawable.ic_default_avatar)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate()

    override fun getItemCount(): Int {
        return commentList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) {
            // position comes from the RecyclerView and stays below commentList.size as long as
            // every list change has been notified.
            val comment = commentList[position]
            holder.bind(comment, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.moments_item_comment, parent, false)
        return CommentViewHolder(view)
    }

    inner class CommentViewHolder(view: View)
        : RecyclerView.ViewHolder(view) {

        /**
         * position is captured by the click listeners. insertComment and removeComment rebind all
         * rows through notifyDataSetChanged, and appendComments only adds rows after the old end,
         * so the captured positions stay current.
         */
        fun bind(momentsComment: MomentsComment, position: Int) {
            // Copies the comment's owner and anonymous flags onto its user object before the name
            // is formatted and the user is used anywhere else.
            momentsComment.user?.isAnonymous = momentsComment.isAnonymous
            momentsComment.user?.isOwner = momentsComment.isOwner
            val commentName = UserSession.formatName(
                    momentsComment.user?.userId ?: 0,
                    momentsComment.user?.name ?: "")

            momentsComment.apply {
                // Type 2 marks a reply (a parent is present) and type 1 a top-level comment. For a
                // reply the parent's flags are copied onto the parent's user in the same way,
                // because that user is handed to bindRichText below.
                commentType = if (parent != null) 2 else 1
                if (commentType == 2) {
                    parent?.user?.isOwner = parent?.isOwner.orDefault()
                    parent?.user?.isAnonymous = parent?.isAnonymous.orDefault()
                }
            }
            // Only the first row can get the top colour, and every other row is white. It gets
            // the top colour when the presenter reports its id as the target, and "-1" is used
            // when the id is null.
            if (position == 0) {
                if (presenter.isTargetComment(momentsComment.commentId ?: "-1")) {
                    itemView.setBackgroundColor(context.resources.getColor(R.color.moments_top_comment))
                } else {
                    itemView.setBackgroundColor(context.resources.getColor(android.R.color.white))
                }
            } else {
                itemView.setBackgroundColor(context.resources.getColor(android.R.color.white))
            }
            // 初始化页头--评论人信息
            itemView.tv_comment_name.text = commentName
            // Each visual property is set on both branches because row views are recycled. Without
            // the else branches, a host badge or floor label from an earlier comment would stay on
            // a later row.
            if (momentsComment.isHost) {
                itemView.tv_comment_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.moments_host, 0)
            } else {
                itemView.tv_comment_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            Glide.with(context).load(buildImageUrl(momentsComment.user?.avatar ?: "", 44, context)).apply(requestOptions).into(itemView.iv_comment_avatar)
            // A missing user counts as gender 0. Any value other than MALE's shows the female
            // icon.
            val gender = momentsComment.user?.gender ?: 0
            if (gender == UserGender.MALE.value) {
                itemView.iv_comment_gender.setImageResource(R.drawable.gender_male)
            } else {
                itemView.iv_comment_gender.setImageResource(R.drawable.gender_female)
            }
            itemView.iv_comment_avatar.setOnClickListener {
                presenter.openUserProfile(position, momentsComment.isOwner, momentsComment.isAnonymous, momentsComment.user?.userId ?: 0)
            }

            // 初始化页头--评论创建时间
            itemView.tv_comment_create_time.text = TimeFormatter.formatTime(momentsComment.createdTime * 1000)
            // Floor 5 is shown as "#5". A floor of 0 or less hides the label.
            if (momentsComment.floor > 0) {
                itemView.tv_floor.visibility = View.VISIBLE
                itemView.tv_floor.text = String.format("#%d", momentsComment.floor)
            } else {
                itemView.tv_floor.visibility = View.GONE
            }
            // 初始化页头--评论点赞情况
            if (momentsComment.attitude == 1) {
                setLikedStyle(itemView.iv_comment_like, itemView.tv_comment_like_num)
            } else {
                setUnlikedStyle(itemView.iv_comment_like, itemView.tv_comment_like_num)
            }
            setLikeCount(itemView.tv_comment_like_num, momentsComment.likersTotal)
            // setClickInterval presumably throttles repeated taps. Unliking with a total of 3
            // shows and stores 2, and with a total of 0 it clamps to 0 so the label reads "赞".
            // Liking with a total of 3 shows and stores 4. The view and the model change before
            // the presenter request is sent.
            itemView.iv_comment_like.setClickInterval {
                if (momentsComment.attitude == 1) {
                    momentsComment.attitude = 0
                    setUnlikedStyle(itemView.iv_comment_like, itemView.tv_comment_like_num)
                    setLikeCount(itemView.tv_comment_like_num, clampPosition(momentsComment.likersTotal - 1))
                    momentsComment.likersTotal = clampPosition(momentsComment.likersTotal - 1)
                    presenter.dissComment(momentsComment.commentId.orDefault(), momentsComment)
                } else {
                    // The animator is stored on the presenter, so any bounce still running from an
                    // earlier tap is cancelled before a new one starts on this icon.
                    presenter.ivAnimator?.cancel()
                    presenter.ivAnimator = presenter.createBounceAnimator(itemView.iv_comment_like)
                    presenter.ivAnimator?.start()
                    momentsComment.attitude = 1
                    setLikedStyle(itemView.iv_comment_like, itemView.tv_comment_like_num)
                    setLikeCount(itemView.tv_comment_like_num, momentsComment.likersTotal + 1)
                    momentsComment.likersTotal = momentsComment.likersTotal + 1
                    presenter.likeComment(momentsComment.commentId.orDefault(), momentsComment)
                }
            }
            itemView.setOnClickListener {
                presenter.setReplyTarget(momentsComment)
            }
            // Hands the row position, the like icon, the count view and the comment to
            // presenter.onLikeClick.
            itemView.iv_comment_more.setOnClickListener {
                presenter.onLikeClick(position, itemView.iv_comment_like, itemView.tv_comment_like_num, momentsComment)
            }
            // 初始化文本评论内容
            presenter.bindRichText(false, false, false,
                    itemView.v_expandable_comment_content,
                    momentsComment.content,
                    momentsComment.commentType,
                    momentsComment.parent?.user,
                    0)

            // 初始化语音评论
            presenter.bindVoiceComment(itemView.tv_comment_voice_text, itemView.ll_comment_voice, itemView.tv_comment_voice_duration,
                    momentsComment.user?.gender ?: 0, momentsComment.audio)

            // 监听语音评论事件
            itemView.ll_comment_voice.setClickInterval {
                presenter.playCommentVoice(itemView.iv_comment_dl, itemView.iv_comment_play, itemView.tv_comment_voice_duration,
                        momentsComment.audio, momentId, momentsComment.commentId ?: "")
            }

            // Tapping the row, the text body or the quoted parent's text all make this comment,
            // not its parent, the reply target.
            itemView.v_expandable_comment_content.setOnClickListener {
                presenter.setReplyTarget(momentsComment)
            }

            // 绑定父评论
            if (presenter.showParent && momentsComment.commentType == 2) {
                itemView.ll_parent_comment.visibility = View.VISIBLE
                // A parent with a non-empty id is bound as a full comment, with its own text,
                // voice and floor (0 if missing). Otherwise only its content is shown, or the
                // "该评论已删除" text when that content is null.
                if (momentsComment.parent?.commentId.isNullOrEmpty().not()) {// 文本父评论或者语音评论
                    itemView.ll_parent_voice_comment.visibility = View.VISIBLE
                    momentsComment.parent?.apply {
                        // 初始化文本评论内容
                        presenter.bindRichText(true, isHost, false,
                                itemView.rtv_parent_comment_content, content,
                                2, user, momentsComment.parent?.floor
                                ?: 0)

                        // 初始化语音评论
                        presenter.bindVoiceComment(itemView.tv_parent_comment_voice_text, itemView.ll_parent_comment_voice, itemView.tv_parent_comment_voice_duration,
                                user?.gender ?: 0, audio)

                        // 监听语音评论事件
                        itemView.ll_parent_comment_voice.setClickInterval { _ ->
                            presenter.playCommentVoice(itemView.iv_parent_comment_dl, itemView.iv_parent_comment_play, itemView.tv_parent_comment_voice_duration,
                                    audio, momentId, commentId ?: "")
                        }

                        itemView.rtv_parent_comment_content.setOnClickListener {
                            presenter.setReplyTarget(momentsComment)
                        }
                    }
                } else { // 父评论不存在时
                    itemView.ll_parent_voice_comment.visibility = View.GONE
                    itemView.rtv_parent_comment_content.setRichText(momentsComment.parent?.content ?: "该评论已删除")
                }
            } else {// 不展示父评论
                itemView.ll_parent_comment.visibility = View.GONE
            }
        }
    }

    /**
     * A positive total shows the number. Zero or less shows the "赞" label instead.
     */
    @SuppressLint("SetTextI18n")
    private fun setLikeCount(likeCount: TextView, likersTotal: Int) {
        if (likersTotal > 0)
            likeCount.text = likersTotal.toString()
        else
            likeCount.text = "赞"
    }

    /**
     * Keeps like totals from going below zero, so -1 becomes 0 and 2 stays 2.
     */
    private fun clampPosition(value: Int): Int {
        return if (value < 0) 0 else value
    }

    /**
     * Unliked state: the default icon and colour c4. It is the counterpart of setLikedStyle, and
     * the two are always applied in pairs from bind.
     */
    private fun setUnlikedStyle(likeIcon: ImageView, likeCount: TextView) {
        likeIcon.setImageResource(R.drawable.moments_like_default)
        likeCount.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c4))
    }

    /**
     * A null list changes nothing, including momentId. Otherwise the list is replaced completely
     * and every row is redrawn.
     */
    fun setComments(comments: List<MomentsComment>?, momentId: String) {
        comments?.also {
            commentList.clear()
            this.momentId = momentId
            commentList.addAll(it)
            notifyDataSetChanged()
        }
    }

    /**
     * With 10 rows and 5 new comments, start is 10 and rows 10 to 14 are reported as inserted. A
     * null list is ignored.
     */
    fun appendComments(comments: List<MomentsComment>?) {
        comments?.apply {
            val start = commentList.size
            commentList.addAll(this)
            notifyItemRangeInserted(start, this.size)
        }
    }

    /**
     * position may equal the list size, which appends. Any other out-of-range position is ignored.
     */
    fun insertComment(comment: MomentsComment, position: Int) {
        if (position < 0 || position > commentList.size) return
        commentList.add(position, comment)
        notifyDataSetChanged()
    }

    /**
     * Positions at or beyond the list size are ignored. The full refresh afterwards rebinds the
     * positions captured by the click listeners.
     */
    fun removeComment(position: Int) {
        if (position >= commentList.size) return
        commentList.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Liked state: the selected icon and colour c8.
     */
    private fun setLikedStyle(likeIcon: ImageView, likeCount: TextView) {
        likeIcon.setImageResource(R.drawable.moments_like_selected)
        likeCount.setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c8))
    }
}
