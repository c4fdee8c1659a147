/*
 * Drives a live-room gift panel: taps on the gift adapter become a timed combo stream, each combo
 * step is posted to the server for the guests the live activity returns, and confirmed sends
 * become chat notices and queued JSON gift messages. The selected gift is tracked by
 * selectedIndex, with a countdown whose length, comboDelay, depends on the gift's style and how
 * many taps the combo has. Server-confirmed combo counts live in comboIdMap. When a selection
 * ends, the combo summary is shown at once if a count exists; otherwise its id waits in
 * pendingComboIds until the next success. Outgoing gift JSON is buffered in sendGiftQueue and
 * drained by sendQueueHandler one item at a time.
 */
package app.live.presenter

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import androidx.appcompat.app.AlertDialog
import app.imageurl.BasePresenter
import app.util.WindowExtensions
import app.util.orDefault
import app.cache.user.UserDao
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import live.dialog.GiftListFragment
import app.live.index.GiftAdapter
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.Timed
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.model.GiftParams
import me.zennerel.live.model.GiftUnit
import me.zennerel.model.data.gift.Gift
import me.zennerel.model.data.gift.GiftCombo
import me.zennerel.model.data.gift.GiftMode
import me.zennerel.model.data.gift.GiftStyle
import me.zennerel.model.data.gift.GiftTabType
import me.zennerel.model.data.gift.SendGiftResult
import me.zennerel.model.data.live.LiveGuest
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.ChargeEvent
import me.zennerel.model.exception.PwError
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import timber.log.Timber

class LiveGiftPresenter(fragment: GiftListFragment, private val giftTabType: Int, private val giftParams: GiftParams) : BasePresenter<GiftListFragment>(fragment) {
    companion object {
        /**
         * Combo windows in milliseconds per gift style; comboDelay starts at the static value and
         * is reset by applyStyleDelay or the applyXDelay helpers.
         */
        val staticDelay: Long = 5000L
        val dynamicDelay: Long = 10000L
        val fullScreenDelay: Long = 20999L
    }

    private var comboDelay = staticDelay
    /**
     * Adapter position of the gift whose combo countdown is running, or -1 when none; each path
     * that ends a selection sets it back to -1.
     */
    private var selectedIndex: Int = -1

    /**
     * Countdown timers started by startComboTimer; cancelTimers stops each of them but leaves them
     * in the list.
     */
    private val timerList: ArrayList<CountDownTimer> by lazy(LazyThreadSafetyMode.NONE) { ArrayList<CountDownTimer>(10) }
    /**
     * Maps a comboId to the number of sends the server has confirmed for it; onSuccess increments
     * it and showComboMessage removes the entry.
     */
    private val comboIdMap: HashMap<String, Int> = HashMap(16)
    /**
     * Combo ids whose selection ended before any confirmed count was recorded; the next successful
     * send with that id shows the summary and removes it.
     */
    private val pendingComboIds: ArrayList<String> = ArrayList(16)
    /**
     * Serialized gift messages waiting to be sent through the activity, drained by
     * sendQueueHandler.
     */
    private val sendGiftQueue: LinkedList<String> = LinkedList()
    /**
     * Guests with at least one successful send since the last combo summary; showComboMessage
     * writes one line per guest and then clears the list.
     */
    private val selectedGuests: ArrayList<LiveGuest> = ArrayList()

    var selfPosition: Int = 0
    var selfUser: PWUser? = null
    var adapter: GiftAdapter? = null

    /**
     * Keeps selfUser current, loads the value shown through setBalance, and reloads it after each
     * ChargeEvent; all three subscriptions go into disposables.
     */
    init {
        observeUser {
            selfUser = it
        }
        observeSelfPosition()
        disposables.add(
                RxBus.getDefault().toObservable(ChargeEvent::class.java)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<ChargeEvent> { observeSelfPosition() })
        )

