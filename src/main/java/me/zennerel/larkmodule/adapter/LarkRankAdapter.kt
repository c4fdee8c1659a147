/*
 * Shows a leaderboard in a RecyclerView with two row layouts: a larger self card for the current
 * user and a compact row for each ranked entry. updateRankList fills the shared rankList and
 * copies the current user's entry to index 0. getItemViewType then picks the self card for that
 * slot, and onCreateViewHolder and onBindViewHolder build and fill the matching holder. Rows show
 * grade badges, top-three icons and stat text built by buildStatSpan. Avatar taps open a profile
 * through ProfileAccessTracker, and like taps go to the block callback with the entry and its
 * position.
 */
package me.zennerel.larkmodule.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.call.common.UserSession
import app.profile.ProfileAccessTracker
import app.download.CommonUtils
import app.core.lark.R
import com.bumptech.glide.Glide
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.widget.RoundFourImageView
import me.zennerel.model.data.lark.LarkRank
import me.zennerel.model.data.user.UserGender

/**
 * The block callback receives the entry and the bound position of a tapped like button. Avatar
 * taps need context to be a LarkRankActivity, because startProfileActivity casts it.
 */
class LarkRankAdapter(val context: Context, val block: (rank: LarkRank, position: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    companion object {
        val TYPE_SELF = 1
        val TYPE_ALL = 2
    }

    /**
     * Backing data for every row. It only grows, through updateRankList, and can hold the current
     * user's entry twice: once at index 0 and once at its place in the ranking.
     */
    private val rankList: ArrayList<LarkRank> = ArrayList()

    override fun getItemCount(): Int {
        return rankList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 renders as the self card only when it holds the current user's entry.
        return if (position == 0 && rankList[0].userId == UserSession.userId) TYPE_SELF else TYPE_ALL
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SelfRankViewHolder -> {
                val rank = rankList[position]
                // The self card asks translateText for the avatar with 54, where list rows pass
                // 40. It is also the only place that calls setRankColor(true).
                Glide.with(context).load(translateText(rank.avatar, 54, context)).apply(createOptions()).into(holder.iv_self_avatar)
                holder.iv_self_avatar.setGender(rank.gender == UserGender.MALE.value)
                holder.iv_self_avatar.setRankColor(true)
                holder.iv_self_avatar.setOnClickListener {
                    startProfileActivity(rank.userId)
                }
                holder.tv_self_name.text = rank.name
                holder.tv_desc.text = rank.desc
                holder.iv_self_score.setImageResource(getSelfRankBadge(rank.grade))
                holder.tv_self_rank.text = buildStatSpan("名次", rank.rank, 16f)
                holder.tv_self_grab_count.text = buildStatSpan("抢到", rank.challengeTotal, 16f)
                holder.tv_self_success_count.text = buildStatSpan("成功", rank.passingTotal, 16f)
                // A giftTotal of zero or below hides the gift stat with GONE. The positive branch
                // only sets the text.
                if (rank.giftTotal > 0) {
                    holder.tv_self_gift_count.text = buildStatSpan("笔芯", rank.giftTotal, 16f)
                } else {
                    holder.tv_self_gift_count.visibility = View.GONE
                }
            }
            is RankViewHolder -> {
                val rank = rankList[position]
                // Only ranks 1 to 3 with at least one success get a medal icon; for example, rank
                // 2 with passingTotal 0 shows the plain text "2" instead.
                if (1 <= rank.rank && 3 >= rank.rank && rank.passingTotal > 0) {
                    holder.iv_rank.visibility = View.VISIBLE
                    holder.tv_rank.visibility = View.GONE
                    holder.iv_rank.setImageResource(getTopRankIcon(rank.rank))
                } else {
                    holder.iv_rank.visibility = View.GONE
                    holder.tv_rank.visibility = View.VISIBLE
                    holder.tv_rank.text = rank.rank.toString()
                }
                Glide.with(context).load(translateText(rank.avatar, 40, context)).apply(createOptions()).into(holder.iv_avatar)
                holder.iv_avatar.setGender(rank.gender == UserGender.MALE.value)
                holder.iv_avatar.setOnClickListener {
                    startProfileActivity(rank.userId)
                }
                holder.tv_name.text = rank.name
                holder.tv_grab_count.text = buildStatSpan("抢到", rank.challengeTotal, 14f)
                holder.tv_success_count.text = buildStatSpan("成功", rank.passingTotal, 14f)
                holder.iv_score.setImageResource(getRankBadge(rank.grade))
                // There are three like states. An entry already liked shows a disabled button.
                // Another user not yet followed gets an enabled one. A followed user or the
                // current user gets an invisible, disabled button that still keeps its layout
                // space.
                if (rank.likeSuccess) {
                    holder.tv_like.visibility = View.VISIBLE
                    holder.tv_like.background = ContextCompat.getDrawable(context, R.drawable.lark_rank_like_disable)
                    holder.tv_like.isEnabled = false
                } else if (!rank.isFollowee && rank.userId != UserSession.userId) {
                    holder.tv_like.visibility = View.VISIBLE
                    holder.tv_like.background = ContextCompat.getDrawable(context, R.drawable.lark_rank_like_enable)
                    holder.tv_like.isEnabled = true
                } else {
                    holder.tv_like.visibility = View.INVISIBLE
                    holder.tv_like.isEnabled = false
                }

                // The listener reads rankList at the position captured at bind time, so entries
                // must not shift without a rebind. It is attached in every state, and a disabled
                // button does not deliver the click.
                holder.tv_like.setOnClickListener {
                    block(rankList[position], position)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than TYPE_SELF falls back to the list row layout.
        return if (viewType == TYPE_SELF) {
            val itemView: View = inflater.inflate(R.layout.lark_item_rank_self, parent, false)
            SelfRankViewHolder(itemView)
        } else {
            val itemView: View = inflater.inflate(R.layout.lark_item_rank_all, parent, false)
            RankViewHolder(itemView)
        }
    }

    /**
     * A null list changes nothing and triggers no refresh. Otherwise the first entry matching
     * UserSession.userId is inserted at index 0, and the whole list, that entry included, is
     * appended after whatever the adapter already holds, so calls add up rather than replace. For
     * example, [A, me, B] on an empty adapter gives [me, A, me, B].
     */
    fun updateRankList(rankList: List<LarkRank>?) {
        if (rankList != null) {
            for (rank in rankList) {
                if (rank.userId == UserSession.userId) {
                    this.rankList.add(0, rank)
                    break
                }
            }
            this.rankList.addAll(rankList)
            notifyDataSetChanged()
        }
    }

    class SelfRankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_self_avatar: RoundFourImageView = itemView.findViewById(R.id.iv_self_avatar)
        var tv_self_name: TextView = itemView.findViewById(R.id.tv_self_name)
        var iv_self_score: ImageView = itemView.findViewById(R.id.iv_self_score)
        var tv_desc: TextView = itemView.findViewById(R.id.tv_desc)
        var tv_self_rank: TextView = itemView.findViewById(R.id.tv_self_rank)
        var tv_self_grab_count: TextView = itemView.findViewById(R.id.tv_self_grab_count)
        var tv_self_success_count: TextView = itemView.findViewById(R.id.tv_self_success_count)
        var tv_self_gift_count: TextView = itemView.findViewById(R.id.tv_self_gift_count)
    }

    class RankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_rank: ImageView = itemView.findViewById(R.id.iv_rank)
        var tv_rank: TextView = itemView.findViewById(R.id.tv_rank)
        var iv_avatar: RoundFourImageView = itemView.findViewById(R.id.iv_avatar)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_score: ImageView = itemView.findViewById(R.id.iv_score)
        var tv_like: TextView = itemView.findViewById(R.id.tv_like)
        var tv_grab_count: TextView = itemView.findViewById(R.id.tv_grab_count)
        var tv_success_count: TextView = itemView.findViewById(R.id.tv_success_count)
    }

    /**
     * A null or unrecognised grade falls back to the C badge. getRankBadge maps grades the same
     * way to the smaller row drawables.
     */
    fun getSelfRankBadge(grade: String?): Int {
        return when (grade) {
            "SSS" -> R.drawable.lark_rank_self_sss
            "S" -> R.drawable.lark_rank_self_s
            "A" -> R.drawable.lark_rank_self_a
            "B" -> R.drawable.lark_rank_self_b
            else -> R.drawable.lark_rank_self_c
        }
    }

    fun getRankBadge(grade: String?): Int {
        return when (grade) {
            "SSS" -> R.drawable.lark_rank_sss
            "S" -> R.drawable.lark_rank_s
            "A" -> R.drawable.lark_rank_a
            "B" -> R.drawable.lark_rank_b
            else -> R.drawable.lark_rank_c
        }
    }

    /**
     * Its one caller passes only ranks 1 to 3, so any value other than 1 or 2 maps to the
     * third-place icon.
     */
    fun getTopRankIcon(rank: Int): Int {
        return when (rank) {
            1 -> R.drawable.lark_rank_first
            2 -> R.drawable.lark_rank_second
            else -> R.drawable.lark_rank_third
        }
    }

    private fun startProfileActivity(tuid: Int) {
        // The adapter's context has to be a LarkRankActivity here. The tracker is built on it,
        // given the tapped user id, then opened, in that order.
        val activity = context as LarkRankActivity?
        if (activity != null) {
            val accessTracker = ProfileAccessTracker.withActivity(activity)
            accessTracker.setTuid(tuid)
            accessTracker.open()
        }
    }

    // Renders "label count", with the count in white at the given sp size
    private fun buildStatSpan(label: String, count: Int, textSize: Float): SpannableStringBuilder {
        // A ForegroundColorSpan that paints white and, while drawing, also sets the paint's text
        // size to CommonUtils.spToPx of textSize. One span therefore sets both colour and size.
        val sizeSpan = object : ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white)) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.textSize = CommonUtils.spToPx(context, textSize).toFloat()
            }
        }
        val ssb = SpannableStringBuilder("$label $count")
        // The span starts at index 3, past a two-character label and its space, and covers the
        // count's digits; for example, "成功 125" spans 3 to 6. This relies on two-character labels,
        // which every caller passes.
        ssb.setSpan(sizeSpan, 3, count.toString().length + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ssb
    }
}
