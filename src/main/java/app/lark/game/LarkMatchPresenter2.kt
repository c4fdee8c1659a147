/*
 * Runs a team-matching voice room screen. It reads the team id and options from the activity's
 * intent, joins a voice channel named by that id, and listens to the instant messaging SDK for
 * team-group notifications and to voice engine callbacks for volume and mute events. The local
 * members list is the shared state: intent extras, server loads and state notifications replace
 * it, and the adapter, readiness checks, role lookup and kick-by-position all index into it.
 * readIntent must run first, because it sets teamId and autoStart before initRoom starts
 * everything else, and leaveRoom tears it all down.
 */
package app.lark.game

import android.content.Intent
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.util.orDefault
import app.call.common.AppState
import app.call.common.CallBusiness
import app.call.common.CallState
import app.call.common.UserSession
import app.agora.AgoraEngineHolder
import app.agora.AgoraEventListener
import app.cache.user.RecentPlayerRepository
import app.constants.AudioRoute
import app.timer.CountdownTimer
import app.call.common.monitor.BluetoothMonitor
import app.call.common.monitor.EarphoneMonitor
import app.im.ImManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.download.CommonUtils
import app.download.PreferenceStore
import app.lark.adapter.MatchMemberAdapter
import app.lark.data.TeamRepository
import app.lark.dialog.MemberInfo
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import me.zennerel.larkmodule.activity.LarkInviteActivity
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.larkmodule.model.LarkInfoModel
import me.zennerel.model.data.lark.LarkMatchState
import me.zennerel.model.data.lark.LarkMemberPrepareState
import me.zennerel.model.data.lark.LarkPlayer
import me.zennerel.model.data.lark.LarkSongLabel
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.lark.LarkTeamMember
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.event.lark.LarkKickOutNotify
import me.zennerel.model.exception.PwError
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Implements the message listener itself, so connectIm registers this object and leaveRoom removes
 * the same object.
 */
class LarkMatchPresenter2(activity: LarkMatchActivity) : BasePresenter<LarkMatchActivity>(activity), TIMMessageListener {

    /**
     * Handle of the one-second elapsed-time ticker, replaced in startTimer and disposed in
     * stopTimer and leaveRoom.
     */
    private var timerDisposable: Disposable? = null

    private var teamId: String? = null
    /**
     * Filled from the "auto_start" extra. When true, entering the room starts the timer and posts
     * game status 1, and initRoom skips the first team fetch.
     */
    private var autoStart: Boolean = false
    /**
     * Filled asynchronously by fetchUserBrief, so showMemberDialog falls back to id 0 and a null
     * name until it arrives.
     */
    private var targetUser: UserBrief? = null
    private var memberInfo: MemberInfo? = null
    /**
     * The adapter receives this same list through setMembers, so list positions and adapter rows
     * must stay aligned.
     */
    private val members = ArrayList<LarkTeamMember>()
    private var memberAdapter: MatchMemberAdapter? = MatchMemberAdapter(activity, this)
    private var songLabel: LarkSongLabel? = LarkSongLabel()
    /**
     * Set by leaveRoom, so that resumeMatch leaves only once.
     */
    private var stopped: Boolean = false

    // 0 idle, 1 matching
    private var teamStatus: Int = 0
    /**
     * Keeps a repeated "matching" notification from restarting the ticker at 00:00.
     */
    private var timerRunning: Boolean = false

    /**
     * Last route reported by the headset observer. The speaker setting is reapplied only when a
     * new value differs from this one.
     */
    private var audioRoute: AudioRoute = AudioRoute.DEFAULT
    /**
     * Read only by applySpeakerRoute, where it decides between speaker on and off for the
     * bluetooth route.
     */
    private var bluetoothConnected: Boolean = false

    private val routeInitialized = AtomicBoolean(false)

    /**
     * The adapter row is removed before the list entry at the same position, so the position must
     * be valid for members or removeAt throws.
     */
    fun removeMember(position: Int) {
        memberAdapter?.removeMemberAt(position)
        members.removeAt(position)
    }

    /**
     * The position must lie within members, because the list is indexed directly.
     */
    fun showMemberName(position: Int) {
        view?.setMemberName(members[position].name.orDefault(), position)
    }

    /**
     * Logs in only when the SDK reports no logged-in user, but adds the message listener in both
     * cases.
     */
    fun connectIm() {
        val instance = TIMManager.getInstance()
        if (instance.loginUser.isNullOrEmpty()) {
            ImManager.connect(UserSession.userId, callback = null)
        } else {
            Timber.d("腾讯云已经连接上")
        }
        TIMManager.getInstance().addMessageListener(this)
    }

