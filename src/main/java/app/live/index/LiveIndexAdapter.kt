/*
 * Feeds a RecyclerView for a live index page with a few header rows, then one row per live entry,
 * then a load-more footer. The headers are an optional auto-scrolling ad banner, an always-present
 * rank row and an optional label row. setIndexList replaces the data and rebuilds headerCount and
 * itemTypes. getItemCount, getItemViewType and onBindViewHolder use those two to map each adapter
 * position to a header type or to a lives index offset by headerCount. appendLives grows the lives
 * list in place for paging, and AdsHolder keeps its banner timer in the adapter-wide
 * timerDisposable so that disposeTimer and clearData can stop it.
 */
package app.live.index

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.imageurl.ImageOptionsProvider
import app.util.dip
import app.live.core.DrawableIds
import app.live.core.LayoutIds
import app.live.core.LiveDimenIds
import app.live.core.LiveIds
import app.live.presenter.LiveIndexPresenter
import app.live.ui.LiveCardHolder
import app.live.ui.LiveLabelsViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.live.widget.LoopRecyclerViewPager
import me.zennerel.live.widget.RecyclerViewPager
import me.zennerel.model.data.live.LiveAds
import me.zennerel.model.data.live.LiveIndexList
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.live.LiveRankOwner
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Holds one LiveIndexList at a time. Every position lookup relies on headerCount equalling
 * itemTypes.size, which setIndexList keeps true by deriving both from the same ads and labels
 * checks.
 */
