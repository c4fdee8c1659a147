/*
 * Drives the screen shown after a live broadcast ends: the owner header, a blurred background,
 * follow and greeting actions toward the owner, and a list of other recommended lives. `initData`
 * must run first: it reads the owner fields from the intent and finishes the activity when
 * `ownerId` is 0. Otherwise it starts loading the owner brief, the relationship and the
 * recommendations, and subscribes to `RelationshipEvent` on `RxBus`. The like button is updated
 * from `loadRelationship` and from bus events. `handleRelationshipStatus` and `sendVoiceGreeting`
 * act on the relationship, and `sendVoiceGreeting` posts its result back onto the bus.
 */
package app.live.presenter

import android.text.TextUtils
import android.widget.ImageView
import app.imageurl.BasePresenter
import app.imageurl.ImageOptionsProvider
import app.call.common.AppState
import app.im.ImManager
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.live.room.LiveRoomManager
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.profile.ProfileAccessTracker
import app.main.live.R
import app.live.index.LiveEndRecommendAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import jp.wasabeef.glide.transformations.BlurTransformation
import me.zennerel.live.activity.LiveEndedActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveList
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class LiveEndedPresenter(activity: LiveEndedActivity): BasePresenter<LiveEndedActivity>(activity), ImageOptionsProvider{
    /**
     * -1 until `initData` runs; 0 afterwards means the intent carried no owner, and the screen
     * closes.
     */
    private var ownerId = -1
    private var ownerName: String? = null
    private var ownerAvatar: String? = null
    private var viewAdapter: LiveEndRecommendAdapter? = null
    /**
     * Filled asynchronously by `fetchUserBrief`; until then, `ImManager.onFriendAdded` and the
     * posted event fall back to user id 0 and a null name.
     */
    private var owner: UserBrief? = null

    /**
     * Opens the owner's profile or chat through `ProfileAccessTracker`, tagged with source
     * `live_close_owner_tab`, then finishes this screen. A null `ownerName` becomes the text
     * `null` inside the greeting source template.
     */
    fun openOwnerChat(anchorId: Int) {
        val activity = view ?: return
        val tracker = ProfileAccessTracker.withActivity(activity)
        tracker.setGreetingSource("声优${ownerName}的电台")
        tracker.setTuid(anchorId)
        tracker.setFrom("live_close_owner_tab")
        tracker.launch()
        activity.finish()
    }

    /**
     * Analytics event sent when a like turns the relationship into `FRIEND`.
     */
    private fun trackDealHello(anchorId: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("clickee_id", anchorId);
        jsonObject.put("source", "live_close_owner_tab")
        jsonObject.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.context).track("dealHelloRequest", jsonObject)
    }

    fun initData() {
        val intent = view?.getIntent()
        // `getIntExtra` yields 0 when the extra is absent, and the Elvis operator yields 0 when
        // there is no view or intent; both cases end the screen below.
        ownerId = intent?.getIntExtra("ownerId", 0) ?: 0
        ownerName = intent?.getStringExtra("ownerName")
        ownerAvatar = intent?.getStringExtra("ownerAvatar")
        val backgroundUrl = intent?.getStringExtra("backgroundUrl")
        if (ownerId == 0) {
            view?.finish()
            return
        }
        // The header is bound from intent data right away, so it shows before any network call
        // returns.
        view?.bindOwner(ownerAvatar, ownerId, ownerName)
        loadBlurBackground(backgroundUrl)
        fetchUserBrief { userBrief: UserBrief -> owner = userBrief }
        // The adapter receives both the activity and this presenter, so item clicks can reach
        // `openLiveRoom` and the owner actions.
        viewAdapter = LiveEndRecommendAdapter(view, this)
        viewAdapter?.let {
            view?.setupView(it)
        }
        loadRelationship()
        loadRecommendLives()
        subscribeRelationship()
    }

    /**
     * Keeps the like button in step with relationship changes made elsewhere; the subscription
     * sits in `disposables` alongside the network calls.
     */
    fun subscribeRelationship() {
        disposables.add(
            RxBus.getDefault().toObservable(RelationshipEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<RelationshipEvent> {
                    // The annotation only matters for Java callers; Kotlin does not check
                    // exceptions.
                    @Throws(Exception::class)
                    override fun accept(relationshipEvent: RelationshipEvent) {
                        handleRelationshipEvent(relationshipEvent)
                    }
                })
        )
    }

    fun loadRecommendLives() {
        ApiManager.apiService.getRecommendLives()
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<LiveList>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(liveList: LiveList) {
                    viewAdapter?.setData(liveList.lives)
                }

                // Errors are ignored, so a failed request leaves the recommendation list empty and
                // shows no message.
                override fun onError(err: PwError) {}
            })
    }

    fun loadRelationship() {
        ApiManager.apiService.getUserRelationship(ownerId)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<RelationshipResult>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // The raw relationship value is passed through; the view decides how the button
                // looks for each value.
                override fun onSuccess(relationshipResult: RelationshipResult) {
                    val relation = relationshipResult.relationship
                    view?.updateLikeButton(ownerId, relation)
                }
            })
    }

    /**
     * Checks whether the user may follow the owner. `FRIEND` reveals the profile button, shows a
     * toast, registers the friend in IM and tracks `dealHelloRequest`. `STRANGE` or `FOLLOWEE`
     * tracks `sayHello` and asks the view to start a greeting. Any other value does nothing.
     */
    fun handleRelationshipStatus() {
        val apiService = ApiManager.apiService
        apiService.getFollowPermission(ownerId)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<RelationshipResult>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(relationshipResult: RelationshipResult) {
                    val relation = relationshipResult.relationship
                    if (relation == UserRelationship.FRIEND.value) {
                        view?.showViewProfileButton(ownerId)
                        view?.showToast("对方也喜欢过你，你俩可以私聊了")
                        ImManager.onFriendAdded(ownerId, owner?.userId?:0, owner?.name)
                        trackDealHello(ownerId)
                    } else if (relation == UserRelationship.STRANGE.value || relation == UserRelationship.FOLLOWEE.value) {
                        trackSayHello(ownerId)
                        view?.requestCallGreeting(ownerId, ownerAvatar)
                    }
                }
            })
    }

    private fun handleRelationshipEvent(relationshipEvent: RelationshipEvent) {
        // Events about other users are ignored; the event posted by `sendVoiceGreeting` carries
        // the owner's `userId`, so it updates the button only when that id equals `ownerId`.
        if (ownerId == relationshipEvent.userId) {
            view?.updateLikeButton(ownerId, relationshipEvent.relationship)
        }
    }

    /**
     * A null or empty URL leaves the background view untouched.
     */
    fun loadBlurBackground(backgroundUrl: String?) {
        if (TextUtils.isEmpty(backgroundUrl)) {
            return
        }
        // Glide is bound to the activity, so the load follows that activity's lifecycle.
        view?.let { it ->
            val background = Glide.with(it)
                .load(backgroundUrl)
                .apply(placeholderOptions())
            background.thumbnail(0.1F)
            // The blur is applied as a bitmap transformation with radius 50, on top of the
            // placeholder options from `ImageOptionsProvider`.
            val blurred = background.apply(RequestOptions.bitmapTransform(BlurTransformation(50)))
            blurred.transition(DrawableTransitionOptions().crossFade())
            blurred.into(it.findViewById<ImageView>(R.id.iv_ended_blur_background))
        }
    }

    /**
     * Fetches full room info for a recommended live, then leaves this screen and enters that room.
     * The tap position is recorded as the order number under source `live_close_recommend_other`.
     */
    fun openLiveRoom(liveId: String, position: Int) {
        ApiManager.apiService.getLiveInfo(liveId)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<LiveInfo>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(liveInfo: LiveInfo) {
                    // `finish` only schedules the close, so the same activity, if the view still
                    // returns it, is then used to enter the room.
                    view?.finish()
                    val manager = LiveRoomManager.withLiveInfo(liveInfo)
                        .withLivePosition("live_close_recommend_other")
                        .withPositionOrderNum(position)
                    view?.let {
                        manager.enterRoom(it)
                    };
                }
            })
    }

    /**
     * Fixed analytics payload for a greeting from this screen: order number -1, duration 0 and no
     * default greeting or recognition text.
     */
    private fun trackSayHello(anchorId: Int) {
        val jsonObject = JSONObject()
        jsonObject.put("clickee_id", anchorId)
        jsonObject.put("source", "live_close_owner_tab")
        jsonObject.put("position_order_num", -1)
        jsonObject.put("greeting_type", "62b")
        jsonObject.put("greeting_text", "")
        jsonObject.put("is_default_greeting", false)
        jsonObject.put("greeting_duration", 0)
        jsonObject.put("has_recognition", false)
        jsonObject.put("recognition_type", "")
        jsonObject.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.context).track("sayHello", jsonObject)
    }

    /**
     * Follows the owner with an optional greeting. `voice`, `content` and `voiceLen` are sent only
     * when non-empty or non-zero; for example, `voice` "" with `voiceLen` 0 sends only the source
     * and any content. `FRIEND` adds the IM friend, shows the profile button and tracks
     * `dealHelloRequest`. `FOLLOWEE` shows the button and tracks `sayHello`.
     */
    fun sendVoiceGreeting(anchorId: Int, voice: String, content: String?, voiceLen: Int) {
        val requestParams = RequestParams.create()
        requestParams.put("source", "声优${ownerName}的电台")
        if (voice.isNotEmpty()) {
            requestParams.put("voice", voice)
        }
        if (content != null && content.isNotEmpty()) {
            requestParams.put("content", content)
        }
        if (voiceLen != 0) {
            requestParams.put("voiceLen", voiceLen)
        }
        ApiManager.apiService.followUser(anchorId, requestParams.buildBody())
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<RelationshipResult>() {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onSuccess(relationshipResult: RelationshipResult) {
                    if (relationshipResult.relationship == UserRelationship.FRIEND.value) {
                        ImManager.onFriendAdded(anchorId, owner?.userId?:0, owner?.name)
                        view?.showViewProfileButton(anchorId)
                        trackDealHello(anchorId)
                    } else if (relationshipResult.relationship == UserRelationship.FOLLOWEE.value) {
                        view?.showViewProfileButton(anchorId)
                        trackSayHello(anchorId)
                    }
                    // Posted for every result value, with `localLike` set to 1, so subscribers
                    // such as `handleRelationshipEvent` learn of the change.
                    val ev = RelationshipEvent()
                    ev.userId = owner?.userId?:0
                    ev.friendId = anchorId
                    ev.relationship = relationshipResult.relationship
                    ev.localLike = 1
                    RxBus.getDefault().post(ev)
                }
            })
    }

}