    /**
     * combineLatest emits only after both monitors have produced a value, and then again on every
     * change of either one. The disposable joins disposables, so dispose() in leaveRoom ends it.
     */
    fun observeHeadset() {
        val view = view ?: return
        val d = Observable.combineLatest(
                EarphoneMonitor.observe(view),
                BluetoothMonitor.observe(view),
                HeadsetStateMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<AudioRoute> { audioRoute ->
                    if (audioRoute != this@LarkMatchPresenter2.audioRoute) {
                        this@LarkMatchPresenter2.audioRoute = audioRoute
                        applySpeakerRoute()
                    }
                })
        disposables.add(d)
    }

    /**
     * Replaces the local list with the server's members. A null member list leaves the current
     * rows untouched, and no request is made without a teamId.
     */
    fun loadTeam() {
        val loadMemberObserver = object : ApiCallback<LarkTeam>() {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onNext(data: LarkTeam) {
                val teamMembers = data.members
                if (teamMembers != null) {
                    members.clear()
                    members.addAll(teamMembers)
                    memberAdapter?.setMembers(members)
                    // While the team is matching, reloaded rows are kept in edit mode, the same
                    // way startTimer sets them.
                    if (teamStatus == 1) {
                        memberAdapter?.editMode = true
                    }
                }
            }
        }
        teamId?.let {
            ApiManager.apiService.getLarkTeamMembers(it)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(loadMemberObserver)
        }
    }

    /**
     * Returns false at the first member whose gameStatus is 0, and true for an empty list. For
     * example, statuses [1, 0, 1] give false.
     */
    fun isAllPrepared(): Boolean {
        members.indices
                .filter { members[it].gameStatus == 0 }
                .forEach { return false }
        return true
    }

    val memberCount: Int
        get() = members.size

    /**
     * Role of the entry whose userId matches the session user, or 0 when that user is not in the
     * list, for example before members load. Role 1 is the value other methods check to give host
     * behaviour.
     */
    val myRole: Int
        get() {
            for (i in members.indices) {
                if (members[i].userId == UserSession.userId) {
                    return members[i].role
                }
            }
            return 0
        }

    /**
     * The view's mute state decides the direction, and the icon and the engine's local stream are
     * flipped together.
     */
    fun toggleMute() {
        if (view?.isMuted() == true) {
            view?.showMicOn()
            AgoraEngineHolder.engine?.muteLocalAudioStream(false)
        } else {
            view?.showMicOff()
            AgoraEngineHolder.engine?.muteLocalAudioStream(true)
        }

    }

    /**
     * Returns true only when every message in the batch belongs to this team's group. A single
     * message from another conversation makes the whole batch return false.
     */
    override fun onNewMessages(messages: MutableList<TIMMessage>): Boolean {
        var foreign = false
        for (msg in messages) {
            val conversation = msg.conversation
            val conversationIdentifier = conversation.peer
            // only messages of this team's group are handled here; the others are left for the
            // other listeners
            if (teamId != conversationIdentifier) {
                foreign = true
                continue
            }
            // Every custom element is handled, so one message carrying several JSON payloads
            // dispatches each of them.
            for (i in 0 until msg.elementCount) {
                val element = msg.getElement(i)
                if (element is TIMCustomElem) {
                    val data = element.data
                    val content = String(data, Charsets.UTF_8)
                    // Payloads that are empty or not valid JSON are skipped without error.
                    if (TextUtils.isEmpty(content)) continue
                    val jsonContent: JSONObject
                    try {
                        jsonContent = JSONObject(content)
                    } catch (e: JSONException) {
                        continue
                    }

                    Timber.e("larkMatch onNewMessages jsonContent = $jsonContent  message.sender = ${msg.sender}")
                    // optInt gives 0 when "msgType" is missing, and 0 matches no case below.
                    val cmd = jsonContent.optInt("msgType")
                    // only accept notifications sent by the system account
                    if (msg.sender != "5")
                        continue
                    when (cmd) {
                        // 23: team state changed, 24: match result with songs
                        23 -> {
                            // The payload updates state and the UI first, then loadTeam refetches
                            // the member list from the server.
                            handleMatchState(content)
                            loadTeam()
                        }
                        24 -> handleSongInfo(content)
                    }
                }
            }
        }
        return !foreign
    }

