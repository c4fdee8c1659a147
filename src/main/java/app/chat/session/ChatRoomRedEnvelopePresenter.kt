/*
 * Drives the chat-room red envelope screen. It reads the room from the launching intent, loads
 * envelope styles into packetList, tracks the chosen style and icon, and posts a new envelope.
 * initView must run first: it finishes the screen when no room is present, and it creates the icon
 * adapter before loading styles, because the load callback writes icons into that adapter.
 * Positions returned by the style list screen index the same packetList. The server's JSON passes
 * through SendResultMapper, which broadcasts and caches the new balance, and the envelope goes
 * back to the caller as the activity result.
 */
package app.chat.session

import android.app.Activity
import android.content.Intent
import app.imageurl.BasePresenter
import app.util.orDefault
import app.cache.user.UserDao
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.im.chat.invite.RedEnvelopeIconAdapter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import me.zennerel.common.activity.WalletActivity
import me.zennerel.im.activity.ChatRoomRedEnvelopeActivity
import me.zennerel.im.activity.RedEnvelopeStyleListActivity
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.RedEnvelope
import me.zennerel.model.data.im.RedEnvelopeStyleList
import me.zennerel.model.event.ChargeEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

/**
 * Presenter implementation for red envelope screen
 *
 * @param activity The activity for red envelope
 */
