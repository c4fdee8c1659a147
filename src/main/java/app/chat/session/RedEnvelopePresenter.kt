/*
 * Runs the send-red-envelope screen. It reads the contact from the launching intent, loads
 * envelope styles into packetList and shows the first style, and it lets the user pick another
 * style and icon through a result-returning activity. packetList, selectedPacketPosition and the
 * adapter's selectedIconPosition together decide which envelope and icon are sent. initView must
 * run first because it creates iconAdapter and starts the style load. A successful send returns
 * the filled envelope to the caller and closes the screen.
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
import me.zennerel.common.activity.WalletActivity
import me.zennerel.im.activity.ChatRedEnvelopeActivity
import me.zennerel.im.activity.RedEnvelopeStyleListActivity
import me.zennerel.model.data.im.RedEnvelope
import me.zennerel.model.data.im.RedEnvelopeStyleList
import me.zennerel.model.event.ChargeEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function

class RedEnvelopePresenter constructor(activity: ChatRedEnvelopeActivity):BasePresenter<ChatRedEnvelopeActivity>(activity) {

    /**
     * Filled by loadRedEnvelopeStyles, and the positions held in selectedPacketPosition and
     * returned by the style list index into it.
     */
    val packetList = arrayListOf<RedEnvelope>()

    var contactId: Int = 0

    var iconAdapter: RedEnvelopeIconAdapter? = null

    /**
     * Starts at the first style and changes only in onStyleSelected, after a bounds check.
     */
    var selectedPacketPosition: Int = 0

    /**
     * onStyleSelected ignores any activity result that carries a different request code.
     */
    val requestCode = 1000

    fun loadRedEnvelopeStyles() {
        ApiManager.apiService.getRedEnvelopeIcons()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RedEnvelopeStyleList>() {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                        // The loading indicator shown here is dismissed in both onSuccess and
                        // onError.
                        view?.showLoading(false)
                    }

                    override fun onSuccess(redStyleList: RedEnvelopeStyleList) {
                        view?.dismissLoading()
                        // Null iconGroups leave the list unchanged. If the list holds any entries,
                        // the first one becomes the displayed style.
                        redStyleList.iconGroups?.let { packetList.addAll(it) }
                        if (packetList.isNotEmpty()) {
                            val defaultPacket = packetList[0]
                            view?.showEnvelopeDesc(defaultPacket.desc)
                            iconAdapter?.icons = defaultPacket.icons
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                        view?.showLoadStylesFailed()
                    }

                })
    }

    fun initView() {
        // A missing extra reads as 0, which closes the screen before any adapter or network call.
        contactId = view?.intent?.getIntExtra("contactId" , 0) ?: 0
        if (contactId == 0) {
            view?.finish()
            return
        }
        view?.let {
            // The adapter is created only while a view is attached, and it is then handed to the
            // screen's recycler view.
            iconAdapter = RedEnvelopeIconAdapter(it)
            it.setupRecyclerView(iconAdapter!!)
        }
        loadRedEnvelopeStyles()
    }

    fun openWallet() {
        view?.let {
            it.startActivity(Intent(it , WalletActivity::class.java))
        }
    }

    fun openStyleList() {
        val intent = Intent(view , RedEnvelopeStyleListActivity::class.java)
        // The whole list is sent so that the positions the style list returns line up with
        // packetList.
        intent.putParcelableArrayListExtra("envelopeList" , packetList)
        view?.startActivityForResult(intent , requestCode)
    }


    fun sendRedEnvelope( money : Int ,  message : String) {
        // If no styles are loaded or the stored position is out of range, a toast is shown and
        // nothing is sent.
        if (packetList.isNotEmpty() && selectedPacketPosition < packetList.size) {
            val envelope = packetList[selectedPacketPosition]
            val position = iconAdapter?.selectedIconPosition ?: 0
            val icons = envelope.icons
            var icon = ""
            // The icon falls back to an empty string when the list is null or empty or the
            // position lies beyond it. For example, position 3 with 2 icons sends "".
            if (icons != null && icons.isNotEmpty()) {
                if (position < icons.size.orDefault()) {
                    icon = icons[position].orDefault()
                }
            }
            // The entry in packetList is changed in place, so the object returned in the result
            // intent carries the chosen icon and message.
            envelope.selectedIcon = icon
            envelope.desc = message

            val requestParams = RequestParams.create()
            requestParams.put("money", money)
            requestParams.put("content", message)
            requestParams.put("icon", icon)
            val apiObservable = ApiManager.apiService.postChatRedEnvelopeSend(contactId, requestParams.buildBody())
            // The request runs on io. SendResultMapper then turns the response into the
            // balance-update stream, and results are delivered on the main thread.
            apiObservable.subscribeOn(SchedulerProvider.io())
                    .flatMap(SendResultMapper(envelope))
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ResultObserver<Boolean>() {
                        override fun onSubscribe(d: Disposable) {
                            compositeDisposable.add(d)
                        }

                        override fun onSuccess(sent: Boolean) {
                            view?.dismissLoading()
                            val intent = Intent()
                            // The Boolean result is ignored. The caller gets the envelope, with
                            // its rpId set by SendResultMapper, under "redEnvelope".
                            intent.putExtra("redEnvelope", envelope)
                            view?.setResult(Activity.RESULT_OK, intent)
                            view?.finish()
                        }

                        override fun onError(error: PwError) {
                            view?.dismissLoading()
                            // Error code 40003 shows the recharge tip instead of the error
                            // message.
                            if (error.code != 40003) {
                                view?.showToast(error.msg)
                            } else {
                                view?.showRechargeTip()
                            }
                        }
                    })
        } else {
            view?.showToast("红包发送失败")
        }
    }


    fun onStyleSelected(requestCode: Int , resultCode: Int ,  data : Intent?) {
        // For example, selectedEnvelopePosition 2 and selectedIconPosition 1 with three loaded
        // styles switch to the third style and its second icon. A missing extra (-1) or an
        // envelope position of at least the list size leaves the selection unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode && data != null) {
            val envelopePos = data.getIntExtra("selectedEnvelopePosition", -1)
            val iconPos = data.getIntExtra("selectedIconPosition", -1)
            if (envelopePos >= 0 && iconPos >= 0 && packetList.size > envelopePos) {
                this.selectedPacketPosition = envelopePos
                val selectedEnvelope = packetList[envelopePos]
                iconAdapter?.icons = selectedEnvelope.icons
                iconAdapter?.selectedIconPosition = iconPos
                view?.showEnvelopeDesc(selectedEnvelope.desc)
            }
        }
    }



    /**
     * Handles the send response: it broadcasts the new balance, records rpId on the envelope and
     * continues with the stored-balance update.
     */
    class SendResultMapper constructor(private val envelope: RedEnvelope) : Function<Any, Observable<Boolean>> {

        override fun apply(o: Any): Observable<Boolean> {
            // A response that is not a JSONObject throws ClassCastException here, and flatMap
            // delivers it to the subscriber as an error.
            return handleSendResponse(o as JSONObject)
        }

        fun handleSendResponse(obj: JSONObject): Observable<Boolean> {
            // optInt yields 0 for a missing key, so an absent balance is posted and stored as 0.
            val balance = obj.optInt("balance")
            RxBus.getDefault().post(ChargeEvent(balance))
            // Set before the result reaches onSuccess, so the envelope in the result intent
            // includes it.
            envelope.rpId = obj.optInt("rpId")
            return UserDao.updateBalance(balance)
        }
    }


}