    /**
     * Order: IM listener, headset route, channel join and match flow, then volume callbacks. With
     * autoStart the list holds only intent members until a notification or reload arrives.
     */
    fun initRoom() {
        connectIm()
        observeHeadset()
        startMatchFlow()
        registerVolumeListener()
        if (!autoStart) {
            loadTeam()
        }
    }

    /**
     * Profile and broadcaster role are set before joining, so the local audio is published. The
     * channel name is teamId and the uid is the session user id.
     */
    fun joinChannel() {
        val channelKey = "YOUR_AGORA_CHANNEL_KEY"
        val optionalInfo = "i am " + UserSession.userId
        val optionalUid = UserSession.userId
        AgoraEngineHolder.engine?.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        AgoraEngineHolder.engine?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        AgoraEngineHolder.engine?.setAudioProfile(Constants.AudioProfile.getValue(Constants.AudioProfile.MUSIC_STANDARD), Constants.AudioScenario.getValue(Constants.AudioScenario.SHOWROOM))
        AgoraEngineHolder.engine?.joinChannel(channelKey, teamId, optionalInfo, optionalUid)
        AgoraEngineHolder.engine?.muteLocalAudioStream(false)
        // Speaker routing is enabled only now, so the route collected earlier is applied once
        // after the join.
        routeInitialized.set(true)
        applySpeakerRoute()
    }

    /**
     * An empty teamId skips the channel entirely and leaves the room, which also finishes the
     * activity. Otherwise the call state is marked busy for this business before joining.
     */
    fun startMatchFlow() {
        if (!TextUtils.isEmpty(teamId)) {
            CallState.setCallState(true, CallBusiness.LARK_TEAM, null)
            joinChannel()
            if (autoStart) {
                startTimer()
                setGameStatus(1)
            }
            CountdownTimer.start(10L)
        } else {
            leaveRoom(false, true)
        }
    }

    fun openInvite() {
        // Six members is the cap checked here. At that count only a toast appears and no invite
        // screen opens.
        if (members.size == 6) {
            view?.showToast("房间人数已满")
            return
        }
        view?.startActivity(Intent(view, LarkInviteActivity::class.java).putExtra("team_id", teamId))
    }

    fun leaveChannel() {
        AgoraEngineHolder.engine?.leaveChannel()
    }

    /**
     * Leaves the channel without quitting the team or finishing the screen, and does so only on
     * the first call, because leaveRoom sets stopped.
     */
    fun resumeMatch() {
        if (!stopped) {
            leaveRoom(false, false)
        }
    }


    private fun applySpeakerRoute() {
        // Does nothing until joinChannel() sets routeInitialized, so route changes before then do
        // not touch the speakerphone.
        if (!routeInitialized.get()) return
        when (audioRoute) {
            AudioRoute.EARPHONE -> AgoraEngineHolder.engine?.setEnableSpeakerphone(false)
            AudioRoute.BLUETOOTH -> {
                // On the bluetooth route the speakerphone is turned on when bluetoothConnected is
                // false and turned off when it is true.
                if (!bluetoothConnected) {
                    AgoraEngineHolder.engine?.setEnableSpeakerphone(true)
                } else {
                    AgoraEngineHolder.engine?.setEnableSpeakerphone(false)
                }
                Timber.d("headset set isBluetoothScoOn = true startBluetoothSco")
            }
            else -> {
                AgoraEngineHolder.engine?.setEnableSpeakerphone(true)
                Timber.d("headset speaker phone")
            }
        }
    }

