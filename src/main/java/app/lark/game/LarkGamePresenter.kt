/*
 * Runs one room of a timed singing game: it joins the room's IM group and RTC channel, steps
 * through each round with Rx interval timers, and applies the game messages that arrive as custom
 * JSON IM elements keyed by msgType. Setup runs in a fixed order: initLarkInfo, the microphone
 * permission check, initRoomData, loadCurrentUser, then IM, headset, recognizer and setupRoomInfo,
 * which joins the channel and starts the first countdown. A round then goes startGameCountdown, a
 * vie result, playStageResult (the winner records and the humming recognizer's result is posted as
 * the score), a status message, playRoundResult, and back to startGameCountdown. All steps share
 * larkInfo.stage, players, performer and the recording and eliminated flags, and release tears
 * everything down once.
 */
package app.lark.game

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.text.TextUtils
import android.util.Base64
import android.util.SparseIntArray

import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack

import io.agora.rtc.Constants
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.core.SingleOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import me.zennerel.larkmodule.activity.LarkActivity
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.event.LarkStatusEvent
import me.zennerel.larkmodule.model.LarkInfoModel
import me.zennerel.larkmodule.model.LarkMessageModel
import me.zennerel.model.data.gift.Gift
import me.zennerel.model.data.gift.GiftCombo
import me.zennerel.model.data.gift.SendGiftResult
import me.zennerel.model.data.lark.LarkGiftList
import me.zennerel.model.data.lark.LarkPlayer
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.imageurl.BasePresenter
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.CallBusiness
import app.call.common.CallState
import app.agora.AgoraEngineHolder
import app.constants.AudioRoute
import app.call.common.monitor.BluetoothMonitor
import app.call.common.monitor.EarphoneMonitor
import app.im.ImManager
import app.audio.AudioPlayer
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.JsonObserver
import app.net.observer.ResultObserver
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.timer.CountdownTimer
import app.common.util.FileUtils
import app.download.PermissionUtils
import app.lark.R
import app.lark.adapter.LarkChatAdapter
import app.lark.adapter.PlayerAdapter
import com.acrcloud.rec.ACRCloudClient
import com.acrcloud.rec.ACRCloudConfig
import com.acrcloud.rec.utils.ACRCloudLogger
import timber.log.Timber

/**
 * 对歌房间.
 */
class LarkGamePresenter(activity: LarkActivity) : BasePresenter<LarkActivity>(activity), TIMMessageListener {
    /**
     * Timer of playStageResult; updateStage disposes it so a new stage stops any recording
     * timeline still running.
     */
    private var resultDisposable: Disposable? = null
    /**
     * Timer of startGameCountdown, kept apart from disposables so updateStage can cancel just this
     * countdown.
     */
    private var countdownDisposable: Disposable? = null
    private var larkInfo: LarkInfoModel? = null
    private var currentUser: PWUser? = null
    private var broadcasting = false
    private var chatConversation: TIMConversation? = null
    private var recognizer: ACRCloudClient? = null
    /**
     * Set by release; finishIfActive checks it so the teardown is not run a second time.
     */
    private var destroyed = false
    /**
     * Time in milliseconds of the last accepted status message; handleGameStatus drops a second
     * one that comes within 1000 ms.
     */
    private var lastStageTime = 0L
    /**
     * Same one-second filter as lastStageTime, applied to vie results in handleVieResult.
     */
    private var lastResultTime = 0L
    /**
     * Counts chat messages really sent to the group; sendChatMessage increments it after its
     * prohibit check, and trackGuestLeave reports it.
     */
    private var interactionCount = 0

    /**
     * Filled from the "isBanned" field of the ban status request and false until that request
     * succeeds.
     */
    var interrupted = false
    /**
     * Counts half-second ticks while recording: playStageResult adds t % 2 for each t above 3, so
     * one is added per second (t = 5, 7, 9 …).
     */
    private var progress = 0
    /**
     * True from beginRecording until submitRecording or playRoundResult clears it; guards both the
     * auto-stop at tick 35 and submitRecording.
     */
    private var recording = false
    /**
     * Makes sure each recording is sent to the recognizer once, whether the tick-35 stop or an
     * early submit gets there first.
     */
    private var recognitionStarted = false
    /**
     * True when the current user's energy in the latest roster is 0; an eliminated user skips the
     * countdown, performing and score submission.
     */
    private var eliminated = false

    /**
     * The first gift from loadGiftList; sendGift does nothing until it is loaded.
     */
    private var pendingGift: Gift? = null
    /**
     * Player who won the vie for this stage; set in handleVieResult and cleared by
     * playRoundResult, so performance messages count only while it is null.
     */
    private var performer: LarkPlayer? = null
    private var players = ArrayList<LarkPlayer>()
    private val messages = ArrayList<LarkMessageModel>()
    private val musicPlayer = AudioPlayer.getInstance()
    /**
     * Two streams at most, so no more than two effect sounds overlap.
     */
    private val soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
    /**
     * Maps the keys 1 to 8 to the sample ids SoundPool hands back; callers play by key, for
     * example soundIds[2] when the user vies.
     */
    private val soundIds = SparseIntArray()
    /**
     * Last route reported by the headset monitors; starts at DEFAULT, so a first DEFAULT reading
     * changes nothing.
     */
    private var headsetMode = AudioRoute.DEFAULT

    /**
     * Both adapters hold the same lists this presenter mutates, so each list change must be
     * followed by a notify call on the main thread.
     */
    private val chatAdapter = LarkChatAdapter(messages, activity) { vale -> showRoomEvent(vale)  }
    private val playerAdapter = PlayerAdapter(players, activity){ vale -> showRoomEvent(vale)  }

    /**
     * Set only by setupRoom after the channel join call; until then switchAudioRoute only records
     * nothing and returns.
     */
    private var engineReady = AtomicBoolean(false)
    private var recordingPath = ""
    /**
     * Three prepare frames, indexed by half-second tick / 2 in startGameCountdown.
     */
    private val prepareCountdownRes = arrayOf(
            R.drawable.lark_game_vie_prepare_3,
            R.drawable.lark_game_vie_prepare_2,
            R.drawable.lark_game_vie_prepare_1
    )
    /**
     * Four start frames shown one per second before the game begins.
     */
    private val startCountdownRes = arrayOf(
            R.drawable.lark_game_start_3,
            R.drawable.lark_game_start_2,
            R.drawable.lark_game_start_1,
            R.drawable.lark_game_start_go
    )


