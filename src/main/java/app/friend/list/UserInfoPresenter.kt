/*
 * Runs a user profile screen: it finds the viewer and the target profile from the launching
 * intent, loads the profile from the network and pushes it into the activity's view methods. The
 * loaded PWUser is the shared state, and its relationship field decides which of the chat, like or
 * liked buttons is shown. Network replies and RxBus events rewrite that field in place. Greeting
 * and follow actions call the API, update the field, post a RelationshipEvent and send analytics
 * events. Subscriptions are kept in the presenter's disposables, and initPage must run before any
 * action so that brief and the target id are set.
 */
package app.friend.list

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.service.ServiceRegistry
import app.util.orDefault
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.UserSession
import app.cache.user.ContactRepository
import app.cache.user.UserDao
import app.im.ImManager
import app.live.room.LiveRoomManager
import app.audio.AudioPlayer
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.profile.ProfileAccessTracker
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.main.user.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.media.Image
import me.zennerel.model.data.user.Friend
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.event.user.UpdateInfoEvent
import me.zennerel.model.event.user.UserLikeNumEvent
import me.zennerel.model.exception.PwError
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import me.zennerel.user.userinfo.activity.UserInfoActivity
import org.json.JSONObject

/**
 * Presenter for UserInfoActivity; the activity passed in is also the one registered with
 * ProfileAccessTracker by finishPageStack.
 */
class UserInfoPresenter(private val activity: UserInfoActivity) : BasePresenter<UserInfoActivity>(activity) {
  companion object {}

  /**
   * Profile being shown; null until loadUserInfo, the local fallback or an activity result binds
   * one.
   */
  private var user: PWUser? = null
  /**
   * Viewer's own brief from fetchUserBrief; isSelf compares its userId with the shown user's.
   */
  private var brief: UserBrief? = null
  /**
   * Created on the first bind only, so later binds keep the same adapter and fragments.
   */
  private var pagerAdapter: AchievementPagerAdapter? = null
  /**
   * Profile id read from the intent; stays 0 until the brief callback runs, and is used to filter
   * RelationshipEvents and to build the report and statistics requests.
   */
  private var targetUserId: Int = 0
  /**
   * sourceTag and positionOrderNum are only read by the two analytics methods; sourceTag is sent
   * as "undefined" when empty.
   */
  private var sourceTag: String? = null
  private var positionOrderNum: Int = 0
  /**
   * Decides isMatchEntrance, the "source" request parameter and whether a greeting reply closes
   * the screen.
   */
  private var fromPage: String? = null
  /**
   * Set only by onFriendshipEstablished; setResultForCaller returns it to a fan list caller.
   */
  private var isFaved = false