    fun readIntent() {
        // An absent extra becomes an empty string through orEmpty, and startMatchFlow then handles
        // that empty id by leaving the room.
        teamId = view?.intent?.getStringExtra("team_id").orEmpty()
        songLabel = view?.intent?.getParcelableExtra("audio_store")
        val invitedMembers = view?.intent
                ?.getParcelableArrayListExtra<LarkTeamMember>("members")
        autoStart = view?.intent
                ?.getBooleanExtra("auto_start", false)
                ?: false
        if (teamId == null) {
            view?.finish()
        } else {
            fetchUserBrief { user -> targetUser = user }
            TeamRepository.prefetch(teamId!!)

            view?.setSongLabel(songLabel?.labelName)

            view?.setUserListAdapter(memberAdapter)

            // Invited members are added before the role lookup, so myRole can find the session
            // user and pick the button text.
            if (invitedMembers != null && invitedMembers.size > 0) {
                members.addAll(invitedMembers)
                memberAdapter?.setMembers(members)
            }

            if (myRole == 1) {
                view?.setActionText("快速开始")
            } else {
                view?.setActionText("准备")
            }
            initRoom()
        }

        // Registered whichever branch ran above. A kick-out event shows its text, then leaves and
        // finishes the screen.
        val kickOutDisposable = RxBus.getDefault().toObservable(LarkKickOutNotify::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<LarkKickOutNotify> { t ->
                    view?.showToast(t.content)
                    leaveRoom(false, true)
                }, Consumer<Throwable> { e ->
                    Timber.e("LarkKickOutNotify error = $e")
                })
        disposables.add(kickOutDisposable)
        // The help dialog is shown once, because the flag is written right after the first
        // display.
        if (!PreferenceStore.getBoolean(AppState.context, "show_help_dialog", false)) {
            view?.showHelpDialog()
            PreferenceStore.setBoolean(AppState.context, "show_help_dialog", true)
        }
    }