    /**
     * Loads the eight effect sounds once; the loading is asynchronous, so a sound played before
     * its sample is ready may be silent.
     */
    init {
        soundIds.put(1, soundPool.load(view, R.raw.lark_countdown, 1))
        soundIds.put(2, soundPool.load(view, R.raw.lark_vie, 1))
        soundIds.put(3, soundPool.load(view, R.raw.lark_vie_success, 1))
        soundIds.put(4, soundPool.load(view, R.raw.lark_stage_success, 1))
        soundIds.put(5, soundPool.load(view, R.raw.lark_stage_failed, 1))
        soundIds.put(6, soundPool.load(view, R.raw.lark_stage_ace, 1))
        soundIds.put(7, soundPool.load(view, R.raw.lark_knock_out, 1))
        soundIds.put(8, soundPool.load(view, R.raw.lark_next_round, 1))
    }

    /**
     * Ticks t = 0..4, one per second: t 0 plays the countdown sound, t 0 to 3 show start frames 0
     * to 3, and at t 4 (five seconds in) the overlay is replaced by the game start and the first
     * stage countdown.
     */
    fun startPrepareCountdown() {
        disposables.add(Observable.interval(1, TimeUnit.SECONDS)
                .take(5)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { t ->
                    if (t == 0L) soundPool.play(soundIds[1], 1f, 1f, 0, 0, 1f)
                    if (t < 4) view?.showStartCountdown(startCountdownRes[t.toInt()])
                    if (t == 4L) {
                        view?.hideCountdown()
                        view?.showGameStart()
                        startGameCountdown()
                    }
                })
    }

