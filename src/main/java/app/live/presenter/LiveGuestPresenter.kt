/*
 * Backs a dialog that shows one guest of a live room and lets the viewer act on that guest.
 * loadArguments must run first: it reads the ids from the dialog's arguments and, when they are
 * usable, fetches the guest brief. A successful fetch stores it in liveGuestDetail and calls
 * refreshGuestView, which copies levels into the read-only properties and sets which options the
 * dialog shows. Each action reads liveGuestDetail, sends one request with io-to-main scheduling,
 * and adds the subscription to the inherited disposables. On success it usually posts a room
 * message through the hosting LiveActivity and dismisses the dialog.
 */
package app.live.presenter

import android.content.Intent
import app.call.common.AppState
import app.rx.SchedulerProvider
import app.im.ImManager
import app.imageurl.BasePresenter
import live.dialog.LiveGuestDialog
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import me.zennerel.common.activity.SpamActivity
import me.zennerel.live.activity.LiveActivity
import me.zennerel.model.data.live.LiveGuestBrief
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.exception.PwError
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONObject

/**
 * The dialog goes to BasePresenter, and every dialog call below goes through the nullable view
 * with ?., so each call does nothing once view is null.
 */
class LiveGuestPresenter constructor(liveGuestFragment: LiveGuestDialog)
    : BasePresenter<LiveGuestDialog>(liveGuestFragment) {

    /**
     * Filled only by loadArguments. isSelfOwner compares it with ownerId, and isSelfGuest compares
     * it with the guest's userId.
     */
    var selfId: Int = 0
        private set
    var selfName: String? = null
    /**
     * Compared with the guest's userId in requestAddFriend, startPrivateChat and both tracking
     * methods to tell the room owner apart from an ordinary guest.
     */
    private var ownerId = 0
    var ownerName: String? = null
    /**
     * Id taken from the arguments and used for the fetch. handleLinkAction passes this value, not
     * liveGuestDetail.userId, to linkGuest.
     */
    var guestId: Int = 0
        private set
    /**
     * An empty value stops loadArguments from fetching. It is also sent as the room id in every
     * moderation request.
     */
    var liveId: String = ""
    /**
     * When true, refreshGuestView hides the link, ban, manager and kick options whatever the
     * guest's interact states are.
     */
    private var isOtherRoom = false
    var kryptonPromotionScore: Long = 0
        private set
    /**
     * Set to the server percent divided by 100, so a percent of 73 gives 0.73f. The voice ratio
     * below is derived the same way.
     */
    var kryptonPromotionRatio: Float = 0.0f
        private set
    var kryptonNextLevel: Int = 0
        private set
    var kryptonPromotionPercent: Int = 0
        private set
    var voicePromotionScore: Long = 0
        private set
    var voicePromotionRatio: Float = 0.0f
        private set
    var voiceNextLevel: Int = 0
        private set
    var voicePromotionPercent: Int = 0
        private set
    var kryptonLevel: Int = 0
        private set
    var voiceLevel: Int = 0
        private set
    /**
     * Null until loadGuestDetail succeeds. Each action reads the guest's userId from here and
     * returns early while it is null.
     */
    var liveGuestDetail: LiveGuestBrief? = null

    /**
     * Follows the meaning refreshGuestView gives to banState: 2 shows the mute option, so it
     * mutes, and 1 shows the unmute option, so it unmutes. Any other value, or a missing detail,
     * does nothing.
     */
    fun handleBanAction() {
        val banState = liveGuestDetail?.interactSwitch?.banState
        if (banState == 2) {
            requestMute()
        } else if (banState == 1){
            requestUnmute()
        }
    }

    /**
     * If the arguments lack both ids, both read as 0 and this returns true.
     */
    fun isSelfOwner(): Boolean {
        return selfId == ownerId
    }

    fun isSelfGuest(): Boolean {
        // A null detail gives a null userId, which never equals selfId, so the result is false.
        return liveGuestDetail?.userId == selfId
    }

    /**
     * Matches the labels set in refreshGuestView: state 2 adds the guest as manager and state 1
     * removes them. Other states do nothing.
     */
    fun handleManagerAction() {
        val managerState = liveGuestDetail?.interactSwitch?.managerState
        if (managerState == 2) {
            requestAddManager()
        } else if (managerState == 1) {
            requestRemoveManager()
        }
    }

    /**
     * Bundle.getInt and getBoolean return 0 and false for missing keys. A missing liveId becomes
     * "".
     */
    fun loadArguments() {
        view?.arguments?.let {
            liveId = it.getString("liveId") ?: ""
            ownerId = it.getInt("ownerId")
            ownerName = it.getString("ownerName")
            guestId = it.getInt("guestId")
            selfId = it.getInt("selfId")
            selfName = it.getString("selfName")
            isOtherRoom = it.getBoolean("isOtherRoom")
        }
        // The fetch needs both a room id and a non-zero guest. Otherwise liveGuestDetail stays
        // null and the dialog keeps its default views.
        if (liveId.isNotEmpty() && guestId != 0) {
            loadGuestDetail(guestId)
        }
    }

    /**
     * Only the five listed relationship values show the add-friend option. Any other value,
     * including a null detail, hides it.
     */
    fun refreshRelationActions() {
        when (liveGuestDetail?.relationship) {
            UserRelationship.STRANGE.value,
            UserRelationship.STRANGE_BLOCK.value,
            UserRelationship.FOLLOWER.value,
            UserRelationship.STRANGE_BE_BLOCKED.value,
            UserRelationship.STRANGE_BLOCK_INTER.value -> {
                view?.showAddFriend()
            }

            else -> {
                view?.hideAddFriend()
            }
        }
    }

    /**
     * Reads every field from liveGuestDetail with null fallbacks to 0. It is safe to call again
     * after the detail changes, because each option is explicitly shown or hidden.
     */
    fun refreshGuestView() {
        // user
        view?.setAvatar(liveGuestDetail?.avatar)
        view?.setGender(liveGuestDetail?.gender)
        view?.setUserName(liveGuestDetail?.name)
        view?.setUserSlogan(liveGuestDetail?.motto)
        // krypton
        kryptonNextLevel = liveGuestDetail?.level?.krypton?.nextLevel ?: 0
        kryptonPromotionScore = liveGuestDetail?.level?.krypton?.promotionScore ?: 0
        // The division is by a Float, so the fraction is kept: 45 gives 0.45f, not 0.
        kryptonPromotionRatio = (liveGuestDetail?.level?.krypton?.promotionPercent ?: 0) / 100.0f
        kryptonPromotionPercent = liveGuestDetail?.level?.krypton?.promotionPercent ?: 0
        // voice
        voiceNextLevel = liveGuestDetail?.level?.voice?.nextLevel ?: 0
        voicePromotionScore = liveGuestDetail?.level?.voice?.promotionScore ?: 0
        voicePromotionPercent = liveGuestDetail?.level?.voice?.promotionPercent ?: 0
        voicePromotionRatio = (liveGuestDetail?.level?.voice?.promotionPercent ?: 0) / 100.0f
        // level
        kryptonLevel = liveGuestDetail?.level?.krypton?.level ?: 0
        voiceLevel = liveGuestDetail?.level?.voice?.level ?: 0

        // When both levels are 0, both badges and the levels area are hidden.
        if (kryptonLevel == 0 && voiceLevel == 0) {
            view?.hideVoiceLevel()
            view?.hideKryptonLevel()
            view?.hideLevels()
        } else {
            // When exactly one level is 0, the levels area is also hidden. The branches below then
            // show the badge that is greater than 0 and hide the other.
            if (kryptonLevel == 0 || voiceLevel == 0) {
                view?.hideLevels()
            }
            if (kryptonLevel > 0) {
                view?.showKryptonLevel(kryptonLevel, "氪金等级")
            } else {
                view?.hideKryptonLevel()
            }
            if (voiceLevel > 0) {
                view?.showVoiceLevel(voiceLevel, "声优等级")
            } else {
                view?.hideVoiceLevel()
            }
        }

        if (isOtherRoom) {
            view?.hideLinkOption()
            view?.hideBanOption()
            view?.hideManagerOption()
            view?.hideKickOption()
        } else {
            // link, ban, manager, kick action
            when (liveGuestDetail?.interactSwitch?.linkState) {
                1 -> {
                    view?.setLinkText("下麦")
                }
                2 -> {
                    view?.setLinkText("上麦")
                }
                else -> {
                    view?.hideLinkOption()
                }
            }

            // Ban state 1 shows the unmute option and 2 the mute option, the same mapping
            // handleBanAction acts on.
            when (liveGuestDetail?.interactSwitch?.banState) {
                1 -> {
                    view?.showUnmuteOption()
                }
                2 -> {
                    view?.showMuteOption()
                }
                else -> {
                    view?.hideBanOption()
                }
            }

            when (liveGuestDetail?.interactSwitch?.managerState) {
                1 -> {
                    view?.setManagerText("开除")
                }
                2 -> {
                    view?.setManagerText("场控")
                }
                else -> {
                    view?.hideManagerOption()
                }
            }

            // Kick state 1 passes true with its label and state 2 passes false. Other states hide
            // the option.
            when (liveGuestDetail?.interactSwitch?.kickState) {
                1 -> {
                    view?.setKickText("踢出", true)
                }
                2 -> {
                    view?.setKickText("已踢出", false)
                }
                else -> {
                    view?.hideKickOption()
                }
            }
        }
        // A null view makes the comparison with false fail, so the else branch runs, and its call
        // is then a no-op.
        if (view?.isOwnerView() == false) {
            view?.showSelfActions()
        } else {
            view?.hideSelfActions()
        }
        // when self is clicked
        if (isSelfGuest()) {
            view?.hideAddFriend()
            view?.showReportOption()
        } else {
            refreshRelationActions()
        }
    }

    /**
     * 申请禁言
     */
    fun requestMute() {
        // A guest with userId 0 is treated like a missing one and nothing is sent.
        val userId = liveGuestDetail?.userId ?: return
        if (userId == 0) {
            return
        }
        val requestParams = RequestParams.obtain().apply {
            put("liveId", liveId)
            put("guestId", userId)
        }
        // The body comes from buildBody(true). The POST carries liveId and the guest id both in
        // the path arguments and in the body.
        ApiManager.apiService.postLiveGuestBan(liveId, userId, requestParams.buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    // Actions are disabled as soon as the request starts, so repeated taps cannot
                    // send it twice.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.disableActions()
                    }

                    // Notifies the room only when the host is a LiveActivity, then closes the
                    // dialog.
                    override fun onSuccess(t: JSONObject) {
                        view?.showToast("已禁言")
                        val activity = view?.activity
                        if (activity is LiveActivity) {
                            activity.sendMessage("${liveGuestDetail?.name} 被禁言", 12, 0)
                        }
                        view?.dismiss()
                    }
                })
    }

    /**
     * 申请取消禁言
     */
    fun requestUnmute() {
        val userId = liveGuestDetail?.userId ?: return
        if (userId == 0) {
            return
        }
        val requestParams = RequestParams.obtain().apply {
            put("liveId", liveId)
            put("guestId", userId)
            // buildBody(true) runs inside apply and its result is unused. The DELETE call receives
            // requestParams.params.
            buildBody(true)
        }
        ApiManager.apiService.deleteLiveGuestBan(liveId, userId, requestParams.params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        view?.disableActions()
                    }

                    override fun onSuccess(t: JSONObject) {
                        view?.showToast("已解除禁言")
                        val activity = view?.activity
                        if (activity is LiveActivity) {
                            activity.sendMessage("${liveGuestDetail?.name} 被解除禁言", 12, 0)
                        }
                        view?.dismiss()
                    }

                    // On failure the unmute option is shown again.
                    override fun onError(error: PwError) {
                        view?.showUnmuteOption()
                    }
                })
    }

    /**
     * 下麦
     */
    fun requestLinkUp() {
        // Unlike the other actions, this one uses ResultObserver. Failure only closes the dialog.
        val userId = liveGuestDetail?.userId ?: return
        if (userId == 0) {
            return
        }
        val requestParams = RequestParams.obtain().apply {
            put("liveId", liveId)
            put("guestId", userId)
            buildBody(true)
        }
        // Requests that the guest leave the link seat.
        ApiManager.apiService.deleteLiveGuestLink(liveId, userId, requestParams.params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(t: JSONObject) {
                        val activity = view?.activity
                        if (activity is LiveActivity) {
                            // The room hears whether the guest stepped down or was taken down,
                            // then the seats are reloaded.
                            if (isSelfGuest()) {
                                activity.sendMessage("${liveGuestDetail?.name} 下麦了", 12, 0)
                                activity.reload()
                            } else {
                                activity.sendMessage("${liveGuestDetail?.name} 被抱下麦", 12, 0)
                                activity.reload()
                            }
                        }
                        view?.dismiss()
                    }

                    override fun onError(error: PwError) {
                        view?.dismiss()
                    }
                })
    }

    /**
     * 申请场控
     */
    fun requestAddManager() {
        val userId = liveGuestDetail?.userId ?: return
        if (userId == 0) {
            return
        }
        val requestParams = RequestParams.obtain().apply {
            put("liveId", liveId)
            put("guestId", userId)
        }
        ApiManager.apiService.postLiveManager(liveId, userId, requestParams.buildBody(true))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(t: JSONObject) {
                        val activity = view?.activity
                        if (activity is LiveActivity) {
                            // assemble message
                            val lastManagerName = t.optString("lastManagerName")
                            if (lastManagerName.isNullOrEmpty()) {
                                val text = "声优任命了 ${liveGuestDetail?.name} 成为场控"
                                activity.sendMessage(text, 12, 0)
                            } else {
                                // the previous manager is replaced
                                val text = "声优开除了场控 $lastManagerName \n" +
                                        "声优任命了 ${liveGuestDetail?.name} 成为场控"
                                activity.sendMessage(text, 12, 0)
                            }
                            // The room's lists are read again (msgType 16), so the manager's badge shows.
                            activity.sendText(JSONObject().put("msgType", 16).toString())
                        }
                        view?.dismiss()
                    }
                })
    }

    /**
     * 取消场控
     */
    fun requestRemoveManager() {
        val userId = liveGuestDetail?.userId ?: return
        if (userId == 0) {
            return
        }
        val requestParams = RequestParams.obtain().apply {
            put("liveId", liveId)
            put("guestId", userId)
            buildBody(true)
        }
        ApiManager.apiService.deleteLiveManager(liveId, userId, requestParams.params)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(t: JSONObject) {
                        val activity = view?.activity
                        if (activity is LiveActivity) {
                            // assemble message
                            val text = "声优开除了场控 ${liveGuestDetail?.name}"
                            activity.sendMessage(text, 12, 0)
                            // The same list refresh as in requestAddManager, so the removed
                            // manager's badge updates.
                            activity.sendText(JSONObject().put("msgType", 16).toString())
                        }
                        view?.dismiss()
                    }
                })
    }

    /**
     * 添加好友
     */
    fun requestAddFriend() {
        val userId = liveGuestDetail?.userId ?: return
        if (userId == 0) {
            return
        }
        // When the guest is the room owner, no follow request is sent: the activity's likeOwner
        // handles it and the dialog closes.
        if (userId == ownerId) {
            (view?.activity as? LiveActivity)?.likeOwner()
            view?.dismiss()
            return
        }
        val requestParams = RequestParams.obtain().apply {
            // A null ownerName adds nothing, so the source is just the fixed prefix and suffix.
            put("source", "声优${ownerName ?: ""}的电台")
        }
        ApiManager.apiService.followUser(userId, requestParams.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(value: RelationshipResult) {
                        // A FRIEND result tells ImManager about the new friend and records a
                        // dealHelloRequest event. Any other result only records sayHello.
                        if (value.relationship == UserRelationship.FRIEND.value) {
                            view?.showToast("对方也喜欢过你，你俩可以私聊了")
                            ImManager.onFriendAdded(userId, selfId, selfName)
                            trackDealHello(userId)
                        } else {
                            view?.showToast("相互喜欢即可成为好友")
                            trackSayHello(userId)
                        }
                        view?.hideAddFriend()
                        view?.dismiss()
                    }

                    override fun onError(error: PwError) {
                        view?.dismiss()
                    }
                })
    }

    /**
     * 开启私聊
     */
    fun startPrivateChat() {
        // Uses the same owner-or-guest rule as the tracking methods.
        val startFrom = if (liveGuestDetail?.userId == ownerId) {
            "live_owner"
        } else {
            "live_guest"
        }
        // The `?: return` runs before startChat, so a missing userId leaves the dialog open and
        // starts no chat.
        view?.startChat(liveGuestDetail?.userId ?: return, startFrom, "声优${ownerName ?: ""}的电台")
        view?.dismiss()
    }

    /**
     * 处理连麦操作
     */
    fun handleLinkAction() {
        // Link state 2 asks the activity to link the guest. State 1 sends the step-down request. A
        // null switch or another state does nothing.
        val linkState = liveGuestDetail?.interactSwitch
        if (linkState != null && linkState.linkState == 2) {
            // 上麦
            val activity = view?.activity as? LiveActivity
            activity?.linkGuest(guestId, -1, liveGuestDetail?.name ?: "")
        } else if (linkState?.linkState == 1) {
            // 下麦
            requestLinkUp()
        }
    }

    /**
     * Stores the fetched brief and then redraws, so refreshGuestView always reads the new detail.
     */
    fun loadGuestDetail(guestId: Int) {
        ApiManager.apiService
                .getLiveGuest(liveId, guestId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveGuestBrief>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(value: LiveGuestBrief) {
                        liveGuestDetail = value
                        refreshGuestView()
                    }
                })
    }

    /**
     * Records the event with the clicked user, the same live_owner or live_guest source, and a
     * fixed "like" operation.
     */
    private fun trackDealHello(userId: Int) {
        val props = JSONObject()
        props.put("clickee_id", userId)
        props.put("source", if (liveGuestDetail?.userId == ownerId) "live_owner" else "live_guest")
        props.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.context).track("dealHelloRequest", props)
    }

    /**
     * Every field except clickee_id and source is a fixed value.
     */
    private fun trackSayHello(userId: Int) {
        val props = JSONObject()
        props.put("clickee_id", userId)
        props.put("source", if (liveGuestDetail?.userId == ownerId) "live_owner" else "live_guest")
        props.put("position_order_num", -1)
        props.put("greeting_type", "62b")
        props.put("greeting_text", "")
        props.put("is_default_greeting", false)
        props.put("greeting_duration", 0)
        props.put("has_recognition", false)
        props.put("recognition_type", "")
        props.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.context).track("sayHello", props)
    }

    /**
     * The dialog is dismissed before the report screen starts. With a null detail, the spamId
     * extra is the text "null".
     */
    fun reportSpam() {
        view?.dismiss()
        val intent = Intent(view?.activity, SpamActivity::class.java)
        intent.putExtra("from", 7)
        intent.putExtra("spamId", liveGuestDetail?.userId.toString())
        view?.startActivity(intent)
    }
}