    /**
     * Replaces the engine's single global listener, which leaveRoom clears. Callbacks are moved to
     * the UI thread because they touch members and the adapter.
     */
    fun registerVolumeListener() {
        AgoraEngineHolder.agoraEventListener = object : AgoraEventListener() {
            override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
                if (speakers == null || speakers.isEmpty()) return
                view?.runOnUiThread { handleVolume(speakers) }
            }

            override fun onUserMuteAudio(uid: Int, muted: Boolean) {
                super.onUserMuteAudio(uid, muted)
                view?.runOnUiThread { updateMicState(uid, muted) }
            }
        }
    }

    /**
     * 开始匹配
     */
    fun startTimer() {
        // Returns early when already running, so the elapsed time keeps counting across repeated
        // start signals.
        if (timerRunning) return
        view?.showMatching()
        view?.showCancelButton()
        timerDisposable?.dispose()
        timerDisposable = null
        view?.setTimerText("00:00")
        // interval emits 0 after the first second and counts up, so the text starts at 00:00 and t
        // = 75 shows "01:15".
        timerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> { t ->
                    val timeStr = String.format("%02d:%02d", t / 60, t % 60)
                    view?.setTimerText(timeStr)
                })
        memberAdapter?.editMode = true
        timerRunning = true
    }

    /**
     * Also resets teamStatus to 0 and leaves edit mode. Calling it while no timer runs only resets
     * the UI.
     */
    fun stopTimer() {
        timerDisposable?.dispose()
        timerDisposable = null
        timerRunning = false
        teamStatus = 0
        view?.hideMatching()
        view?.setTimerText("00:00")
        view?.hideCancelButton()
        memberAdapter?.editMode = false
    }

    /**
     * Handles the match-result notification. Nothing happens unless both players and songs are
     * present. It then leaves the room with the team kept and the screen open, because
     * isTeamOverTime is false, and shows the result with the current member count.
     */
    fun handleSongInfo(content: String) {
        val model: LarkInfoModel
        try {
            model = Gson().fromJson(content, LarkInfoModel::class.java) ?: return
        } catch (e: JsonParseException) {
            return
        }

        if (model.players.isNullOrEmpty()) return
        view?.runOnUiThread {
            if (model.songs.isNullOrEmpty()) {
                return@runOnUiThread
            }
            leaveRoom(false, true, 0, false)
            model.teamMemberCount = members.size
            subscribePlayers(model.players)
            view?.showMatchInfo(model)
        }
    }

    /**
     * Status 0 clears the local teamStatus before the request is sent. The loading view appears on
     * subscribe and is dismissed on success or failure.
     */
    fun setGameStatus(status: Int) {
        if (status == 0) { // cancel ready
            teamStatus = 0
        }
        val requestParamBuilder = RequestParams.create()
        requestParamBuilder.put("gameStatus", status)
        val body = requestParamBuilder.buildBody()

        val setGameStatusObserver = object : ResultObserver<LarkMemberPrepareState>() {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
                view?.showLoading(false)
            }

            override fun onNext(data: LarkMemberPrepareState) {
                // api result ok
                view?.dismissLoading()
            }

            override fun onError(error: PwError) {
                // restore the previous state on failure
                if (myRole == 1) {
                    stopTimer()
                } else {
                    if (status == 1) { // ready now
                        view?.setReadyEnabled(false)
                        view?.setActionText("准备")
                    } else {
                        view?.setReadyEnabled(true)
                        view?.setActionText("取消准备")
                    }
                }
                view?.dismissLoading()
            }
        }

        teamId?.let {
            ApiManager.apiService.postLarkTeamMemberReady(it, body)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(setGameStatusObserver)
        }
    }

    private fun updateMicState(uid: Int, muteAudio: Boolean) {
        for (i in members.indices) {
            // Only the member with the event's uid changes: muted on a muted event (their row is
            // redrawn without the speaking mark), unmuted otherwise.
            if (uid == members[i].userId && muteAudio) {
                members[i].isSpeaker = false
                members[i].isMuteAudio = true
                // Only a mute redraws the row. An unmute changes the flag silently, and the row is
                // redrawn when a later volume event marks the member as speaking.
                memberAdapter?.notifyItemChanged(i)
            } else if (uid == members[i].userId) {
                members[i].isMuteAudio = false
            }
        }
    }

    fun showMemberDialog(memberPos: Int) {
        val userId = members[memberPos].userId
        // Built from the tapped member's id plus the fetched target user's id and name.
        memberInfo = MemberInfo.create(userId, targetUser?.userId ?: 0, targetUser?.name)
        view?.showMemberInfo(memberInfo)
    }

    /**
     * Entries are processed in order, and an entry with uid 0 or the session user's uid ends the
     * whole loop, so later entries in that callback are not processed. A row is redrawn only when
     * its speaking flag actually changes, and muted members are never marked as speaking.
     */
    private fun handleVolume(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        // 根据语音音量大小展示icon状态
        for (speaker in speakers) {
            if (speaker.uid == 0 || speaker.uid == UserSession.userId) {
                break
            }
            if (speaker.volume == 0) {
                for (i in members.indices) {
                    if (speaker.uid == (members[i].userId) && members[i].isSpeaker) {
                        members[i].isSpeaker = false
                        memberAdapter?.notifyItemChanged(i)
                        break
                    }
                }

            } else {
                for (i in members.indices) {
                    if (speaker.uid == (members[i].userId) && !members[i].isSpeaker && !members[i].isMuteAudio) {
                        members[i].isSpeaker = true
                        memberAdapter?.notifyItemChanged(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Tears down in a fixed order: clipboard, the stopped flag, call state, both timers, the
     * engine listener, the channel, the IM listener, an optional team quit, then the presenter's
     * disposables. The activity finishes only when quitActivity and isTeamOverTime are both true.
     */
    fun leaveRoom(quitTeam: Boolean, quitActivity: Boolean, mPosition: Int = 0, isTeamOverTime: Boolean = true) {
        CommonUtils.setClipboardText("")
        stopped = true
        CallState.setCallState(false, CallBusiness.IDLE, null)
        CountdownTimer.stop()
        timerDisposable?.dispose()

        AgoraEngineHolder.clearAgoraEventListener()
        leaveChannel()
        TIMManager.getInstance().removeMessageListener(this)
        if (quitTeam) {
            // quitActivity is passed as fromSelf, so true deletes the session user and false
            // deletes the member at mPosition.
            quitOrKick(quitActivity, mPosition)
        }

        dispose()
        if (quitActivity && isTeamOverTime) {
            view?.finish()
        }
    }

    /**
     * A position past the end of the list returns silently. Success is ignored, and a failure
     * shows a toast only when removing another member. The subscription is not added to
     * disposables.
     */
    fun quitOrKick(fromSelf: Boolean, memberPos: Int) {
        // member may quit himself, or kick the others
        val uid: Int
        if (fromSelf) {
            uid = UserSession.userId
        } else {
            if (memberPos >= members.size) return
            uid = members[memberPos].userId
        }

        teamId?.let {
            ApiManager.apiService.deleteLarkTeamMember(it, uid)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ResultObserver<JSONObject>() {
                        override fun onError(error: PwError) {
                            if (!fromSelf) {
                                view?.showToast("踢人失败")
                            }
                        }

                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onNext(data: JSONObject) {
                        }
                    })
        }
    }


    /**
     * Handles the team-state notification. lastName is chosen before the list is replaced: on a
     * change from matching to idle it takes the host's name if all old members were prepared,
     * otherwise the first unprepared member in the new state.
     */
    fun handleMatchState(content: String) {
        val model: LarkMatchState
        try {
            model = Gson().fromJson(content, LarkMatchState::class.java) ?: return
        } catch (e: JsonParseException) {
            return
        }
        val stateMembers = model.members
        if (stateMembers != null) {
            var lastName = ""
            // Computed from the old list, before it is overwritten below.
            val isAllPrepared = isAllPrepared()
            if (teamStatus == 1 && model.teamStatus == 0) {
                for (i in stateMembers.indices) {
                    if (isAllPrepared) {
                        if (stateMembers[i].role == 1) {
                            lastName = stateMembers[i].name.orDefault()
                            break
                        }
                    } else if (stateMembers[i].gameStatus == 0) {
                        lastName = stateMembers[i].name.orDefault()
                        break
                    }
                }
            }
            // The list is replaced right away, while the view updates run later on the UI thread.
            members.clear()
            members.addAll(stateMembers)
            // Read before stopTimer() below resets teamStatus to 0.
            val cancelled = teamStatus == 1 && model.teamStatus == 0

            view?.runOnUiThread {
                if (model.teamStatus == 1) {
                    startTimer()
                } else {
                    stopTimer()
                }
                // The cancellation toast fires once per member. For example, with three members
                // and not all prepared, an unprepared first member shows "已取消匹配" and sets
                // lastName, then the other two show that name.
                for (i in stateMembers.indices) {
                    // 他人取消了匹配
                    if (cancelled) {
                        if (isAllPrepared) {
                            if (stateMembers[i].role == 1) {
                                view?.showToast("已取消匹配")
                            } else {
                                view?.showToast(lastName + " 取消了匹配")
                            }
                        } else {
                            if (stateMembers[i].gameStatus == 0) {
                                view?.showToast("已取消匹配")
                                lastName = stateMembers[i].name.orDefault()
                            } else {
                                view?.showToast(lastName + " 取消了匹配")
                            }
                        }
                    }

                    // Only the session user's own entry decides host controls and the action
                    // button text.
                    if (stateMembers[i].userId == UserSession.userId) {
                        if (stateMembers[i].role == 1) {
                            view?.showHostControls()
                            // The guide is shown when the preference flag is unset and the view
                            // agrees. This block never writes the flag.
                            if (!PreferenceStore.getBoolean(view, "show_lark_match_guide_popup_window_role", false)) {
                                if (view?.shouldShowGuide() == true) {
                                    view?.showGuideDialog(true)
                                }
                            }

                            if (model.teamStatus == 0) {
                                view?.setActionText("快速开始")
                            } else if (model.teamStatus == 1) {
                                view?.setActionText("匹配中")
                            }
                        } else {
                            if (model.teamStatus != 0) {
                                view?.setActionText("匹配中")
                            } else if (stateMembers[i].gameStatus == 1) {
                                view?.setActionText("取消准备")
                            } else {
                                view?.setActionText("准备")
                            }
                        }
                    }
                }
                // Stored only after the loop, so the checks above compare against the status from
                // before this update.
                teamStatus = model.teamStatus
                memberAdapter?.setMembers(members)
            }
        }
    }

    /**
     * Records only real players other than the session user, and nothing is saved when none
     * remain.
     */
    private fun subscribePlayers(players: ArrayList<LarkPlayer>?) {
        if (players.isNullOrEmpty()) return
        val playerIds = ArrayList<Int>()
        val me = UserSession.userId
        for (p in players) {
            if (p.userId != me && p.isReal) playerIds.add(p.userId)
        }
        if (playerIds.isEmpty()) return
        RecentPlayerRepository.saveRecentPlayers(playerIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SubscribeObserver {
                    // do nothing in subscribe

                })
    }


    /**
     * A wired earphone wins over bluetooth: (true, true) gives EARPHONE, (false, true) gives
     * BLUETOOTH, and (false, false) gives DEFAULT.
     */
    private object HeadsetStateMapper : BiFunction<Boolean, Boolean, AudioRoute> {
        override fun apply(earphoneHeadset: Boolean, bluetoothHeadset: Boolean): AudioRoute {
            return if (earphoneHeadset) AudioRoute.EARPHONE
            else if (bluetoothHeadset) AudioRoute.BLUETOOTH
            else AudioRoute.DEFAULT
        }
    }

    /**
     * Casts the success value to Boolean, so a non-Boolean result throws ClassCastException.
     * Errors are ignored.
     */
    private class SubscribeObserver(private val onResult: (success: Boolean) -> Unit) : SingleObserver<Any> {
        override fun onSuccess(t: Any) {
            onResult(t as Boolean)
        }

        override fun onSubscribe(d: Disposable) {
        }

        override fun onError(e: Throwable) {
        }
    }

}