    /**
     * Shows and plays the song for larkInfo.stage, which counts from 1, so stage 2 of 5 shows
     * "2/5" and plays songs[1]. An eliminated user still hears the song but gets no countdown. The
     * countdown is 24 ticks of 500 ms (12 s): ticks 0 to 5 show frame t / 2 (0,1 → 0; 2,3 → 1; 4,5
     * → 2), tick 5 hides the tip and tick 23 shows the ready state.
     */
    private fun startGameCountdown() {
        larkInfo?.let { info ->
            info.songs?.let { songs ->
                val stage = info.stage
                if (stage - 1 < songs.size) {
                    val song = songs[stage - 1]
                    song?.let {
                        view?.showSong(it, "$stage/${songs.size}")
                        musicPlayer.playStream(it.originUrl, false)
                    }
                }
            }
        }
        // Placed after the song playback, so an eliminated user hears the song but never gets the
        // countdown.
        if (eliminated) return
        Observable.interval(500, TimeUnit.MILLISECONDS)
                .take(24)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    // Stored in countdownDisposable as well as disposables so updateStage can stop
                    // this countdown alone when a vie result or status arrives early.
                    override fun onSubscribe(d: Disposable) {
                        countdownDisposable = d
                        disposables.add(d)
                        view?.showPrepareText(prepareCountdownRes[0])
                        view?.showCountdownStart()
                    }

                    override fun onNext(t: Long) {
                        if (t < 6) {
                            view?.showPrepareText(prepareCountdownRes[(t / 2).toInt()])
                        }
                        if (t == 5L) {
                            view?.hideCountdownTip()
                        }
                        if (t == 23L) {
                            view?.showReady()
                        }
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}
                })
    }

    /**
     * Sends the loaded gift to the current performer, using the performer's id as the only
     * receiver; the order goes through the gift API and GiftSendCallback follows up with the IM
     * notice. Without a performer only a toast is shown.
     */
    fun sendGift() {
        if (this.pendingGift == null) return
        performer?.let {
            val receivers = JSONArray()
            receivers.put(performer?.userId ?: 0)
            val params = RequestParams.obtain().apply {
                put("receivers", receivers)
                put("roomId", larkInfo?.roomId)
                put("source", 1)
                put("giftId", pendingGift?.giftId)
            }
            val body = params.buildBody(true)
            val apiService = ApiManager.getApiService()
            // Reads pendingGift again as a non-null value for the call path; it was already
            // checked at the top.
            val gift = pendingGift ?: return
            apiService
                .postGiftSend(gift.giftId, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(GiftSendCallback(it, this))
        } ?: view?.showToast("等有人表演时再送礼吧")
    }

    /**
     * Tells the server the user leaves the room; nothing is sent when larkInfo or its roomId is
     * null. Only release(true, …) calls it.
     */
    fun exitRoom() {
        ApiManager.getApiService()
            .deleteLarkPlayers(larkInfo?.roomId ?: return)
            .observeOn(SchedulerProvider.io())
            .subscribe(JsonObserver())
    }

    /**
     * Applies headsetMode to the speakerphone: wired earphone turns it off, no headset turns it
     * on, and Bluetooth turns it on only while the user is not broadcasting.
     */
    private fun switchAudioRoute() {
        if (!engineReady.get()) return
        when (headsetMode) {
            //当为耳机模式
            (AudioRoute.EARPHONE) -> {
                AgoraEngineHolder.engine?.setEnableSpeakerphone(false)
            }
            //当为蓝牙
            (AudioRoute.BLUETOOTH) -> {
                if (!broadcasting) {
                    AgoraEngineHolder.engine?.setEnableSpeakerphone(true)
                } else {
                    AgoraEngineHolder.engine?.setEnableSpeakerphone(false)
                }
                Timber.d("headset set isBluetoothScoOn = true startBluetoothSco")
            }
            //开启扬声器
            else -> {
                AgoraEngineHolder.engine?.setEnableSpeakerphone(true)
                Timber.d("headset speaker phone")
            }
        }
    }

    /**
     * Shows a local system notice built from a string resource with msgType 12; prohibit is true,
     * so it is not sent to the group.
     */
    fun showSystemMessage() {
        view?.let {
            sendSystemMessage(
                    it.getString(R.string.lark_system_message),
                    12,
                    true)
        }
    }

    /**
     * With no "lark_info" extra in the intent the activity is finished; otherwise setup continues
     * through the permission check in detectHeadset.
     */
    fun initLarkInfo() {
        larkInfo = view?.intent?.getParcelableExtra("lark_info")
        larkInfo?.let { detectHeadset() } ?: view?.finish()
    }

    /**
     * Reads the bytes of the file at recordingPath and sends them to the recognizer in humming
     * mode, together with the current stage's song title and artist. Whatever text comes back, or
     * an empty string if the recognizer is null, is posted by submitScore. The recording file is
     * deleted on success and on failure.
     */
    private fun recognizeSong() {
        recognitionStarted = true
        // subscribeOn moves the file read and the recognizer call off the thread that calls
        // recognizeSong. observeOn moves onSuccess and onError to a new thread.
        Single.create(SingleOnSubscribe<String> { emitter ->
            val sample = FileUtils.readBytes(recordingPath)
            if (sample != null) {
                // stage counts from 1, so stage 3 picks songs[2]; a null larkInfo stage falls back
                // to the first song.
                val model = larkInfo?.songs?.let { songs -> songs[(larkInfo?.stage ?: 1) - 1] }
                val extraInfo = HashMap<String, String>()
                extraInfo["title"] = model?.name.toString()
                extraInfo["artist"] = model?.artist.toString()
                // The sample rate 32000 and channel count 1 passed here have to match the format
                // the RTC engine writes in startAudioRecording.
                val result = recognizer?.recognize(sample, sample.size, 32000, 1, ACRCloudConfig.RecognizerType.HUMMING, extraInfo)
                emitter.onSuccess(result ?: "")
            } else {
                emitter.onError(IOException("file read error"))
            }
        })
                .subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.newThread())
                .subscribe(object : SingleObserver<String> {
                    override fun onSuccess(result: String) {
                        Timber.d("acr recognize result = $result")
                        submitScore(result)
                        deleteRecording()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onError(e: Throwable) {
                        Timber.e(e.message)
                        deleteRecording()
                    }
                })
    }

    /**
     * Each recording gets a new file; the path is kept in recordingPath so recognizeSong and
     * deleteRecording use the same file.
     */
    fun startAudioRecording() {
        recordingPath = createRecordingPath()
        AgoraEngineHolder.engine?.startAudioRecording(recordingPath, 0)
    }

    /**
     * The broadcaster role is needed so the local microphone is published to the room while the
     * user sings.
     */
    private fun beginRecording() {
        recording = true
        switchToBroadcaster()
        startAudioRecording()
    }

    private fun stopAudioRecording() {
        AgoraEngineHolder.engine?.stopAudioRecording()
    }

    /**
     * Ends the user's turn: the role goes back to audience, the engine recording stops,
     * recognition starts unless tick 35 already began it, and a msgType 28 message with the stage
     * tells the other players the recording ended. With progress under 8, that is before tick 19
     * of playStageResult, a toast first asks the user to sing longer.
     */
    fun submitRecording() {
        if (!recording) return
        if (progress < 8) {
            view?.showToast("多唱一点点，可以提高通关率哦~")
        }
        recording = false
        switchToAudience()
        stopAudioRecording()
        if (!recognitionStarted) recognizeSong()
        val record = JSONObject().apply {
            put("msgType", 28)
            put("stage", larkInfo?.stage ?: 0)
        }
        sendImMessage(record.toString())
        view?.showRecordEnd()
        view?.showSubmitDone()
    }

    fun unmuteRemoteAudio() {
        AgoraEngineHolder.engine?.muteAllRemoteAudioStreams(false)
    }

    /**
     * Lets the current user vie to perform this stage: the server is told through the link
     * request, the group gets a msgType 27 message with the stage, and the user's own row is
     * marked with playStatus 1. Eliminated users cannot vie.
     */
    fun startPerformance() {
        if (eliminated) return
        soundPool.play(soundIds[2], 1f, 1f, 0, 0, 1f)
        view?.showReady()
        val params = RequestParams.obtain().apply { put("stage", larkInfo?.stage ?: 0) }
        ApiManager.getApiService()
            .postLarkRoomLink(larkInfo?.roomId ?: return, params.buildBody())
            .observeOn(SchedulerProvider.io())
            .subscribe(object : ResultObserver<JSONObject>() {
                override fun onSuccess(json: JSONObject) {}

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(error: PwError) {}
            })
        val message = JSONObject().run {
            put("msgType", 27)
            put("stage", larkInfo?.stage)
            toString()
        }
        sendImMessage(message)
        // The return inside the inline forEachIndexed leaves startPerformance once the user's own
        // row has been updated.
        players.run {
            forEachIndexed { index, player ->
                if (player.userId == currentUser?.userId) {
                    player.playStatus = 1
                    playerAdapter.notifyItemChanged(index)
                    return
                }
            }
        }
    }

    /**
     * Multi-element messages are chat messages (text plus a custom element, as sendChatMessage
     * builds them) and go to addTimMessage. A single custom element is read as JSON and sent to a
     * handler by msgType. The return value is false if any message of the batch belongs to another
     * conversation.
     */
    override fun onNewMessages(messages: MutableList<TIMMessage>): Boolean {
        var foreign = false
        messages.forEach { message ->
            val conversation: TIMConversation = message.conversation
            val peer = conversation.peer
            // A message from another conversation is skipped and left for the other listeners;
            // the remaining messages in the batch are still handled.
            if (larkInfo?.roomId != peer) {
                foreign = true
                return@forEach
            }
            if (message.elementCount > 1) {
                addTimMessage(message)
            } else {
                for (j in 0 until message.elementCount) {
                    val elem = message.getElement(j.toInt())
                    if (elem is TIMCustomElem) {
                        val str = String(elem.data)
                        // Each element is handled on its own, so an empty or non-JSON element is
                        // skipped without dropping the rest of the message.
                        if (TextUtils.isEmpty(str)) continue
                        Timber.d("onNewMessages: ${message.sender} $str")

                        val jsonObject: JSONObject
                        try {
                            jsonObject = JSONObject(str)
                        } catch (e: JSONException) {
                            continue
                        }
                        val msgType = jsonObject.optInt("msgType")
                        // A sender id that is not a number becomes 0, which no handler compares
                        // against.
                        var userId = 0
                        try {
                            userId = message.getSender().toInt()
                        } catch (e: NumberFormatException) {
                        }
                        when (msgType) {
                            25 -> handleVieResult(jsonObject, userId)
                            26 -> handleGameStatus(str, userId, false)
                            27 -> handlePerformanceMessage(jsonObject, userId)
                            28 -> handleRecordEndMessage(jsonObject, userId)
                            11 -> showGiftComboMessage(jsonObject.toString())
                            29 -> {
                                handleGameStatus(str, userId, true)
                                openRankPage()
                            }
                        }
                    }
                }
            }
        }

        return !foreign
    }

    fun muteRemoteAudio() {
        AgoraEngineHolder.engine?.muteAllRemoteAudioStreams(true)
    }

    /**
     * Releases with exit=true, which also tells the server the user left, unless release already
     * ran.
     */
    fun finishIfActive() {
        if (!destroyed) release(true, false)
    }

    /**
     * Waits two seconds so the final result animation can show, then opens the ranking page for
     * this room and releases without finishing through the normal leave path (leave flag 0).
     */
    fun openRankPage() {
        disposables.add(Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val intent = Intent(view, LarkRankActivity::class.java)
                    intent.putExtra("room_id", larkInfo?.roomId)
                    view?.startActivity(intent)
                    release(false, true, 0)
                })
    }

    /**
     * Applies the server's vie result: the player whose id equals "link" becomes the performer
     * with playStatus 2, all others get 0, and the stage timeline starts. The time is stored
     * before the sender check, so any vie result message within a second of the previous one is
     * dropped, whoever sent it. Only a sender id of 5 is acted on.
     */
    fun handleVieResult(info: JSONObject, userId: Int) {
        if (System.currentTimeMillis() - lastResultTime <= 1000) {
            Timber.e("receive same vie result message")
            return
        }
        lastResultTime = System.currentTimeMillis()
        if (userId != 5) return
        val stage = info.optInt("stage")
        val performId = info.optInt("link")
        // Passing null keeps the current roster; updateStage here only cancels timers, resets
        // audio and sets the stage.
        updateStage(stage, null)
        if (!eliminated) view?.showReady()
        view?.showVieResult()
        musicPlayer.stop()
        var winnerPlayer: LarkPlayer? = null
        players.forEach {
            if (it.userId == performId) {
                it.playStatus = 2
                performer = it
                winnerPlayer = it
            } else {
                it.playStatus = 0
            }
        }
        playerAdapter.notifyDataSetChanged()
        winnerPlayer?.let {
            val currentWin = it.userId == currentUser?.userId
            if (currentWin) soundPool.play(soundIds[3], 1f, 1f, 0, 0, 1f)
            view?.showVieWinner(it.userId, it.avatar, it.gender, currentWin)
            // The user performs only if they won and are not eliminated; the others watch the same
            // timeline.
            playStageResult(
                    it.userId,
                    it.avatar,
                    it.gender,
                    currentWin && !eliminated)
        }
    }

    /**
     * Wraps the text in a single custom element, the form onNewMessages dispatches by msgType.
     * Nothing is sent while chatConversation is still null, and send results are only logged.
     */
    fun sendImMessage(message: String) {
        val elem = TIMCustomElem()
        elem.data = message.toByteArray()
        val msg = TIMMessage()
        msg.addElement(elem)
        ImManager.saveCustomMessage(msg)
        chatConversation?.sendMessage(msg, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(p0: TIMMessage?) {
                Timber.d("sendTimMessage onSuccess : $message")
            }

            override fun onError(errCode: Int, errMsg: String?) {
                Timber.e("sendTimMessage onError code : $errCode")
            }
        })
    }

    /**
     * 2307 is the request code detectHeadset uses; refusing the microphone closes the room.
     */
    override fun onPermissionDenied(requestCode: Int) {
        if (requestCode == 2307) {
            release(false)
        }
    }

    /**
     * Granting the microphone continues the same setup that detectHeadset starts when the
     * permission is already held.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == 2307) {
            this.initRoomData()
        }
    }

    /**
     * Callback of both adapters; it passes the action code on with the current user's id, or 0
     * when no user is loaded yet.
     */
    fun showRoomEvent(what: Int) {
        view?.showPlayerAction(what, currentUser?.userId ?: 0,currentUser?.name)
    }

    /**
     * Reports the user's result when leaving: win count is passingTotal and fail count is 2 minus
     * the remaining energy, so energy 2 gives 0 fails and energy 0 gives 2. Without a matching
     * player both counts stay 0.
     */
    fun trackGuestLeave(isLeave: Int) {
        var winTimes: Int = 0
        var loseTimes: Int = 0
        for (player in players) {
            if (player.userId == currentUser?.userId) {
                winTimes = player.passingTotal
                loseTimes = 2 - player.energy
                break
            }
        }
        val params = JSONObject().apply {
            put("room_id", larkInfo?.roomId)
            put("is_leave", isLeave)
            put("leave_stage", larkInfo?.stage)
            put("team_num", larkInfo?.teamMemberCount)
            put("win_times", winTimes)
            put("fail_times", loseTimes)
            put("interac_count", interactionCount)
        }
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("larkRoomGuest", params)
    }

    /**
     * If the IM SDK has no logged-in user it connects first and sets the group conversation again
     * once the connection succeeds. In both branches the listener is added and the conversation
     * taken right away, so messages to this room reach onNewMessages.
     */
    private fun initIm() {
        val loginUser = TIMManager.getInstance().loginUser
        if (TextUtils.isEmpty(loginUser)) {
            // Returning here also skips adding the message listener, so with no current user and
            // no IM login the room gets no game messages.
            val user = currentUser ?: return
            ImManager.connect(user.userId,
                    callback = object : TIMCallBack {
                        override fun onSuccess() {
                            Timber.d("connect to tim success")
                            chatConversation = TIMManager.getInstance()
                                    .getConversation(TIMConversationType.Group, larkInfo?.roomId)
                        }

                        override fun onError(errCode: Int, errMsg: String?) {
                            Timber.e("connect to tim failed : $errCode")
                        }
                    })
        } else {
            Timber.d("腾讯云已经连接上")
        }
        TIMManager.getInstance().addMessageListener(this)
        chatConversation = TIMManager.getInstance()
                .getConversation(TIMConversationType.Group, larkInfo?.roomId)
    }

    /**
     * Checks for microphone permission: if granted, setup goes on right away; if not, the request
     * result arrives in onPermissionGranted or onPermissionDenied.
     */
    fun detectHeadset() {
        if (PermissionUtils.checkPermissions(view, Manifest.permission.RECORD_AUDIO)) {
            initRoomData()
        } else {
            ActivityCompat.requestPermissions(view!!,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    2307)
        }
    }

    /**
     * A failed delete is ignored; the next recording uses a new file name anyway.
     */
    private fun deleteRecording() {
        val file = File(recordingPath)
        try {
            file.delete()
        } catch (e: SecurityException) {
        }
    }

    /**
     * combineLatest emits only after both the wired and the Bluetooth monitor have reported at
     * least once; each combined route goes through HeadsetModeCombiner and is applied only when it
     * differs from headsetMode.
     */
    private fun runDetectHeadset() {
        view?.let {
            disposables.add(Observable
                    .combineLatest(EarphoneMonitor.observe(it),
                            BluetoothMonitor.observe(it),
                            HeadsetModeCombiner)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { audioRoute ->
                        //当耳机模式与当前模式不一致时
                        if (audioRoute != headsetMode) {
                            headsetMode = audioRoute
                            switchAudioRoute()
                        }
                    })
        }
    }

    /**
     * broadcasting is read by switchAudioRoute in the Bluetooth case; changing the role here does
     * not re-apply the speaker setting.
     */
    fun switchToBroadcaster() {
        //changeClientRole
        broadcasting = true
        AgoraEngineHolder.engine?.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
    }

    /**
     * Counterpart of switchToBroadcaster; updateStage and submitRecording call it to stop
     * publishing the microphone.
     */
    fun switchToAudience() {
        //changeClientRole
        broadcasting = false
        AgoraEngineHolder.engine?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
    }

    /**
     * The name is the Base64 text of the current millisecond timestamp, trimmed because
     * Base64.DEFAULT adds a line break, plus ".wav", in the app's external files folder. The path
     * is returned even when the file could not be created.
     */
    fun createRecordingPath(): String {
        val name = "${Base64.encodeToString(System.currentTimeMillis().toString().toByteArray(), Base64.DEFAULT).trim()}.wav"
        val file = File(view?.getExternalFilesDir(null), name)
        try {
            file.createNewFile()
        } catch (e: IOException) {
            Timber.e("create audio file error")
        }

        return file.absolutePath
    }

    /**
     * Takes the first gift of gift list 1 as pendingGift; an empty or null list leaves it
     * unchanged, and failures are ignored.
     */
    fun loadGiftList() {
        ApiManager.getApiService()
            .getGifts(1)
            .observeOn(SchedulerProvider.computation())
            .subscribe(object : ResultObserver<LarkGiftList>() {
                override fun onSuccess(list: LarkGiftList) {
                    list.gifts?.apply {
                        if (size > 0) {
                            pendingGift = get(0)
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(error: PwError) {}
            })
    }

    /**
     * Shows a loading indicator while the ban status loads and hides it on success or failure.
     * Nothing runs, and no indicator shows, when there is no roomId.
     */
    fun loadBanStatus() {
        ApiManager.getApiService()
            .getLarkPlayersBan(larkInfo?.roomId ?: return)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<JSONObject>() {
                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    this@LarkGamePresenter.addDisposable(d)
                }

                override fun onSuccess(json: JSONObject) {
                    view?.dismissLoading()
                    interrupted = json.optBoolean("isBanned", false)
                }

                override fun onFailure(error: PwError) {
                    view?.dismissLoading()
                }
            })
    }

    /**
     * The ban check starts in parallel; everything that needs the current user waits for
     * loadCurrentUser. initIm and setupRoomInfo must come after currentUser is set, since the IM
     * login and the channel join use its id.
     */
    fun initRoomData() {
        view?.showLoadingView()
        loadBanStatus()
        loadCurrentUser { model ->
            currentUser = model
            initIm()
            runDetectHeadset()
            initAcr()
            setupRoomInfo()
        }
    }

    /**
     * Builds the recognizer from the config; recorder source 0, fast resampling and no volume
     * callback are set before initWithConfig. A failed init is only logged, and recognizeSong
     * still calls the client.
     */
    private fun initAcr() {
        ACRCloudLogger.setLog(AppConfig.isCrashReport)
        val config = ACRCloudConfig()
        config.context = view
        config.host = "identify-cn-north-1.acrcloud.com"
        config.accessKey = "YOUR_ACR_ACCESS_KEY"
        config.accessSecret = "YOUR_ACR_ACCESS_SECRET"
        val recorderConfig = config.recorderConfig
        recorderConfig.source = 0
        config.resampleType = ACRCloudConfig.ResampleType.FAST
        recorderConfig.isVolumeCallback = false
        recognizer = ACRCloudClient()
        val state = recognizer?.initWithConfig(config) ?: false
        Timber.d("acr initial state: $state")
    }

    /**
     * Joins the room's channel as audience in live broadcast mode, with the user id as uid;
     * nothing is joined, and engineReady stays false, when no current user is loaded.
     * switchAudioRoute is called last because headset changes that arrived earlier were stored in
     * headsetMode but not applied.
     */
    fun setupRoom() {
        AgoraEngineHolder.engine?.
            setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        AgoraEngineHolder.engine?.setClientRole(Constants.CLIENT_ROLE_AUDIENCE)
        AgoraEngineHolder.engine?.setAudioProfile(
            Constants.AudioProfile.getValue(Constants.AudioProfile.MUSIC_STANDARD),
            Constants.AudioScenario.getValue(Constants.AudioScenario.SHOWROOM))
        AgoraEngineHolder.engine?.joinChannel(
            "YOUR_AGORA_APP_ID",
            larkInfo?.roomId,
            "i am ${currentUser?.userId}",
            currentUser?.userId ?: return)
        AgoraEngineHolder.engine?.muteLocalAudioStream(false)
        AgoraEngineHolder.engine?.setEnableSpeakerphone(true)
        engineReady.set(true)
        switchAudioRoute()
    }

    fun leaveRtcChannel() {
        AgoraEngineHolder.engine?.leaveChannel()
    }

    /**
     * Marks the app busy with this room, loads the roster into the shared list, attaches the
     * adapters, joins the channel, shows the system notice, starts the first countdown and loads
     * gifts. Without larkInfo the room is released.
     */
    private fun setupRoomInfo() {
        larkInfo?.let {
            CallState.setCallState(true, CallBusiness.LARK_ROOM, it.roomId)
            CountdownTimer.start(3L)
            it.players?.let { players.addAll(it) }
            view?.setupPlayers(playerAdapter)
            view?.setUpChatAdapter(chatAdapter)
            setupRoom()
            showSystemMessage()
            startPrepareCountdown()
            loadGiftList()
        } ?: release(false)

    }

    /**
     * Marks the sender as having vied (playStatus 1) for the current stage only, and only until
     * the vie winner is known.
     */
    fun handlePerformanceMessage(message: JSONObject, userId: Int) {
        val stage = message.optInt("stage")
        if (stage != larkInfo?.stage) return
        if (performer != null) return
        for (i in 0 until players.size) {
            val laudan = players[i]
            if (laudan.userId == userId) {
                laudan.playStatus = 1
                playerAdapter.notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Shows the combo animation for a gift JSON built locally; text that does not parse, or parses
     * to null, shows nothing.
     */
    fun showGiftCombo(message: String) {
        val giftCombo = try {
            Gson().fromJson(message, GiftCombo::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return
        view?.showGiftCombo(giftCombo)
    }

    /**
     * Applies a status message: updateStage takes the new stage and roster first, then result 2
     * (success), 1 (fail) or 3 (ace) plays the matching round result. The roster update happens
     * before the sender check, but the round result only plays when the sender id is 5. finished
     * is true for msgType 29, which stops the round timeline before the next round.
     */
    fun handleGameStatus(message: String, userId: Int, finished: Boolean) {
        val diff = System.currentTimeMillis() - lastStageTime
        if (diff <= 1000) {
            Timber.e("receive same game stage message")
            return
        }
        lastStageTime = System.currentTimeMillis()
        val status: LarkStatusEvent?
        try {
            status = Gson().fromJson(message, LarkStatusEvent::class.java)
        } catch (e: JsonParseException) {
            Timber.e(e.message)
            return
        }
        status ?: return

        updateStage(status.stage, status.players)
        when (status.result) {
            2 -> {
                if (userId != 5) return
                val sameUser = performer?.userId == (currentUser?.userId ?: 0)
                view?.setEliminated(sameUser)
                var title = R.drawable.lark_game_stage_success
                var soundId = soundIds[4]
                playRoundResult(title, soundId, finished)
            }
            1 -> {
                if (userId != 5) return
                val sameUser = performer?.userId == (currentUser?.userId ?: 0)
                view?.setEliminated(sameUser)
                var title = R.drawable.lark_game_stage_fail
                var soundId = soundIds[5]
                // Uses the roster just installed by updateStage: if the performer's energy is now
                // 0, the fail becomes a knock-out, with the self or other image depending on
                // sameUser.
                players.forEach { laudan ->
                    if (laudan.userId == performer?.userId && laudan.energy == 0) {
                        soundId = soundIds[7]
                        title = if (sameUser) R.drawable.lark_game_knock_out_self else R.drawable.lark_game_knock_out_other
                    }
                }
                if (sameUser) view?.showKnockOut()
                playRoundResult(title, soundId, finished)
            }
            3 -> {
                if (userId != 5) return
                view?.setEliminated(false)
                playRoundResult(R.drawable.lark_game_stage_ace, soundIds[6], finished)
            }
        }
    }


    /**
     * Any activity destroy releases the room without telling the server and finishes the view.
     */
    fun onActivityDestroyed(activity: Activity, requestCode: Int) {
        release(false)
    }

    /**
     * Resets the per-round state, then ticks 11 times at 500 ms: t 0 plays the sound and shows the
     * result, t 3 starts the round transition, t 5 shows next round, t 8 ends the round and t 10
     * starts the next countdown. With finished set it stops after t 3.
     */
    fun playRoundResult(title: Int, resultSound: Int, finished: Boolean) {
        performer = null
        progress = 0
        recording = false
        recognitionStarted = false
        disposables.add(Observable.interval(500, TimeUnit.MILLISECONDS)
                .take(11)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it == 0L) {
                        soundPool.play(resultSound, 1f, 1f, 0, 0, 1f)
                        view?.showRoundResult(title)
                    }
                    if (it == 3L) {
                        view?.showRoundStart()
                    }
                    if (finished) return@subscribe
                    if (it == 5L) {
                        soundPool.play(soundIds[8], 1f, 1f, 0, 0, 1f)
                        view?.showNextRound(R.drawable.lark_game_next_round, true)
                    }
                    if (it == 8L) {
                        view?.showRoundEnd()
                    }
                    if (it == 10L) {
                        startGameCountdown()
                    }
                })
    }

    /**
     * The score sent is the recognizer's raw result text; an eliminated user or a missing roomId
     * sends nothing.
     */
    private fun submitScore(score: String) {
        if (eliminated) return
        val params = RequestParams.obtain().apply {
            put("stage", larkInfo?.stage ?: 0)
            put("score", score)
        }
        ApiManager.getApiService()
            .postLarkRoomPlayerScore(larkInfo?.roomId ?: return, params.buildBody())
            .observeOn(SchedulerProvider.io())
            .subscribe(object : ResultObserver<JSONObject>() {
                override fun onSuccess(jsonObject: JSONObject) {}

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onFailure(error: PwError) {}
            })
    }

    /**
     * Shows the submitted state only for a stage-28 message from the current performer in the
     * current stage; a late message from an older stage is ignored.
     */
    fun handleRecordEndMessage(message: JSONObject, userId: Int) {
        val stage = message.optInt("stage")
        if (stage != larkInfo?.stage) return
        val player = performer
        if (player != null && userId == player.userId) {
            view?.showSubmitDone()
        }
    }

    /**
     * Every stage change first stops the countdown and stage result timers, the song, the
     * microphone role and any remote mute. A non-empty list replaces the roster and updates the
     * user's energy and eliminated flag; null or empty keeps the old roster.
     */
    fun updateStage(stage: Int, list: ArrayList<LarkPlayer>?) {
        countdownDisposable?.dispose()
        resultDisposable?.dispose()
        musicPlayer.stop()
        switchToAudience()
        unmuteRemoteAudio()
        larkInfo?.stage = stage
        if (!list.isNullOrEmpty()) {
            players.clear()
            list.forEach {
                if (it.userId == currentUser?.userId) {
                    view?.setEnergy(it.energy)
                    eliminated = it.energy == 0
                }
                players.add(it)
            }
            playerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The message is added to the local chat through the same JSON form it is sent in; with
     * prohibit set it stays local and is not sent to the group.
     */
    fun sendSystemMessage(content: String, msgType: Int, prohibit: Boolean) {
        val text = JSONObject().run {
            put("msgType", msgType)
            put("content", content)
            toString()
        }
        val message = parseMessage(text)
        message?.let { addMessage(it) }
        if (prohibit) return
        sendImMessage(text)
        Timber.d("sendOneMessage call addToData")
    }

    /**
     * Runs when a gift notice (msgType 11) comes from the group; a notice without gift, sender or
     * receiver is ignored, and the effect is posted to the UI thread.
     */
    fun showGiftComboMessage(message: String) {
        val combo: GiftCombo?
        try {
            combo = Gson().fromJson(message, GiftCombo::class.java)
        } catch (e: JsonParseException) {
            return
        }
        if (combo?.gift == null || combo.sender == null || combo.receiver == null) return
        view?.runOnUiThread { view?.showGiftEffect(combo) }
    }

    /**
     * Builds a chat entry from a two-element chat message: the text element gives the content and
     * the custom JSON element gives the sender's gender. Other element kinds are skipped, and a
     * message without text is not shown.
     */
    fun addTimMessage(message: TIMMessage) {
        val model = LarkMessageModel()
        model.user = LarkMessageModel.User()
        model.user.userId = message.sender.toInt()
        model.user.message = message
        for (j in 0 until message.elementCount) {
            val elem = message.getElement(j.toInt())
            elem as? TIMCustomElem ?: elem as? TIMTextElem ?: continue
            if (elem  is TIMCustomElem) {
                val str = String(elem.data)
                if (TextUtils.isEmpty(str)) continue
                Timber.d("onNewMessages text: ${message.sender} $str")

                val jsonObject: JSONObject
                try {
                    jsonObject = JSONObject(str)
                } catch (e: JSONException) {
                    continue
                }
                model.user.gender = jsonObject.optInt("gender")
            } else {
                Timber.d("onNewMessages text: ${message.sender} ${(elem as TIMTextElem).text}")
                model.content = (elem as TIMTextElem).text
            }
        }
        if (!TextUtils.isEmpty(model.content)) addMessage(model)
    }

    /**
     * Echoes the message into the local list before sending, so the sender sees it even when
     * prohibit keeps it off the group. The sent message has the text and a custom gender element,
     * the two-element shape onNewMessages passes to addTimMessage.
     */
    fun sendChatMessage(text: String, prohibit: Boolean) {
        val model = LarkMessageModel().apply { content = text }
        model.user = LarkMessageModel.User().apply {
            userId = currentUser?.userId ?: 0
            name = currentUser?.name
            gender = currentUser?.gender ?: 0
            avatar = currentUser?.avatar
        }
        addMessage(model)
        if (prohibit) return
        val textMessage = TIMTextElem()
        textMessage.text = text
        val customMessage = TIMCustomElem()
        customMessage.data = JSONObject().also {
            it.put("gender", model.user.gender)
        }.toString().toByteArray()

        val message = TIMMessage()
        message.addElement(textMessage)
        message.addElement(customMessage)
        ImManager.saveCustomMessage(message)
        chatConversation?.sendMessage(message, object : TIMValueCallBack<TIMMessage> {
            override fun onSuccess(p0: TIMMessage?) {
                Timber.i("sendTimTextMessage onSuccess : $text")
            }

            override fun onError(code: Int, desc: String?) {
                Timber.e("sendTimTextMessage onError : $code, $desc")
            }
        })
        interactionCount++
    }

    @Synchronized
    fun addMessage(model: LarkMessageModel) {
        view?.runOnUiThread {
            // Keep only the latest 200 messages once the list grows past 512
            if (messages.size > 512) {
                val temp = ArrayList<LarkMessageModel>(201)
                for (i in messages.size - 200 until messages.size) {
                    temp.add(messages[i])
                }
                temp.add(model)
                messages.clear()
                messages.addAll(temp)
                temp.clear()
            } else {
                messages.add(model)
            }
            chatAdapter.notifyDataSetChanged()
            if (chatAdapter.enabled) view?.scrollChat(messages.size)
        }
    }

    /**
     * Gson returns null for text that does not parse, and that null is passed on as well.
     */
    fun parseMessage(message: String): LarkMessageModel? {
        val model: LarkMessageModel?
        try {
            model = Gson().fromJson(message, LarkMessageModel::class.java)
        } catch (e: JsonParseException) {
            return null
        }
        return model
    }

    /**
     * Builds a msgType 11 notice with sender, receiver and gift details, sends it to the group,
     * and shows the combo locally since the sender's own message is not dispatched back. comboId
     * is the user id text joined to the timestamp, so user 42 at 1000 ms gives "421000".
     */
    private fun sendGiftNotice(orderId: String?, receiverId: Int, receiverName: String?) {
        val notice = JSONObject().run {
            put("msgType", 11)
            put("orderId", orderId)
            put("comboId", currentUser?.userId.toString() + System.currentTimeMillis())
            put("comboTotal", 1)
            put("sender", JSONObject().run {
                put("userId", currentUser?.userId)
                put("name", currentUser?.name)
                put("avatar", currentUser?.avatar)
                this
            })
            put("receiver", JSONObject().run {
                put("userId", receiverId)
                put("name", receiverName)
                this
            })
            put("gift", JSONObject().run {
                put("giftId", pendingGift?.giftId)
                put("name", pendingGift?.name)
                put("imageUrl", pendingGift?.imageUrl)
                put("style", pendingGift?.style)
                put("mode", pendingGift?.mode)
                this
            })
            toString()
        }
        sendImMessage(notice)
        showGiftCombo(notice)
        trackGiftSent(performer?.userId)
    }

    /**
     * destroyed is set first so finishIfActive will not run release twice. openRankPage releases
     * the room with leave=0 once the rank page is started. The view is finished before detach()
     * lets it go.
     */
    fun release(exit: Boolean, finish: Boolean = true, leave: Int = 1) {
        // Removing the IM listener and leaving the channel come first, so no new game message or
        // audio event acts on the room while it is torn down.
        destroyed = true
        TIMManager.getInstance().removeMessageListener(this)
        AgoraEngineHolder.clearAgoraEventListener()
        leaveRtcChannel()
        recognizer?.release()
        if (exit) exitRoom()
        // After this the sound pool is released, and later play calls on it no longer produce
        // sound.
        soundPool.release()
        musicPlayer.stop()
        CallState.setCallState(false, CallBusiness.IDLE, null)
        CountdownTimer.stop()
        if (finish) view?.finish()
        detach()
        // Runs after detach; it only reads larkInfo, players and interactionCount, not the view.
        trackGuestLeave(leave)
    }

    /**
     * song_id is the current stage's audioId as text, or empty when the stage index is outside the
     * song list.
     */
    fun trackGiftSent(receiverId: Int?) {
        var songId = ""
        larkInfo?.songs?.let { songs ->
            val index = (larkInfo?.stage ?: 0) - 1
            if (index >= 0 && index < songs.size) songId = songs[index]?.audioId.toString()
        }
        val params = JSONObject().apply {
            put("room_id", larkInfo?.roomId)
            put("tuid", receiverId)
            put("song_id", songId)
            put("price", pendingGift?.price)
            put("item_id", pendingGift?.giftId)
        }
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("larkGift", params)
    }

    /**
     * Runs 40 ticks at 500 ms (20 s). At t 2 the round starts for the performer and ends for
     * watchers, and at t 3 the result is shown and the performer begins recording. From t 5 each
     * odd tick adds 1 to progress. At t 35 (progress 16) recording stops and is recognized, and at
     * t 39 the turn is submitted. submitRecording may end the turn earlier by clearing recording.
     */
    fun playStageResult(userId: Int, avatar: String?, gender: Int, selfPerforming: Boolean) {
        Observable.interval(500, TimeUnit.MILLISECONDS)
                .take(40)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        // Stored so updateStage can cancel this timeline when the next status
                        // arrives.
                        resultDisposable = d
                        disposables.add(d)
                    }

                    override fun onNext(t: Long) {
                        if (t == 2L) {
                            if (selfPerforming)
                                view?.showRoundStart()
                            else
                                view?.showRoundEnd()
                        }
                        if (t == 3L) {
                            view?.showStageResult(userId, avatar, gender, !selfPerforming)
                            larkInfo?.songs?.let { songs ->
                                val info = larkInfo ?: return@let
                                val index = info.stage - 1
                                if (index < songs.size) {
                                    val song = songs[index] ?: return@let
                                    view?.showSongResult(song, selfPerforming)
                                    if (selfPerforming) {
                                        view?.showWinAnimation()
                                        beginRecording()
                                    }
                                }
                            }
                        }
                        if (t > 3) {
                            progress += (t % 2).toInt()
                        }
                        // recording stays true after this step, so the submit at tick 39 still
                        // runs; recognitionStarted keeps it from recognizing a second time.
                        if (t == 35L && selfPerforming && recording) {
                            stopAudioRecording()
                            recognizeSong()
                        }
                        if (t == 39L && selfPerforming && recording) {
                            submitRecording()
                            view?.showRecordEnd()
                        }
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}
                })
    }

    /**
     * Keeps the player captured when the gift was sent, so the notice names that player even if
     * performer has changed before the response arrives.
     */
    class GiftSendCallback(
            private val player: LarkPlayer, val presenter: LarkGamePresenter
    ) : ApiCallback<SendGiftResult>() {
        override fun onSubscribe(d: Disposable) {
            presenter.disposables.add(d)
        }

        override fun onSuccess(model: SendGiftResult) {
            presenter.sendGiftNotice(model.orderId, player.userId, player.name)
        }

        /**
         * Supplies the failure text ApiCallback uses for a failed gift send.
         */
        override fun errorMessage(): String {
            return "发送失败"
        }
    }

    /**
     * A wired earphone takes priority over Bluetooth: (true, true) gives EARPHONE, (false, true)
     * gives BLUETOOTH and (false, false) gives DEFAULT.
     */
    object HeadsetModeCombiner : BiFunction<Boolean, Boolean, AudioRoute> {
        override fun apply(earphoneHeadset: Boolean, bluetoothHeadset: Boolean): AudioRoute {
            //true 耳机接入
            return if (earphoneHeadset) {
                AudioRoute.EARPHONE
            } else {
                if (bluetoothHeadset) AudioRoute.BLUETOOTH else AudioRoute.DEFAULT
            }
        }
    }
}