        // The adapter reports selections through selectGiftAt; with no view context, construction
        // fails with IllegalStateException.
        adapter = GiftAdapter(view?.context ?: invalidView(), this) { gift, index ->
            selectGiftAt(gift, index)
        }
    }

    private fun invalidView(): Nothing = throw IllegalStateException("${javaClass.simpleName}: the gift list is gone")

    /**
     * Stores each value emitted by UserDao.getBalance in selfPosition on the main thread and shows
     * it on the live activity; with any other activity only the field changes.
     */
    fun observeSelfPosition() {
        disposables.add(
                UserDao.getBalance()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Int> { seatPosition ->
                            selfPosition = seatPosition
                            val activity = view?.activity
                            if (activity is LiveActivity) {
                                activity.setBalance(selfPosition.toString())
                            }
                        })
        )
    }

    /**
     * Non-cancelable dialog: the negative button hides the gift panel, and the positive one hides
     * it too and opens the wallet screen.
     */
    fun showInsufficientBalanceDialogNow() {
        val context = view?.context ?: invalidView()
        val builder = AlertDialog.Builder(context)
                .setMessage("余额不足,快去充值")
                .setNegativeButton("取消") { _, _ ->
                    hideGiftPanel()
                }
                .setPositiveButton("充值") { _, _ ->
                    openWalletPage()
                }
                .setCancelable(false)
        val dialog = builder.create()
        WindowExtensions.disableAssistAndAutoFill(dialog)
        dialog.show()
    }

    fun hideGiftPanel() {
        (view?.activity as? LiveActivity)?.hideGiftPanel()
    }

    fun hideLoadingView() {
        // Delegates to the view's closeLiveActivity; the 40004 error path uses this.
        view?.closeLiveActivity()
    }

    fun openWalletPage() {
        val activity = view?.activity
        activity?.let {
            hideGiftPanel()
            it.startActivity(Intent(it, WalletActivity::class.java))
        }
    }

    /**
     * setupUI receives the adapter first, then the tap stream subscribes to that same adapter,
     * which setupComboStream dereferences with !!.
     */
    fun setupView() {
        view?.setupUI(adapter)
        setupComboStream()
    }

    fun setupComboStream() {
        // Captured by the map step below; true only until the first tap passes through.
        var firstTap = true
        // The adapter is the emitter; each emitted gift is timestamped so the scan can measure the
        // gap between taps.
        val disposable = Observable
                .create(adapter!!)
                .timestamp()
                .scan(BiFunction { oldItem: Timed<Gift>, newItem: Timed<Gift> ->
                    /*不能消除动画的情况:
                    1.必须连击同一个礼物Id
                    2.Item礼物不能来自消息流*/
                    return@BiFunction if (newItem.time() - oldItem.time() <= comboDelay
                            && newItem.value().giftId == oldItem.value().giftId
                            //过滤掉来自消息流的礼物
                            && newItem.value().tick != 0L)
                        // The merged item keeps the old gift object but takes the newer timestamp,
                        // so the window is measured from the latest tap, not the first.
                        Timed(oldItem.value().apply { comboTotal++ }, newItem.time(), TimeUnit.MILLISECONDS)
                    else
                        Timed(newItem.value().apply {
                            // A new combo gets a fresh id built from the sender's userId and the
                            // current time.
                            comboTotal = 1; comboId = buildComboIdNow()
                        }, newItem.time(), TimeUnit.MILLISECONDS)
                })
                .map(Function<Timed<Gift>, Gift> {
                    // The first tap skips the accumulator, so it starts its combo here.
                    if (firstTap) {
                        firstTap = false
                        it.value().apply { comboTotal = 1; comboId = buildComboIdNow() }
                    }
                    it.value()
                })
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<Gift> {
                    // Ad-mode gifts are never sent; selectGiftAt handles them as links.
                    if (it.mode == GiftMode.ADS.ordinal) return@Consumer
                    // Guarantees the server request and the combo key always carry an id, even for
                    // an item that reached here without one.
                    if (it.comboId.isNullOrEmpty()) {
                        it.comboId = buildComboIdNow()
                    }
                    sendGiftToGuests(it, it.comboId.orDefault(), it.comboTotal)
                }, Consumer<Throwable> {
                    Timber.e("trackerComboClick%s", it.message)
                })
        disposables.add(disposable)
    }

    /**
     * Ends any running combo before swapping data; a null or empty list leaves the adapter's gifts
     * as they were.
     */
    fun refreshGiftList(gifts: List<Gift>?) {
        cancelTimers()
        clearSelectedGift()
        if (gifts.isNullOrEmpty()) return
        adapter?.updateGifts(gifts)
    }

    /**
     * Combo ids read "<sender userId>-<current epoch millis>", e.g. user 42 yields "42-" followed
     * by the millisecond clock.
     */
    fun buildComboIdNow(): String = "${giftParams.userId}-${System.currentTimeMillis()}"

    fun cancelTimers() {
        timerList.forEach {
            it.cancel()
        }
    }

    /**
     * The tick interval is a hundredth of the window when the window exceeds a second, else 100
     * ms: 5000 gives 50 ms ticks, 900 gives 100 ms.
     */
    fun startComboTimer() {
        cancelTimers()
        timerList.add(TickTimer(this, comboDelay, if (comboDelay > 1000) comboDelay / 100 else 100).start())
    }

    /**
     * Callers pass a receiver userId as position, so keys look like
     * "<receiver>-<sender>-<millis>".
     */
    fun buildComboKeyText(position: Int, comboId: String): String = "$position-$comboId"

    /**
     * NEW_TASK lets the view start the external viewer; null or empty urls are ignored.
     */
    fun openExternalUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view?.startActivity(intent)
    }

    /**
     * Opens the in-app web screen with the url as the "url" extra; nothing happens without a
     * context.
     */
    fun openWebPage(url: String?) {
        if (url.isNullOrEmpty()) return
        val context = view?.context
        if (context != null) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    /**
     * Parses a combo JSON, from the server or from buildGiftMessage, and flags receiver.owner when
     * the receiver is giftParams.ownerId. Malformed JSON is dropped silently.
     */
    fun onComboReceived(message: String?) {
        var giftCombo: GiftCombo
        try {
            giftCombo = Gson().fromJson<GiftCombo>(message, GiftCombo::class.java)
            //标记是否连击自己
            if (giftCombo.receiver != null) giftCombo.receiver?.owner = giftCombo.receiver?.userId == giftParams.ownerId
        } catch (e: JsonParseException) {
            return
        }

        val activity = view?.activity
        if (activity is LiveActivity) {
            activity.addGiftCombo(giftCombo)
        }
    }

    /**
     * Free amount-unit gifts end the current combo and are never selected; share-mode ones trigger
     * the activity's share action.
     */
    fun selectGiftAt(gift: Gift, index: Int) {
        // 没有价格的商品，切换是将之前选中的送出去
        if (gift.unit != null
                && gift.unit!!.size > 1
                && gift.unit!![0] == GiftUnit.AMOUNT.ordinal.toString()
                && gift.amount == 0) {
            //分享免费礼物 所需特殊处理
            cancelTimers()
            clearSelectedGift()
            if (gift.mode == GiftMode.SHARE.ordinal) {
                val activity = view?.activity
                if (activity is LiveActivity) {
                    activity.share()
                }
            }
            return
        }
        //跳转H5和跳转外部app
        if (gift.mode == GiftMode.ADS.ordinal) {
            cancelTimers()
            clearSelectedGift()
            // actionType 1 opens the in-app web page, 2 an external viewer, and any other value
            // the activity's gift info view for this room.
            when (gift.actionType) {
                1 -> openWebPage(gift.linkUrl)
                2 -> openExternalUrl(gift.linkUrl)
                else -> {
                    val activity = view?.activity
                    if (activity is LiveActivity) {
                        activity.showGiftInfo(gift.linkUrl, giftParams.roomId)
                    }
                }
            }
            return
        }

        // Three cases: with nothing selected a countdown starts for this gift; the same gift again
        // resizes the window by combo size; a different gift first closes the old combo.
        when (selectedIndex) {
            -1 -> {
                gift.timing = true
                selectedIndex = index
                adapter?.notifyItemChanged(index)
                applyStyleDelay(gift)
            }
            index -> {
                // Repeated taps on the selected gift: its comboTotal picks the next window length.
                applyDelayByStyle(gift)
            }
            else -> {
                val currentIndex = selectedIndex
                val oldGift = adapter?.getGift(currentIndex) ?: return
                // Only a gift still counting down has an open combo to close: its summary shows
                // now if the server has confirmed a count, otherwise its id is parked until the
                // next success. A null comboId here returns before the new gift is selected.
                if (oldGift.timing) {
                    //将动画中礼物从可复用队列中清除
                    val comboId = oldGift.comboId
                    if (comboId != null && comboIdMap.containsKey(comboId)) {
                        val comboTotal = comboIdMap[comboId] ?: return
                        showComboMessage(comboId, comboTotal, oldGift.name)
                    } else {//消息队列中没有comboId对应的数据
                        pendingComboIds.add(comboId ?: return)
                    }
                }

                // The old row stops counting and the new row starts; both rows are redrawn.
                adapter?.disableTiming(selectedIndex)
                adapter?.notifyItemChanged(selectedIndex)

                gift.timing = true
                selectedIndex = index
                adapter?.notifyItemChanged(selectedIndex)
                applyStyleDelay(gift)
            }
        }
        // Each branch that reaches here restarts the countdown with the comboDelay just chosen.
        startComboTimer()
    }

    /**
     * Sets the full window for a newly selected gift; unknown styles use the static 5000 ms.
     */
    fun applyStyleDelay(gift: Gift) {
        comboDelay = when (gift.style) {
            GiftStyle.STATIC.ordinal -> staticDelay
            GiftStyle.DYNAMIC.ordinal -> dynamicDelay
            GiftStyle.FULL_SCREEN.ordinal -> fullScreenDelay
            else -> staticDelay
        }
    }

    fun applyDelayByStyle(gift: Gift) {
        when (gift.style) {
            GiftStyle.STATIC.ordinal -> applyComboTotalDelay(gift)
            GiftStyle.DYNAMIC.ordinal -> applyDynamicDelay(gift)
            GiftStyle.FULL_SCREEN.ordinal -> applyFullScreenDelay(gift)
            else -> applyComboTotalDelay(gift)
        }
    }

    /**
     * The window shrinks by 1000 ms per two taps: comboTotal 5 gives 3000 ms, 9 gives 1000 ms, and
     * 10 or more, or a negative count, gives 900 ms.
     */
    fun applyComboTotalDelay(gift: Gift) {
        comboDelay = when (gift.comboTotal) {
            in 0..1 -> staticDelay
            in 2..3 -> staticDelay - 1000
            in 4..5 -> staticDelay - 2000
            in 6..7 -> staticDelay - 3000
            in 8..9 -> staticDelay - 4000
            else -> 900
        }
    }

    /**
     * Beyond five taps the dynamic window drops from 10000 to 8000 ms.
     */
    fun applyDynamicDelay(gift: Gift) {
        comboDelay = if (gift.comboTotal !in 0..5) {
            dynamicDelay - 2000
        } else {
            dynamicDelay
        }
    }

    /**
     * Beyond five taps the full-screen window drops by 5000 ms.
     */
    fun applyFullScreenDelay(gift: Gift) {
        comboDelay = if (gift.comboTotal !in 0..5) {
            fullScreenDelay - 5000
        } else {
            fullScreenDelay
        }
    }

    /**
     * tick is the remaining time in ms. Seconds show whole, and under ten seconds a two-digit
     * fraction is added: 4567 gives "4" and ".56", 4050 gives "4" and ".50" because a single digit
     * is multiplied by ten, and 12345 gives "12" with no fraction. Out-of-range selections are
     * ignored.
     */
    fun updateTickCountdown(tick: Long) {
        val validGiftCount = adapter?.getGifts()?.size ?: 0
        if (selectedIndex >= validGiftCount || selectedIndex < 0) return
        val gift = adapter?.getGifts()?.get(selectedIndex)
        var millSeconds = tick % 1000 / 10
        if (millSeconds < 10) millSeconds *= 10
        gift?.tickSeconds = (tick / 1000).toString()
        if (tick / 1000 < 10) gift?.tickMillisSeconds = ".$millSeconds"
        else gift?.tickMillisSeconds = ""
        gift?.tick = tick
        adapter?.notifyItemChanged(selectedIndex)
    }

    /**
     * Ends the selection normally: unmarks the gift and shows the combo summary if a confirmed
     * count exists; unlike clearSelectedGift it parks nothing in pendingComboIds.
     */
    fun commitSelectedGift() {
        if (selectedIndex < 0) return
        val gift = adapter?.getGifts()?.get(selectedIndex)
        gift?.timing = false
        adapter?.notifyDataSetChanged()
        val comboId = gift?.comboId
        if (comboId != null && comboIdMap.containsKey(comboId)) {
            val comboTotal = comboIdMap[comboId] ?: return
            showComboMessage(comboId, comboTotal, gift?.name)
        }
        selectedIndex = -1
    }

    /**
     * Ends the selection like commitSelectedGift, but when no confirmed count exists yet it parks
     * the comboId so the next success shows the summary.
     */
    fun clearSelectedGift() {
        if (selectedIndex < 0) return
        val gift = adapter?.getGifts()?.get(selectedIndex)
        gift?.timing = false
        adapter?.notifyItemChanged(selectedIndex)
        if (gift != null) {
            val comboId = gift.comboId
            if (comboId != null && comboIdMap.containsKey(comboId)) {
                val comboTotal = comboIdMap[comboId] ?: return
                showComboMessage(comboId, comboTotal, gift.name)
            } else {
                pendingComboIds.add(comboId ?: return)
            }
        }
        selectedIndex = -1
    }

    /**
     * Drops the selection without any combo summary; the send-failure paths use this.
     */
    fun resetSelectedGift() {
        if (selectedIndex < 0) return
        val gift = adapter?.getGifts()?.get(selectedIndex)
        gift?.timing = false
        adapter?.notifyDataSetChanged()
        selectedIndex = -1
    }

    /**
     * Teardown: detaches, stops countdowns and queued sends, then shows the summary for a combo
     * still selected if it has a confirmed count.
     */
    fun releaseCombo() {
        detach()
        cancelTimers()
        sendQueueHandler.removeMessages(1)
        if (selectedIndex < 0) return
        val gift = adapter?.getGift(selectedIndex)
        val comboId = gift?.comboId
        if (comboId != null && comboIdMap.containsKey(comboId)) {
            val comboTotal = comboIdMap[comboId] ?: return
            showComboMessage(comboId, comboTotal, gift?.name)
        }
    }

    /**
     * Sends one combo step to all current guests in one request; with no LiveActivity or no guests
     * nothing is sent. PK gift tabs use the PK endpoint, others the normal one.
     */
    private fun sendGiftToGuests(gift: Gift, comboId: String, comboTotal: Int) {
        val activity = view?.activity
        val guests = (activity as? LiveActivity)?.getGuests()
        if (guests.isNullOrEmpty()) return
        val jArray = JSONArray()
        guests.forEach {
            jArray.put(it.userId)
        }
        val params = RequestParams.reset()
                .apply {
                    put("receivers", jArray)
                    put("source", 0)
                    put("roomId", giftParams.roomId)
                    put("giftId", gift.giftId)
                }.buildBody(true)

        val observer = ApiManager.apiService
        val observable =
                if (giftTabType == GiftTabType.PK_OWNER.value || giftTabType == GiftTabType.PK_OTHER.value) {
                    observer.postLivePkGiftSend(gift.giftId, params)
                } else {
                    observer.postGiftSend(gift.giftId, params)
                }

        observable
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<SendGiftResult>() {
                    // Adding the request to disposables ties its lifetime to the presenter's other
                    // subscriptions.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(result: SendGiftResult) {
                        val activity = view?.activity
                        if (activity is LiveActivity) {
                            // The confirmed count grows by one per success for a known comboId,
                            // and the stream's comboTotal seeds it on the first success; e.g. a
                            // first success with comboTotal 1 stores 1, the next stores 2.
                            val comboTotal = (comboIdMap[comboId]?.plus(1) ?: comboTotal)
                            //先累加数据，保证数据统一
                            comboIdMap[comboId] = comboTotal

                            // Each guest is matched against the result's id lists in this order:
                            // not on mic, refusing gifts, succeeded; only succeeded guests get a
                            // gift message.
                            guests.forEach {
                                if (result.offLink.orEmpty().contains(it.userId)) {
                                    activity.sendMessage("${it.name}未上麦，不可送礼", 12, 0, true)
                                } else if (result.banGift.orEmpty().contains(it.userId)) {
                                    activity.sendMessage("${it.name}开启了拒绝收礼，不可送礼", 12, 0, true)
                                } else if (result.success.orEmpty().contains(it.userId)) {
                                    //记录被连击的用户
                                    if (!selectedGuests.contains(it)) selectedGuests.add(it)

                                    val comboKeyText = buildComboKeyText(it.userId, comboId)
                                    buildGiftMessage(gift, result.orderId, comboKeyText, comboTotal, it.userId, it.name)
                                }
                            }
                            // The selection already ended without a count, so the summary is shown
                            // now with this count.
                            if (pendingComboIds.contains(comboId)) {
                                showComboMessage(comboId, comboTotal, gift.name)
                            }
                            // The balance in the response replaces selfPosition and is pushed to
                            // the activity.
                            selfPosition = result.balance
                            pushSelfPositionToRoom()

                            // -1 means no amount was returned; otherwise the gift's remaining
                            // amount is redrawn at its position.
                            if (result.amount != -1) {
                                gift.amount = result.amount
                                adapter?.notifyItemChanged(gift.position)
                            }
                        }
                    }

                    override fun onError(error: PwError) {
                        // Each error clears the selection and stops countdowns; 40003 also hides
                        // the panel and shows the recharge dialog, 40004 closes through the view,
                        // and others show the server message.
                        when (error.code) {
                            40003 -> {
                                resetSelectedGift()
                                cancelTimers()
                                hideGiftPanel()
                                showInsufficientBalanceDialogNow()
                            }

                            40004 -> {
                                resetSelectedGift()
                                cancelTimers()
                                hideLoadingView()
                            }
                            else -> {
                                resetSelectedGift()
                                cancelTimers()
                                view?.showToast(error.msg)
                            }
                        }
                    }

                    fun getErrorTip(): String {
                        return "发送失败"
                    }
                })
    }

    /**
     * Builds the msgType 11 gift message. The first item added to an empty queue schedules the
     * drain after 500 ms; later items wait for the handler. The same JSON goes to onComboReceived
     * so the sender sees the combo locally.
     */
    private fun buildGiftMessage(gift: Gift, orderId: String?, comboId: String?, comboTotal: Int, userId: Int, name: String?) {
        val innerObj = JSONObject()
        innerObj.put("msgType", 11)
        innerObj.put("orderId", orderId)
        innerObj.put("comboId", comboId)
        innerObj.put("comboTotal", comboTotal)
        val sender = JSONObject()
        sender.put("userId", giftParams.userId)
        sender.put("name", giftParams.name)
        sender.put("avatar", giftParams.avatar)
        innerObj.put("sender", sender)
        val receiver = JSONObject()
        receiver.put("userId", userId)
        receiver.put("name", name)
        innerObj.put("receiver", receiver)
        val giftObj = JSONObject()
        giftObj.put("giftId", gift.giftId)
        giftObj.put("name", gift.name)
        giftObj.put("imageUrl", gift.imageUrl)
        giftObj.put("borderUrl", gift.borderUrl)
        giftObj.put("style", gift.style)
        giftObj.put("mode", gift.mode)
        innerObj.put("gift", giftObj)
        if (sendGiftQueue.size == 0)
            sendQueueHandler.sendEmptyMessageDelayed(1, 500)
        sendGiftQueue.add(innerObj.toString())
        onComboReceived(innerObj.toString())
    }

    /**
     * Removes the id from both tracking collections before anything else, so a later call for the
     * same combo finds no count. The "连击" suffix appears only for more than one tap; e.g. 3 gives
     * "3连击".
     */
    private fun showComboMessage(comboId: String?, comboTotal: Int, displayName: String?) {
        if (comboId.isNullOrEmpty()) return
        pendingComboIds.remove(comboId)
        comboIdMap.remove(comboId)
        val comboTxt = if (comboTotal > 1) "${comboTotal}连击" else ""

        val activity = view?.activity
        if (activity is LiveActivity && selectedGuests.size > 0) {
            selectedGuests.forEach { guest ->
                activity.sendMessage("${selfUser?.name} 给 ${guest.name} 赠送了 【$displayName】 $comboTxt", 12, 0)
            }
            selectedGuests.clear()
        }
    }

    /**
     * Shows selfPosition as text on the live activity.
     */
    fun pushSelfPositionToRoom() {
        val activity = view?.activity
        (activity as? LiveActivity)?.setBalance(selfPosition.toString())
    }

    /**
     * Sends at most one queued message per call, oldest first.
     */
    fun sendNextGiftJson() {
        val activity = view?.activity
        if (sendGiftQueue.size > 0 && activity is LiveActivity) {
            val item = sendGiftQueue.poll()
            activity.sendText(item)
        }
    }

    /**
     * Each what=1 message sends one item and reschedules itself 800 ms later while items remain,
     * so messages go out 500 ms after the first enqueue and then every 800 ms.
     */
    @SuppressLint("HandlerLeak")
    var sendQueueHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                sendNextGiftJson()
                if (sendGiftQueue.size > 0)
                    sendEmptyMessageDelayed(1, 800)
                else
                    removeMessages(1)
            }
        }
    }
}