class ChatRoomRedEnvelopePresenter(
        activity: ChatRoomRedEnvelopeActivity
) : BasePresenter<ChatRoomRedEnvelopeActivity>(activity) {

    /**
     * Set only in initView; sendRedEnvelope returns without a request if it or its roomId is null.
     */
    private var roomInfo: ChatRoomInfo? = null
    private val packetList: ArrayList<RedEnvelope> = ArrayList()
    private var iconAdapter: RedEnvelopeIconAdapter? = null
    /**
     * Index into packetList; it starts at 0, matching the first style shown after loading.
     */
    private var selectedPacketPosition: Int = 0

    /**
     * onStyleSelected ignores results that carry any other request code.
     */
    private val redEnvelopeRequestCode: Int = 1000

    /**
     * Initialize the view
     */
    fun initView() {
        roomInfo = view?.intent?.getParcelableExtra("roomModel")
        if (roomInfo == null) {
            view?.finish()
            return
        }

        // The adapter must exist before loadRedEnvelopeStyles runs, so onSuccess can give it the
        // first style's icons.
        view?.let {
            iconAdapter = RedEnvelopeIconAdapter(it)
            it.setupRecyclerView(iconAdapter!!)
            it.setMembersCount(roomInfo?.memberTotal ?: 0)
        }
        loadRedEnvelopeStyles()
    }


    /**
     * Open wallet page for top up details
     */
    fun openWallet() {
        view?.let { it.startActivity(Intent(it, WalletActivity::class.java)) }
    }

    /**
     * Open red envelope style list screen
     */
    fun openStyleList() {
        val intent = Intent(view, RedEnvelopeStyleListActivity::class.java)
        // The style list gets the whole packetList, so the positions it returns are valid indexes
        // here.
        intent.putParcelableArrayListExtra("envelopeList", packetList)
        view?.startActivityForResult(intent, redEnvelopeRequestCode)
    }

    /**
     * Create a new red envelope
     *
     * @param money The money for red envelope
     * @param quantity The quantity of red envelope
     * @param message The message for red envelope
     */
    fun sendRedEnvelope(money: Int, quantity: Int, message: String) {
        // Guards the index: if the styles failed to load, packetList is empty and a toast shows
        // instead of a request.
        if (packetList.isEmpty() || selectedPacketPosition >= packetList.size) {
            view?.showToast("红包发送失败")
            return
        }

        val envelope: RedEnvelope = packetList[selectedPacketPosition]

        // With no adapter the position falls back to 0. An out-of-range position leaves the URL
        // empty; for example, 3 icons and position 3 send "".
        val iconPosition = iconAdapter?.selectedIconPosition ?: 0
        var iconUrl = ""
        if (!envelope.icons.isNullOrEmpty()
                && iconPosition < envelope.icons?.size.orDefault()) {
            iconUrl = envelope.icons?.get(iconPosition).orDefault()
        }
        // The chosen list item is changed in place, so the envelope returned in the result intent
        // carries the icon, the message and, after the mapper, rpId.
        envelope.selectedIcon = iconUrl
        envelope.desc = message

        val params: RequestParams = RequestParams.create()
        params.put("money", money)
        params.put("quantity", quantity)
        params.put("content", message)
        params.put("icon", iconUrl)
        val body = params.buildBody()
        // The mapper's Observable from the balance update supplies the Boolean that onSuccess
        // receives.
        ApiManager.apiService.postChatRoomRedEnvelope(roomInfo?.roomId ?: return, body)
                .compose(SchedulerProvider.ioToMain())
                .flatMap(SendResultMapper(envelope))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(t: Boolean) {
                        view?.dismissLoading()
                        val intent = Intent()
                        intent.putExtra("redEnvelope", envelope)
                        view?.setResult(Activity.RESULT_OK, intent)
                        view?.finish()
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                        // 40003 shows the top-up dialog instead of the error message
                        if (error.code != 40003) {
                            view?.showToast(error.msg)
                        } else {
                            view?.showTopUpDialog()
                        }
                    }
                })
    }

    /**
     * Missing extras default to -1, so they are ignored, as is an out-of-range packet position,
     * and the previous selection stays.
     */
    fun onStyleSelected(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || requestCode != redEnvelopeRequestCode) {
            return
        }

        data?.let {
            val packetPosition: Int = it.getIntExtra("selectedEnvelopePosition", -1)
            val iconPosition: Int = it.getIntExtra("selectedIconPosition", -1)
            if (packetPosition < 0 || iconPosition < 0 || packetList.size <= packetPosition) {
                return
            }

            selectedPacketPosition = packetPosition
            val envelope: RedEnvelope = packetList[packetPosition]
            // The icon position is not checked against the new icon list here; sendRedEnvelope
            // checks it before use.
            iconAdapter?.icons = envelope.icons
            iconAdapter?.selectedIconPosition = iconPosition
            view?.setProviderText(envelope.desc)
        }
    }

    /**
     * Posts the new balance, keeps the packet id and updates the cached balance
     */
    class SendResultMapper(private val envelope: RedEnvelope) : Function<JSONObject, Observable<Boolean>> {

        /**
         * Fields missing from the JSON read as 0 through optInt. The balance is broadcast as a
         * ChargeEvent, rpId is stored on the shared envelope, and the cache update decides the
         * result.
         */
        override fun apply(json: JSONObject): Observable<Boolean> {
            val balance: Int = json.optInt("balance")
            RxBus.getDefault().post(ChargeEvent(balance))
            envelope.rpId = json.optInt("rpId")
            return UserDao.updateBalance(balance)
        }
    }

    /**
     * Appends to packetList instead of replacing it, so the list holds whatever every call has
     * loaded.
     */
    private fun loadRedEnvelopeStyles() {
        ApiManager.apiService.getRedEnvelopeIcons()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RedEnvelopeStyleList>() {
                    // The loading indicator shown here is dismissed in both onSuccess and onError.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(redStyleList: RedEnvelopeStyleList) {
                        view?.dismissLoading()
                        val iconGroups = redStyleList.iconGroups
                        if (iconGroups != null) {
                            packetList.addAll(iconGroups)
                        }
                        if (packetList.isNotEmpty()) {
                            val envelope: RedEnvelope = packetList[0]
                            view?.setProviderText(envelope.desc)
                            iconAdapter?.icons = envelope.icons
                        }
                    }

                    // With no styles loaded, sending is disabled; sendRedEnvelope would refuse an
                    // empty list anyway.
                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                        view?.disableSendButton()
                    }
                })
    }
}
