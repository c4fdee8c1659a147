/*
 * Shows gift items in a RecyclerView, each a quarter of the screen wide, and reports taps through
 * an RxJava emitter and the itemClickBlock callback. The adapter is its own ObservableOnSubscribe:
 * subscribing stores the emitter, and GiftClickListener pushes tapped gifts into it while a
 * network is available. Binding picks the image layout from the gift's mode, the price text from
 * its unit pair and a countdown overlay from its timing flag.
 */
package app.live.index

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.network.NetworkUtils
import app.imageurl.BaseRecyclerAdapter2
import app.imageurl.ImageOptionsProvider
import app.live.core.DrawableIds
import app.resources.LayoutIds
import app.live.core.LiveIds
import app.live.presenter.LiveGiftPresenter
import app.ui.recording.BaseViewHolder
import app.ui.recording.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import me.zennerel.live.model.GiftUnit
import me.zennerel.model.data.gift.Gift
import me.zennerel.model.data.gift.GiftMode

@SuppressLint("CheckResult")
class GiftAdapter constructor(context: Context, presenter: LiveGiftPresenter, val itemClickBlock: (Gift, Int) -> Unit): BaseRecyclerAdapter2<Gift, GiftAdapter.GiftViewHolder>(ArrayList<Gift>(), context),
    ObservableOnSubscribe<Gift>, ImageOptionsProvider {

    /**
     * Null until an Observable created from this adapter is subscribed; while null, taps skip the
     * emission and only call itemClickBlock.
     */
    var emitter: ObservableEmitter<in Gift>? = null
    private val screenWidth = context.resources.displayMetrics.widthPixels
    private val requestOptions = RequestOptions().placeholder(DrawableIds.ic_default_avatar)
                .error(DrawableIds.ic_default_avatar)
                .fallback(DrawableIds.ic_default_avatar)
    /**
     * Integer division of the pixel width, e.g. 1080 px gives 270 px per item; every child size
     * below is derived from this.
     */
    private val itemWidth = screenWidth / 4
    /**
     * 10dp and 12dp converted to pixels and truncated; at density 3 they are 30 px and 36 px.
     */
    private val avatarInset =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics).toInt()
    private val timerInset =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics).toInt()

    override fun getItemViewType(position: Int): Int = 0

    fun getGift(position: Int): Gift = data[position]

    /**
     * Only changes the flag; the countdown overlay stays until the item is bound again, so callers
     * must notify the adapter themselves.
     */
    fun disableTiming(position: Int) {
        data[position].timing = false
    }

    fun getGifts(): List<Gift> = data

    override fun subscribe(e: ObservableEmitter<Gift>) { emitter = e }

    override fun createOptions(position: Int): RequestOptions = super.createOptions(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        val rootView = inflater.inflate(LayoutIds.live_item_gift, parent, false)
        rootView.findViewById<View>(LiveIds.iv_gift_avatar).run {
            var lp = layoutParams
            // With itemWidth 270 and a 30 px inset the image is 210 px wide and 210*111/158 = 147
            // px tall after integer division.
            lp.width = itemWidth - avatarInset * 2
            // gift image keeps a 158:111 aspect ratio
            lp.height = lp.width * 111 / 158
            layoutParams = lp
        }
        rootView.findViewById<View>(LiveIds.v_time_count).run {
            var lp = layoutParams
            // The timer frame and the ad background are squares, e.g. 270 - 2*36 = 198 px on each
            // side.
            lp.width = itemWidth - timerInset * 2
            lp.height = lp.width
            layoutParams = lp
        }
        rootView.findViewById<View>(LiveIds.v_ad_bg).run {
            var lp = layoutParams
            lp.width = itemWidth - timerInset * 2
            lp.height = lp.width
            layoutParams = lp
        }
        rootView.layoutParams.run {
            width = itemWidth
            rootView.layoutParams = this
        }
        return GiftViewHolder(rootView)
    }

    override fun onBindViewHolder(gh: GiftViewHolder, position: Int) {
        val gift = data[position]
        gh.itemView.findViewById<TextView>(LiveIds.tv_gift_name)
            .text = gift.name
        if (gift.mode == GiftMode.SELF.ordinal) {
            //自定义礼物
            gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_self_border)
                .run {
                    var lp = layoutParams
                    lp.width = itemWidth - avatarInset * 2
                    lp.height = lp.width * 111 / 158
                    gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_self_border)
                        .layoutParams = lp

                    var avatarLp = gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_avatar)
                        .layoutParams
                    // The avatar sits inside the border frame at 70% of its size, e.g. 210x147
                    // becomes 147x102 after truncation.
                    avatarLp.width = (0.7 * lp.width).toInt()
                    avatarLp.height = (0.7 * lp.height).toInt()
                    gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_avatar)
                        .layoutParams = avatarLp
                }
            gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_self_border)
                .visibility = View.VISIBLE
            Glide.with(context)
                .load(gift.imageUrl)
                .apply(requestOptions)
                .into(gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_avatar))
            Glide.with(context)
                .load(gift.borderUrl)
                .apply(createOptions())
                .into(gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_self_border))
        } else {
            //普通礼物
            gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_self_border)
                .visibility = View.GONE
            // The size is reset on every bind because a recycled holder may still carry the 70%
            // avatar size set for a self-mode gift.
            gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_avatar).run {
                var avatarLp = layoutParams
                avatarLp.width = itemWidth - avatarInset * 2
                avatarLp.height = avatarLp.width * 111 / 158
                layoutParams = avatarLp
            }
            Glide.with(context)
                .load(gift.imageUrl)
                .apply(requestOptions)
                .into(gh.itemView.findViewById<ImageView>(LiveIds.iv_gift_avatar))
        }

        // Ad gifts show no price and reveal the ad background. Other gifts need at least two unit
        // entries: unit[0] picks amount or price and unit[1] is appended, e.g. amount 5 with
        // unit[1] of X shows 5X. With a missing or shorter unit, the price text and ad background
        // keep what the recycled view last showed.
        if (gift.mode == GiftMode.ADS.ordinal) {
            gh.itemView.findViewById<TextView>(LiveIds.tv_gift_price)
                .text = ""
            gh.itemView.findViewById<View>(LiveIds.v_ad_bg)
                .visibility = View.VISIBLE
        }else if (gift.unit != null && gift.unit!!.size > 1){
            if (gift.unit!![0] == GiftUnit.AMOUNT.ordinal.toString()) {
                gh.itemView.findViewById<TextView>(LiveIds.tv_gift_price)
                    .text = gift.amount.toString() + gift.unit!![1]
            } else {
                gh.itemView.findViewById<TextView>(LiveIds.tv_gift_price)
                    .text = gift.price.toString() + gift.unit!![1]
            }
            gh.itemView.findViewById<View>(LiveIds.v_ad_bg)
                .visibility = View.GONE
        }
        // A timing gift hides its body with INVISIBLE, keeping its space, and shows the countdown
        // frame with the seconds and millisecond strings already held in the gift.
        if (gift.timing) {
            gh.itemView.findViewById<FrameLayout>(LiveIds.v_time_count)
                .visibility = View.VISIBLE
            gh.itemView.findViewById<LinearLayout>(LiveIds.v_gift_container)
                .visibility = View.INVISIBLE
            gh.itemView.findViewById<TextView>(LiveIds.tv_timer_seconds)
                .text = gift.tickSeconds
            gh.itemView.findViewById<TextView>(LiveIds.tv_timer_millis_seconds)
                .text = gift.tickMillisSeconds
        } else {
            gh.itemView.findViewById<FrameLayout>(LiveIds.v_time_count)
                .visibility = View.GONE
            gh.itemView.findViewById<LinearLayout>(LiveIds.v_gift_container)
                .visibility = View.VISIBLE
        }
        // A fresh listener per bind captures this gift and position, so the position reported on
        // tap is the one from the last bind.
        gh.itemView.setOnClickListener(
            GiftClickListener(gift,this,gh,position)
        )
    }

    /**
     * Replaces the list and redraws every item; gifts must not be the list returned by getGifts,
     * as clearing first would empty it too.
     */
    fun updateGifts(gifts: List<Gift>) {
        data.clear()
        data.addAll(gifts)
        notifyDataSetChanged()
    }

    class GiftViewHolder(itemView: View) : BaseViewHolder(itemView)

    class GiftClickListener(private val gift: Gift,private val adapter: GiftAdapter,
                            gh: GiftViewHolder,
                            private val position:Int): View.OnClickListener{
        override fun onClick(v: View?) {

            // Offline taps only show a toast; neither the emitter nor itemClickBlock is called.
            // Online, gift.position is written before emitting so subscribers receive the tapped
            // index on the gift itself.
            if (NetworkUtils.isNetworkAvailable(adapter.context)) {
                gift.position = position
                adapter.emitter?.onNext(gift)
                adapter.itemClickBlock(gift,position)
            } else {
                ToastUtils.show(adapter.context,"当前无网络，请稍后再试！", 0)
            }
        }
    }
}