  /**
   * Handles only RESULT_OK replies that carry data, and rebinds the edited "user" returned by the
   * profile editor.
   */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK && data != null) {
      // 2000: request code used when opening the profile editor
      if (requestCode == 2000) {
        val model: PWUser = data.getParcelableExtra("user")
        bindUser(model)
      }
    }
  }

  /**
   * Order matters: an older profile page is finished first, then the brief is loaded
   * asynchronously, then the relationship listener starts, possibly while targetUserId is still 0.
   * The listener reads the field when an event arrives, so it still matches once the id is set.
   */
  fun initPage() {
    finishPageStack()
    loadBriefFromIntent()
    subscribeRelationship()
  }

  fun onDestroyPage() {
    onDestroy()
    // Stops any audio this profile left playing.
    AudioPlayer.getInstance().stop()
  }

  /**
   * Started only inside the brief callback, after the intent fields are read.
   */
  private fun subscribeUpdateInfo() {
    val subscribe = RxBus.getDefault().toObservable(UpdateInfoEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { bus -> applyUpdateInfo(bus) }
    addDisposable(subscribe)
  }

  /**
   * Fallback used when the network load of the viewer's own profile fails; each emission from the
   * local store rebinds the page.
   */
  private fun subscribeUserModel() {
    val disposable = UserDao.getUser()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { user -> bindUser(user) }
    disposables.add(disposable)
  }

  /**
   * Action code 1 shows the note name as user name and title. Code 2 drops the relationship to
   * stranger and restores the like button. Other codes are ignored.
   */
  private fun applyUpdateInfo(bus: UpdateInfoEvent) {
    when (bus.action_code) {
      1 -> {
        getView()?.setUserName(bus.noteName)
        getView()?.setTitle(bus.noteName)
      }
      2 -> {
        user?.relationship = UserRelationship.STRANGE.value
        getView()?.showLikeButton()
        getView()?.invalidateOptionsMenu()
      }
    }
  }

  /**
   * Writes the viewer's own profile back to the local store; the result is ignored.
   */
  private fun updateUserSetting(user: PWUser) {
    val disposable = UserDao.updateUser(user)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { }
    disposables.add(disposable)
  }

  /**
   * The branch order sets priority: self, then friend, then match entrance, then followee, else
   * stranger. For example, a friend opened from a match entrance gets the chat button because the
   * friend test comes first. show is true only for network loads, where the like and increment
   * numbers are also set.
   */
  private fun bindUser(user: PWUser, show: Boolean = false) {
    this.user = user
    if (isSelf()) {
      updateUserSetting(user)
      getView()?.hideRelationButton()
      if (user.incrNumber > 0) {
        getView()?.showIncrBadge(user.incrNumber)
      }
    } else if (this.isFriend) {
      getView()?.showChatButton()
    } else if (isMatchEntrance) {
      getView()?.showLikedButton()
    } else if (isFollowee) {
      getView()?.showLikedState()
    } else {
      getView()?.showLikeButton()
    }

    if (show) {
      user.likeNumber?.let { getView()?.setLikeNumber(it) }
      getView()?.setIncrNumber(user.incrNumber)
    }
    getView()?.setDrawerAvatars(user.photos, user.gender)
    // The viewer's own name is shown raw; other users' names go through UserSession.formatName
    // with their id.
    val userName = if (isSelf()) user.name else UserSession.formatName(user.userId, user.name)
    getView()?.setUserName(userName)
    getView()?.updatePublishButtonVisibility()
    getView()?.setTitle(userName)

    val likeNum = user.followersTotal?.toString()
    getView()?.setLikePrice("$likeNum 人喜欢 ", user.callPrice)
    getView()?.invalidateOptionsMenu()
    getView()?.updateLevels(user)
    val live = user.live
    if (live != null) {
      getView()?.updateLiveInfo(live)
    }
    getView()?.updateRelationVisibility()
    // Runs on every bind, so each fresh network or local load can refresh the cached friend
    // record.
    verifyFriendship()
    // Inside apply, supportFragmentManager and setProfile resolve on the view, while pagerAdapter
    // is the presenter's field.
    getView()?.apply {
      if (pagerAdapter == null) {
        val adapter = AchievementPagerAdapter(supportFragmentManager, user.userId, isSelfOrMatch)
        getView()?.setMomentsAdapter(adapter, user.isPublishedMoments)
        pagerAdapter = adapter
      }
      setProfile(user)
    }
  }

  // Refreshes the locally cached friend when the loaded profile differs from it
  private fun verifyFriendship() {
    // Only friends have a cached record to refresh, and the user must be bound to supply the id.
    if (!this.isFriend || (user == null)) {
      return
    }
    // When checkFriendChanged reports a difference, the stream switches to the repository update;
    // otherwise it emits true. The observer callbacks do nothing, so the chain runs only for that
    // write.
    ContactRepository.loadFriend(user?.userId ?: 0)
      .flatMap { result ->
        if (checkFriendChanged(result) && (user != null)) {
          user?.let {
            ContactRepository.updateUser(it)
          }
        } else {
          Observable.just(true)
        }
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(object : Observer<Boolean> {
        override fun onSubscribe(d: Disposable) {
          disposables.add(d)
        }

        override fun onNext(t: Boolean) {
        }

        override fun onComplete() {
        }

        override fun onError(e: Throwable) {
        }
      })
  }

  fun hasUser(): Boolean {
    return user != null
  }

  fun isSelf(): Boolean {
    return brief?.userId == user?.userId
  }

  /**
   * True only when a user is bound and its relationship equals FOLLOWEE.
   */
  private val isFollowee: Boolean
    get() = user != null && user?.relationship == UserRelationship.FOLLOWEE.value

  /**
   * Counts the plain friend state and the three block variants, so blocked friends still get the
   * chat button and chat handling.
   */
  val isFriend: Boolean
    get() {
      val relationship = user?.relationship
      return relationship == UserRelationship.FRIEND.value ||
          relationship == UserRelationship.FRIEND_BLOCK.value ||
          relationship == UserRelationship.FRIEND_BLOCK_INTER.value ||
          relationship == UserRelationship.FRIEND_BE_BLOCKED.value
    }

  /**
   * True when fromPage equals either of the two match page values checked here.
   */
  val isMatchEntrance: Boolean
    get() = "二选一" == fromPage || "谁对我心动" == fromPage

  private val isSelfOrMatch: Boolean
    get() = isSelf() || isMatchEntrance

  /**
   * Requests the profile with source 1. Success hides the empty tab and binds with show set.
   * Failure falls back to the local user only when the requested id is the viewer's own, and shows
   * the error page otherwise. The loading view is not touched while the activity is finishing.
   */
  private fun loadUserInfo(userId: Int) {
    ApiManager.getApiService().getUserWithSource(userId, 1)
      .compose(SchedulerProvider.ioToMain())
      .subscribe(object : ResultObserver<PWUser>() {
        override fun onSubscribe(e: Disposable) {
          getView()?.apply {
            if (!isFinishing) {
              showLoading(false)
            }
          }
          disposables.add(e)
        }

        override fun onNext(user: PWUser) {
          getView()?.hideEmptyTab()
          bindUser(user, true)
        }

        override fun onFailure(error: PwError) {
          getView()?.apply {
            if (!isFinishing) {
              dismissLoading()
            }

            val currentBrief = brief
            if (currentBrief != null && currentBrief.userId == userId) {
              subscribeUserModel()
            } else {
              showErrorPage()
            }
          }
        }

        override fun onComplete() {
          getView()?.apply {
            if (!isFinishing) {
              dismissLoading()
            }
          }
        }
      })
  }

  /**
   * poll removes the oldest tracked profile page and finishes it when its get() is non-null. This
   * page is then added, so at most one older page is closed per open.
   */
  private fun finishPageStack() {
    if (!ProfileAccessTracker.activityStack.isEmpty()) {
      ProfileAccessTracker.activityStack.poll().get()?.finish()
    }
    ProfileAccessTracker.addActivity(activity)
  }

  /**
   * Everything depends on the brief callback: if the view or its intent is null at that point, no
   * fields are read and no profile is loaded.
   */
  private fun loadBriefFromIntent() {
    fetchUserBrief { result ->
      brief = result
      getView()?.intent?.apply {
        targetUserId = ProfileAccessTracker.getTuid(this)
        sourceTag = ProfileAccessTracker.getFrom(this)
        positionOrderNum = ProfileAccessTracker.getPosition(this)
        fromPage = ProfileAccessTracker.getGreetingSource(this)
        subscribeUpdateInfo()
        loadUserInfo(targetUserId)
      }
    }
  }

  /**
   * First posts a UserLikeNumEvent with isIncr false, then listens for relationship changes to
   * this profile. Here followee is tested before match entrance, unlike bindUser, so a followee
   * opened from a match page shows the liked state. Errors are ignored.
   */
  private fun subscribeRelationship() {
    val bus = UserLikeNumEvent()
    bus.isIncr = false
    RxBus.getDefault().post(bus)

    val subscribe = RxBus.getDefault().toObservable(RelationshipEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ relationshipBus ->
        if (relationshipBus.friendId == targetUserId) {
          user?.relationship = relationshipBus.relationship
          if (isFriend) {
            getView()?.showChatButton()
          } else if (isFollowee) {
            getView()?.showLikedState()
          } else if (isMatchEntrance) {
            getView()?.showLikedButton()
          } else {
            getView()?.showLikeButton()
          }
        }
      }, { })
    addDisposable(subscribe)
  }

  /**
   * A fan list caller gets isFaved and its list position back only after a friendship was made
   * here. A call history caller always gets an empty RESULT_OK.
   */
  fun setResultForCaller() {
    val accessType = ProfileAccessTracker.getFrom(getView()?.intent)
    if ("FanListFragment" == accessType) {
      if (isFaved) {
        val intent = Intent()
        intent.putExtra("isFaved", isFaved)
        val tmp = ProfileAccessTracker.getPosition(getView()?.intent)
        intent.putExtra("position", tmp)
        getView()?.setResult(Activity.RESULT_OK, intent)
      }
    }
    if ("callHistory" == accessType) {
      val intent = Intent()
      getView()?.setResult(Activity.RESULT_OK, intent)
    }
  }

  /**
   * A local userId of 0 always counts as changed. Otherwise a field counts as changed only when it
   * differs and the profile's value is non-empty; for example local name "A" against an empty
   * profile name is not a change.
   */
  private fun checkFriendChanged(local: Friend?): Boolean {
    if (local?.userId == 0) {
      return true
    }
    return if (user != null) {
      if ((local?.avatar != user?.avatar) && !TextUtils.isEmpty(user?.avatar)) {
        true
      } else if ((local?.name != user?.name) && !TextUtils.isEmpty(user?.name)) {
        true
      } else if ((local?.motto != user?.motto) && !TextUtils.isEmpty(user?.motto)) {
        true
      } else if ((local?.birthday != user?.birthday) && !TextUtils.isEmpty(user?.birthday)) {
        true
      } else if ((local?.price != user?.callPrice.toString()) && !TextUtils.isEmpty(user?.birthday)) {
        true
      } else false
    } else false
  }

  /**
   * Opens the report page with from 8 and the target id as a string.
   */
  fun openSpamReport() {
    getView()?.apply {
      val intent = Intent(this, SpamActivity::class.java)
      intent.putExtra("from", 8)
      intent.putExtra("spamId", targetUserId.toString() + "")
      getView()?.startActivity(intent)
    }
  }

  /**
   * Posts only when a user is bound, with localLike 1. Because friendId is the shown user,
   * subscribeRelationship receives the event and refreshes the buttons when that id equals
   * targetUserId.
   */
  private fun postRelationshipEvent(relationship: Int) {
    if (user != null) {
      val bus = RelationshipEvent()
      // userId carries the viewer's id and friendId the profile's id.
      bus.userId = brief?.userId ?: 0
      bus.friendId = user?.userId ?: 0
      bus.relationship = relationship
      bus.localLike = 1
      RxBus.getDefault().post(bus)
    }
  }

  /**
   * Only the viewer's own profile opens the statistics page, whose url is statisticUrl followed by
   * the id.
   */
  fun openWebView() {
    if (!isSelf()) {
      return
    }
    val intent = Intent(getView(), WebViewActivity::class.java)
    intent.putExtra("url", WebUrlConfig.statisticUrl + targetUserId)
    getView()?.startActivity(intent)
  }

  /**
   * Most properties are fixed values; only the clickee, source, position and the greeting content
   * passed as reason vary, and a null reason is sent as an empty string.
   */
  private fun trackSayHello(userId: Int, reason: String?) {
    val properties = JSONObject()
    properties.put("clickee_id", userId)
    properties.put("source", if (TextUtils.isEmpty(sourceTag)) "undefined" else sourceTag)
    properties.put("position_order_num", positionOrderNum)
    properties.put("greeting_type", "62b")
    properties.put("greeting_text", "")
    properties.put("is_default_greeting", false)
    properties.put("greeting_duration", 0)
    properties.put("has_recognition", false)
    properties.put("recognition_type", "")
    properties.put("recognition_text", reason ?: "")
    val sensors = SensorsDataAPI.sharedInstance(AppState.getContext())
    sensors.track("sayHello", properties)
  }

  /**
   * Sent when a reply makes the users friends, with operation fixed to "like".
   */
  private fun trackDealHello(userId: Int) {
    val properties = JSONObject()
    properties.put("clickee_id", userId)
    properties.put("source", if (TextUtils.isEmpty(sourceTag)) "undefined" else sourceTag)
    properties.put("position_order_num", positionOrderNum)
    properties.put("operation", "like")
    val sensors = SensorsDataAPI.sharedInstance(AppState.getContext())
    sensors.track("dealHelloRequest", properties)
  }

  /**
   * Uses request code 2000 so handleActivityResult can rebind the edited profile.
   */
  fun openEditProfile() {
    getView()?.apply {
      startActivityForResult(Intent(this, UpdateProfileActivity::class.java), 2000)
    }
  }

  /**
   * A null list does nothing. Each image url passes through orDefault before being sent, and the
   * bound user's name becomes the pager title.
   */
  fun openImageGallery(images: List<Image>?, position: Int) {
    if (images == null) {
      return
    }
    val imageUrls = ArrayList<String>()
    for (image in images) {
      imageUrls.add(image.imageUrl.orDefault())
    }

    val intent = Intent(getView(), ImagePagerActivity::class.java)
    intent.putStringArrayListExtra("urls", imageUrls)
    intent.putExtra("position", position)
    intent.putExtra("title", user?.name)
    getView()?.startActivity(intent)
  }

  /**
   * Friends open the chat with FLAG_ACTIVITY_CLEAR_TOP. Followees get a relationship refresh
   * instead of a second follow. Everyone else goes through sendGreeting.
   */
  fun onChatClicked() {

    if (!hasUser()) {
      return
    }

    if (isFriend) {
      getView()?.apply {
        this@UserInfoPresenter.user?.let { user ->
          ServiceRegistry.imService?.openChatActivity(this, user, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
      }
    } else if (isFollowee) {
      refreshRelationship()
    } else {
      sendGreeting()
    }
  }

  /**
   * Marks the local relationship as FOLLOWEE after the toast and button change, so a later chat
   * tap takes the refresh path.
   */
  private fun onFollowSent() {
    getView()?.showToast(getView()?.getString(R.string.toast_send_focus))
    getView()?.showLikedButton()
    user?.relationship = UserRelationship.FOLLOWEE.value
  }

  /**
   * Sets FRIEND locally and isFaved, which setResultForCaller later reports to a fan list caller.
   */
  private fun onFriendshipEstablished() {
    getView()?.showToast("对方也喜欢你，你俩可以私聊了")
    user?.relationship = UserRelationship.FRIEND.value
    getView()?.showChatButton()
    isFaved = true
  }

  /**
   * Does nothing when no user is bound. On reply it resets the like button, stores the new
   * relationship and broadcasts it.
   */
  fun refreshRelationship() {
    user?.let {
      ApiManager.getApiService().getUserRelationship(it.userId)
        .compose(SchedulerProvider.ioToMain())
        .subscribe(object : ApiCallback<RelationshipResult>() {
          override fun onSubscribe(e: Disposable) {
            this@UserInfoPresenter.addDisposable(e)
          }

          override fun onNext(value: RelationshipResult) {
            getView()?.resetLikeButton()
            val relationship = value.relationship
            user?.relationship = relationship
            postRelationshipEvent(relationship)
          }
        })
    }

  }

  /**
   * Friend replies set up the friendship locally, in ImManager and in analytics. Follower replies
   * follow back at once. Stranger and followee replies show the call greeting. Other values change
   * nothing.
   */
  fun checkRelationship() {

    val apiService = ApiManager.getApiService()
    val checkUser = user ?: return

    apiService.getUserRelationship(checkUser.userId)
      .compose(SchedulerProvider.ioToMain())
      .subscribe(object : ApiCallback<RelationshipResult>() {
        override fun onSubscribe(e: Disposable) {
          this@UserInfoPresenter.addDisposable(e)
        }

        override fun onNext(value: RelationshipResult) {
          user?.let { current ->
            if (value.relationship == UserRelationship.FRIEND.value) {
              onFriendshipEstablished()
              ImManager.onFriendAdded(current.userId, (brief?.userId).orDefault(), brief?.name)
              trackDealHello(current.userId)
            } else if (value.relationship == UserRelationship.FOLLOWER.value) {
              // A fan is liked back at once: the like is mutual and makes a friend.
              sendGreetingRequest(current.userId, null, null, 0)
            } else if (value.relationship == UserRelationship.STRANGE.value ||
              value.relationship == UserRelationship.FOLLOWEE.value) {
              getView()?.showCallGreeting(current.userId, current.avatar)
            }
          }
        }
      })
  }

  /**
   * The relationship check runs only when calls can be shown and the page is not the first match
   * page; otherwise the follow request is sent directly.
   */
  fun sendGreeting() {
    if (CallState.canDisplayCall() && "二选一" != fromPage) {
      checkRelationship()
    } else {
      user?.let {
        sendGreetingRequest(it.userId, null, null, 0)
      }
    }
  }

  /**
   * content goes to "voice", ice to "content" and a non-zero isGiveup to "voiceLen". An empty
   * fromPage sends the default search source. A FRIEND reply sets up the friendship and a FOLLOWEE
   * reply marks a follow, while every reply is broadcast. From the first match page the
   * relationship is returned to the caller and the screen closes.
   */
  fun sendGreetingRequest(userId: Int, content: String?, ice: String?, isGiveup: Int) {
    val requestParams = RequestParams.create()
    if (TextUtils.isEmpty(fromPage)) {
      requestParams.put("source", "搜索")
    } else {
      requestParams.put("source", fromPage)
    }
    if (!TextUtils.isEmpty(content)) {
      requestParams.put("voice", content)
    }
    if (!TextUtils.isEmpty(ice)) {
      requestParams.put("content", ice)
    }
    if (isGiveup != 0) {
      requestParams.put("voiceLen", isGiveup)
    }

    ApiManager.getApiService().followUser(userId, requestParams.buildBody())
      .compose(SchedulerProvider.ioToMain())
      .subscribe(object : ApiCallback<RelationshipResult>() {
        override fun onSubscribe(e: Disposable) {
          this@UserInfoPresenter.addDisposable(e)
        }

        override fun onNext(value: RelationshipResult) {
          if (value.relationship == UserRelationship.FRIEND.value) {
            ImManager.onFriendAdded(userId, brief?.userId ?: 0, brief?.name)
            onFriendshipEstablished()
            trackDealHello(userId)
          } else if (value.relationship == UserRelationship.FOLLOWEE.value) {
            onFollowSent()
            trackSayHello(userId, ice)
          }
          postRelationshipEvent(value.relationship)
          if (fromPage == "二选一") {
            val intent = Intent()
            intent.putExtra("relation", value.relationship)
            getView()?.setResult(Activity.RESULT_OK, intent)
            getView()?.finish()
          }
        }
      })
  }

  /**
   * A null or empty id does nothing; otherwise the fetched room is entered with position
   * "personal_profile".
   */
  fun loadLiveInfo(liveId: String?) {
    if (TextUtils.isEmpty(liveId)) {
      return
    }
    ApiManager.getApiService().getLiveInfo(liveId ?: "")
      .compose(SchedulerProvider.ioToMain())
      .subscribe(object : ApiCallback<LiveInfo>() {
        override fun onSubscribe(e: Disposable) {
          disposables.add(e)
        }

        override fun onNext(liveInfo: LiveInfo) {
          getView()?.apply {
            LiveRoomManager.withLiveInfo(liveInfo).withLivePosition("personal_profile").enterRoom(this)
          }
        }
      })
  }
}