class LiveIndexAdapter(private val context: Context, val presenter: LiveIndexPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    /**
     * Current page data. Null before the first setIndexList and after clearData, and then only
     * header rows are counted.
     */
    internal var indexList: LiveIndexList? = null

    /**
     * Number of rows before the first live entry, so the live at lives index i sits at adapter
     * position headerCount + i.
     */
    internal var headerCount = 0
    /**
     * Shared by every AdsHolder. Each bindAds disposes the old subscription before storing a new
     * one, so at most one banner timer set up here keeps running.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Only stored here. The footer sees a new value the next time it is bound.
     */
    private var loadingMore: Boolean = false
    /**
     * View types of the header rows in display order, indexed directly by adapter position for
     * positions below headerCount.
     */
    private val itemTypes = ArrayList<Int>()
    /**
     * Starting x offset for animateSlideIn, so animated views enter from the right screen edge.
     */
    private val screenWidth = context.resources.displayMetrics.widthPixels

    internal val isLoadingMore: Boolean
        get() = loadingMore

    internal fun getContext(): Context {
        return context
    }

    /**
     * True only for positions that hold a live entry, not for headers or the footer. With
     * headerCount 3 and 10 lives, positions 3 to 12 return true and the footer at 13 returns
     * false.
     */
    internal fun isLiveItem(pos: Int): Boolean {
        val lives = indexList?.lives
        val liveCount = if (lives != null) lives.size else 0
        if (liveCount == 0) {
            return false
        }
        return pos in headerCount until headerCount + liveCount
    }

    internal fun disposeTimer() {
        if (timerDisposable != null)
            timerDisposable!!.dispose()
    }

    internal fun refreshLoadMoreItem() {
        val index = itemTypes.indexOf(VIEW_TYPE_ADS)
        if (index >= 0)
            notifyItemChanged(index)
    }

    /**
     * An empty or null lives list yields headers only, with no footer. Otherwise one extra row is
     * added for the footer. With ads and labels present and 5 lives, the count is 3 + 5 + 1 = 9
     * and the footer is at position 8.
     */
    override fun getItemCount(): Int {
        if (indexList?.lives?.size == 0) {
            return headerCount
        }
        return headerCount + (indexList?.lives?.let { it.size + 1 } ?: 0)
    }

    /**
     * Headers come from itemTypes. The position just past the last live is the footer, and any
     * other position indexes lives after subtracting headerCount.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < headerCount) {
            return itemTypes[position]
        }
        val liveCount = indexList?.lives?.size ?: 0
        return if (position == headerCount + liveCount) {
            VIEW_TYPE_LOAD_MORE
        } else {
            val liveInfoBrief = indexList?.lives?.get(position - headerCount)
            // Lives flagged isLark get their own holder type, so they are bound by LarkBriefHolder
            // instead of LiveCardHolder.
            if (liveInfoBrief?.isLark == true) {
                VIEW_TYPE_LIVE_LARK
            } else {
                VIEW_TYPE_LIVE
            }

        }
    }

    /**
     * Dispatches on the holder's class rather than on the view type, so each holder receives only
     * the slice of indexList it renders.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdsHolder) {
            holder.bindAds(indexList?.ads)
        } else if (holder is RankHolder) {
            holder.bindRank(indexList?.rank)
        } else if (holder is LiveLabelsViewHolder) {
            holder.setLabels(indexList?.labels)
        } else if (holder is LarkBriefHolder) {
            holder.bindLark(
                context,
                indexList?.lives?.get(position - headerCount)
            )
        } else if (holder is FooterViewHolder) {
            // The footer receives the loading flag, the number of lives loaded so far and
            // PAGE_SIZE.
            holder.updateFooter(loadingMore, indexList?.lives?.size ?: 0, PAGE_SIZE)
        } else if (holder is LiveCardHolder) {
            // The click callback reports the adapter position, headers included, as
            // positionOrderNum. It is the position captured at bind time, not the index into
            // lives.
            holder.bind(context, indexList?.lives?.get(position - headerCount)) {
                presenter.enterRoom(
                    liveId = it,
                    from = "recommend",
                    pageLevel = 1,
                    positionOrderNum = position
                )
            }
        }
    }

    /**
     * Each view type inflates its own layout. Any type not matched, including VIEW_TYPE_LIVE,
     * falls through to the plain live card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ADS -> {
                AdsHolder(LayoutInflater.from(context).inflate(LayoutIds.live_layout_index_ads, parent, false))
            }
            VIEW_TYPE_RANK -> {
                RankHolder(
                    LayoutInflater.from(context).inflate(LayoutIds.live_layout_index_rank, parent, false)
                )
            }
            VIEW_TYPE_LABELS -> {
                // Label taps are forwarded to the presenter together with the tapped view.
                LiveLabelsViewHolder(LayoutInflater.from(context).inflate(LayoutIds.live_layout_index_labels, parent, false)) { label, v ->
                    presenter.openLiveLabel(label, v)
                }
            }
            VIEW_TYPE_LIVE_LARK -> {
                LarkBriefHolder(LayoutInflater.from(context).inflate(LayoutIds.live_item_live_lark, parent, false))
            }
            VIEW_TYPE_LOAD_MORE -> {
                FooterViewHolder(LayoutInflater.from(context)
                    .inflate(LayoutIds.layout_load_more, parent, false))
            }
            else -> {
                LiveCardHolder(LayoutInflater.from(context).inflate(LayoutIds.live_item_live_brief, parent, false))
            }
        }
    }

    /**
     * Empties the held list's inner collections before dropping it, resets the header bookkeeping
     * and stops the banner timer.
     */
    internal fun clearData() {
        if (indexList != null) {
            indexList!!.ads?.clear()
            indexList!!.rank?.clear()
            indexList!!.labels?.clear()
            indexList!!.lives?.clear()
        }
        indexList = null
        itemTypes.clear()
        headerCount = 0
        if (timerDisposable != null) {
            timerDisposable!!.dispose()
        }
    }

    /**
     * Clears the collections of the list being replaced before taking the new one. Then it
     * recounts the headers: ads add 1 only when non-empty, rank always adds 1, and labels add 1
     * only when non-empty.
     */
    internal fun setIndexList(indexList: LiveIndexList, isRefresh: Boolean?) {
        if (this.indexList != null) {
            this.indexList!!.ads?.clear()
            this.indexList!!.rank?.clear()
            this.indexList!!.labels?.clear()
            this.indexList!!.lives?.clear()
        }
        this.indexList = indexList

        itemTypes.clear()
        headerCount = 0
        if ((this.indexList?.ads?.size ?: 0) > 0) {
            headerCount += 1
        }
        headerCount += 1
        if ((this.indexList?.labels?.size ?: 0) > 0) {
            headerCount += 1
        }
        // itemTypes is filled with the same checks in the same order as headerCount. For example,
        // no ads but some labels gives headerCount 2 and itemTypes [RANK, LABELS].
        if ((this.indexList?.ads?.size?:0) >0) {
            itemTypes.add(VIEW_TYPE_ADS)
        }
        // The rank row is always present. bindRank hides its avatars when there are no rank
        // entries.
        itemTypes.add(VIEW_TYPE_RANK)
        if ((this.indexList?.labels?.size?:0) >0) {
            itemTypes.add(VIEW_TYPE_LABELS)
        }
        notifyDataSetChanged()
    }

    /**
     * Appends to the existing lives list. If indexList or its lives list is null, nothing is
     * added, but the full refresh still runs.
     */
    internal fun appendLives(lives: List<LiveInfoBrief>?, isRefresh: Boolean?) {
        if (lives == null) return
        indexList?.lives?.addAll(lives)
        notifyDataSetChanged()
    }

    /**
     * Slides the view in from screenWidth to its resting x while fading it from transparent to
     * opaque, with both animations on one AnimatorSet so they share duration and delay.
     */
    internal fun animateSlideIn(targetView: View, duration: Long = 500, startDelay: Long = 0) {
        val animatorSet1 = AnimatorSet()
        animatorSet1.playTogether(
            ObjectAnimator.ofFloat(targetView, View.TRANSLATION_X, screenWidth.toFloat(), 0F),
            ObjectAnimator.ofFloat(targetView, View.ALPHA, 0F, 1F)
        )
        animatorSet1.duration = duration
        animatorSet1.startDelay = startDelay
        animatorSet1.start()
    }

    internal fun onLoadingStateChanged(movingBottom: Boolean) {
    }

    internal fun setLoadingMore(loadingMore: Boolean) {
        this.loadingMore = loadingMore
    }

    /**
     * Passed as the error handler of the banner interval, so a failure in a tick is swallowed
     * instead of going to RxJava's default handling of a missing error callback.
     */
    private object IgnoreErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    /**
     * Banner row. It wraps a looping horizontal pager and a strip of indicator dots, and pageCount
     * links the pager positions to the dots.
     */
    inner class AdsHolder(internal val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Number of real ads. Loop positions are reduced modulo this value to pick a dot.
         */
        internal var pageCount = 0
        private val adsAdapter: LiveAdsAdapter

        init {
            // The layout manager is installed before the adapter so that the pager is horizontal
            // when the ads are first laid out.
            val linearLayoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            itemView.findViewById<LoopRecyclerViewPager>(LiveIds.v_main_advertising).run {
                setLayoutManager(linearLayoutManager)
            }
            adsAdapter = LiveAdsAdapter(view.context, onAdClick = { ad: LiveAds ->
                presenter.onBannerClick(ad)
            })
            itemView.findViewById<LoopRecyclerViewPager>(LiveIds.v_main_advertising).run {
                adapter = adsAdapter
                addOnPageChangedListener(object : RecyclerViewPager.OnPageChangedListener {
                    // The looping pager reports unbounded positions, and selectDot reduces them to
                    // a dot index.
                    override fun loopPageChanged(oldPos: Int, newPos: Int) {
                        selectDot(newPos)
                    }
                })
            }
        }

        /**
         * Highlights the dot for position % pageCount. It stops early if the strip has fewer
         * children than pageCount, and it does nothing when pageCount is 0.
         */
        private fun selectDot(position: Int) {
            for (i in 0 until pageCount) {
                val dot = itemView.findViewById<LinearLayout>(LiveIds.ll_dots).getChildAt(i) ?: break
                if (position % pageCount == i) {
                    dot.setBackgroundResource(DrawableIds.live_index_indicator_selected)
                } else {
                    dot.setBackgroundResource(DrawableIds.live_index_indicator_unselected)
                }
            }
        }

        /**
         * Empty or null ads leave the holder unchanged, so the timer is not restarted and the dots
         * are not rebuilt.
         */
        internal fun bindAds(ads: List<LiveAds>?) {
            if (ads == null || ads.isEmpty()) {
                return
            }
            adsAdapter.setAds(ads)
            pageCount = ads.size
            if (timerDisposable != null) {
                timerDisposable!!.dispose()
            }
            // Start near the middle of the looping pager, on a position that shows the first ad
            var halfIndex = 1073741823
            // The start position is rounded down to a multiple of the ad count, so position % size
            // is 0 and the first ad shows. With 4 ads the remainder is 3, so the start drops by 3.
            val mod = halfIndex % ads.size
            if (mod != 0) {
                halfIndex -= mod
            }
            itemView.findViewById<LoopRecyclerViewPager>(LiveIds.v_main_advertising).scrollToPosition(halfIndex)
            // Advances one page every 5 seconds, after a first delay of 5 seconds. Ticks are
            // delivered on the main thread because they scroll a view.
            timerDisposable = Observable.interval(5, 5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    val p = itemView.findViewById<LoopRecyclerViewPager>(LiveIds.v_main_advertising)
                    // Steps from the pager's current position rather than a stored counter, so a
                    // manual swipe is respected by the next tick.
                    val next = p.currentPosition + 1
                    itemView.findViewById<LoopRecyclerViewPager>(LiveIds.v_main_advertising).smoothScrollToPosition(next)
                }, IgnoreErrorConsumer)
            // Built after scrolling to a multiple of the ad count, which matches buildDots marking
            // dot 0 as selected.
            buildDots()
        }

        /**
         * Rebuilds one ImageView dot per ad with a left margin from resources. It hides the strip
         * when pageCount is 0.
         */
        private fun buildDots() {
            if (pageCount == 0) {
                itemView.findViewById<LinearLayout>(LiveIds.ll_dots).visibility = View.GONE
                return
            } else {
                itemView.findViewById<LinearLayout>(LiveIds.ll_dots).visibility = View.VISIBLE
            }
            // Removes the old dots first, so rebinding with a different ad count never leaves
            // extra dots behind.
            itemView.findViewById<LinearLayout>(LiveIds.ll_dots).removeAllViews()
            for (i in 0 until pageCount) {
                val imageView = ImageView(context)
                if (i == 0) {
                    imageView.setBackgroundResource(DrawableIds.live_index_indicator_selected)
                } else {
                    imageView.setBackgroundResource(DrawableIds.live_index_indicator_unselected)
                }
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.leftMargin = context.resources.getDimension(LiveDimenIds.live_viewpager_indicator_margin).toInt()
                imageView.layoutParams = params
                itemView.findViewById<LinearLayout>(LiveIds.ll_dots).addView(imageView)
            }
        }
    }

    /**
     * Top-three rank row. The number of entries decides which avatar slots and the crown are
     * visible.
     */
    inner class RankHolder(view: View) : RecyclerView.ViewHolder(view) {
        private fun hide(id: Int) {
            itemView.findViewById<View>(id).visibility = View.GONE
        }

        private fun show(id: Int) {
            itemView.findViewById<View>(id).visibility = View.VISIBLE
        }

        private fun loadRankAvatar(url: String?, imageView: CircleImageView) {
            Glide.with(context)
                .load(avatarUrl(url, 22, context))
                .apply(createOptions())
                .into(imageView)
        }

        /**
         * One entry fills only the third slot. Two entries fill the second and third slots. Three
         * or more fill all three slots and show the crown, and entries past the third are ignored.
         * Each avatar tap opens that owner.
         */
        internal fun bindRank(rank: List<LiveRankOwner>?) {
            val rankSize = if (rank != null) rank.size else 0
            if (rankSize == 0) {
                hide(LiveIds.hone_crown)
                hide(LiveIds.civ_live_rank_top_first)
                hide(LiveIds.civ_live_rank_top_second)
                hide(LiveIds.civ_live_rank_top_third)
            } else if (rankSize == 1) {
                hide(LiveIds.hone_crown)
                hide(LiveIds.civ_live_rank_top_first)
                hide(LiveIds.civ_live_rank_top_second)
                show(LiveIds.civ_live_rank_top_third)
                if (rank != null) {
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_third).run {
                        loadRankAvatar(rank[0].avatar, this)
                        animateSlideIn(this)
                        setOnClickListener {
                            presenter.onRankOwnerClick(rank[0])
                        }
                    }
                }
            } else if (rankSize == 2) {
                hide(LiveIds.hone_crown)
                hide(LiveIds.civ_live_rank_top_first)
                show(LiveIds.civ_live_rank_top_second)
                show(LiveIds.civ_live_rank_top_third)
                if (rank != null) {
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_second).run {
                        loadRankAvatar(rank[0].avatar, this)
                        setOnClickListener {
                            presenter.onRankOwnerClick(rank[0])
                        }
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_third).run {
                        loadRankAvatar(rank[1].avatar, this)
                        setOnClickListener {
                            presenter.onRankOwnerClick(rank[1])
                        }
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_second).run {
                        animateSlideIn(this)
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_third).run {
                        animateSlideIn(this)
                    }
                }
            } else if (rankSize >= 3) {
                show(LiveIds.hone_crown)
                show(LiveIds.civ_live_rank_top_first)
                show(LiveIds.civ_live_rank_top_second)
                show(LiveIds.civ_live_rank_top_third)
                if (rank != null) {
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_first).run {
                        loadRankAvatar(rank[0].avatar, this)
                        setOnClickListener {
                            presenter.onRankOwnerClick(rank[0])
                        }
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_second).run {
                        loadRankAvatar(rank[1].avatar, this)
                        setOnClickListener {
                            presenter.onRankOwnerClick(rank[1])
                        }
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_third).run {
                        loadRankAvatar(rank[2].avatar, this)
                        setOnClickListener {
                            presenter.onRankOwnerClick(rank[2])
                        }
                    }
                    // For three or more entries, the first slot animates its FrameLayout container
                    // rather than the avatar alone.
                    itemView.findViewById<FrameLayout>(LiveIds.fl_live_rank_top_first).run {
                        animateSlideIn(this)
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_second).run {
                        animateSlideIn(this)
                    }
                    itemView.findViewById<CircleImageView>(LiveIds.civ_live_rank_top_third).run {
                        animateSlideIn(this)
                    }
                }
            }
            // Set for every rank size, including zero, so tapping the row outside an avatar always
            // opens the billboard.
            itemView.setOnClickListener {
                presenter.openBillboard()
            }
        }
    }

    /**
     * Row for a live flagged isLark. It shows the cover and topic, and a tap goes through the
     * presenter's audio-permission entry instead of enterRoom.
     */
    inner class LarkBriefHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The same drawable stands in for placeholder, error and null URL. dontAnimate shows the
         * loaded cover without a fade.
         */
        private val options: RequestOptions = RequestOptions()
            .placeholder(DrawableIds.live_index_lark)
            .error(DrawableIds.live_index_lark)
            .fallback(DrawableIds.live_index_lark)
            .dontAnimate()

        internal fun bindLark(context: Context, briefBean: LiveInfoBrief?) {
            // Returns without touching the views when the entry is null or not flagged isLark.
            if (null == briefBean || !briefBean.isLark) {
                return
            }
            Glide.with(context)
                .load(liveCoverUrl(briefBean.coverImage, context))
                .apply(options)
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(context.dip(4), 0)))
                .into(itemView.findViewById<ImageView>(LiveIds.iv_live_cover))
            itemView.findViewById<TextView>(LiveIds.tv_broadcast_detail_title).run {
                text =  briefBean.topic
            }
            itemView.setOnClickListener {
                presenter.enterWithAudioPermission()
            }
        }
    }

    /**
     * The header values are the ones stored in itemTypes. PAGE_SIZE is only passed to the footer,
     * together with the loaded live count.
     */
    companion object {
        private const val VIEW_TYPE_ADS = 0
        private const val VIEW_TYPE_RANK = 1
        private const val VIEW_TYPE_LABELS = 2
        private const val VIEW_TYPE_LIVE = 3
        private const val VIEW_TYPE_LIVE_LARK = 4
        private const val VIEW_TYPE_LOAD_MORE = 5
        private const val PAGE_SIZE = 5
    }
}
