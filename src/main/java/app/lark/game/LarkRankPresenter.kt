package app.lark.game

import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import app.imageurl.BasePresenter
import app.im.ImManager
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import app.network.NetworkUtils
import app.core.lark.R
import app.lark.data.TeamRepository
import app.lark.dialog.ShareDialog
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.larkmodule.activity.LarkRankActivity
import me.zennerel.larkmodule.adapter.LarkRankAdapter
import me.zennerel.model.data.lark.LarkRank
import me.zennerel.model.data.lark.LarkRankList
import me.zennerel.model.data.lark.LarkShare
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserBrief
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.exception.PwError

/**
 * Presenter for the rank screen. It loads the room's ranking and share settings, plays a result
 * sound, lets the user like ranked players, and sends them back into a team match. Async calls add
 * their subscriptions to disposables, and release frees the sound pool along with them.
 */
class LarkRankPresenter(activity: LarkRankActivity) : BasePresenter<LarkRankActivity>(activity) {

    /**
     * Built with a callback that sends each like tap, with the row's adapter position, to likeUser
     * so that only that row is redrawn.
     */
    var adapter: LarkRankAdapter
    private val soundPool: SoundPool

    /**
     * Taken from the rank result. It picks the back-button text and becomes the auto_start extra
     * in joinRoom; it stays false until loadRank succeeds.
     */
    private var single = false
    /**
     * Read from the room_id intent extra in init; loadRank sends an empty string when it is null.
     */
    private var roomId: String? = null
    /**
     * Grade of the first ranked entry, or null when the list is null or empty; passed to the share
     * dialog.
     */
    private var grade: String? = null
    /**
     * Null until a rank result with share data arrives, so showShareDialog does nothing before
     * then.
     */
    private var share: LarkShare? = null
    /**
     * Filled by the fetchUserBrief callback in init. likeUser falls back to id 0 and a null name
     * if it has not arrived yet.
     */
    private var brief: UserBrief? = null

    init {
        adapter = LarkRankAdapter(view!!) { rank, position -> likeUser(rank, position) }
        // At most two streams play at once, on the music stream.
        soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0) // 初始化soundPool
    }

    /**
     * Call this when the screen goes away. The SoundPool cannot be used after it is released.
     */
    fun release() {
        soundPool.release()
        dispose()
    }

    /**
     * Each call starts a new request and adds its subscription to disposables. Loading shows on
     * subscribe and is hidden on both success and error.
     */
    fun loadRank() {
        ApiManager.getApiService()
                .getLarkRoomRank(roomId ?: "")
                .compose(SchedulerProvider.ioToMain<LarkRankList>())
                .subscribe(object : ResultObserver<LarkRankList>() {
                    override fun onSuccess(model: LarkRankList) {
                        view?.dismissLoading()
                        view?.showRankList()
                        model.let {
                            single = it.isSingle
                            adapter.updateRankList(it.ranks)
                            // A null share leaves all share views unchanged. awardOpen is only
                            // checked when shareOpen is true, so the count and description appear
                            // only when both flags are set.
                            it.share?.apply {
                                if (shareOpen) {
                                    view?.showShareScore()
                                    if (awardOpen) {
                                        view?.showShareCount()
                                        view?.setShareContent(desc)
                                    } else {
                                        view?.hideShareCount()
                                    }
                                } else {
                                    view?.hideShareScore()
                                }
                            }
                            if (single) {
                                view?.setBackRoomText("再来一局")
                            } else {
                                view?.setBackRoomText("返回房间")
                            }
                            // Stored after the views are updated, for later use by
                            // showShareDialog.
                            share = it.share
                            grade = it.ranks?.firstOrNull()?.grade
                        }
                    }

                    override fun onSubscribe(disposable: Disposable) {
                        view?.showLoading(false)
                        disposables.add(disposable)
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                        view?.showNetworkError()
                    }
                })
    }

    /**
     * Joins the current team with joinType 1. On success it opens the match screen with the team's
     * id, members and song label, then finishes this screen. On failure it only hides loading.
     */
    fun joinRoom() {
        val teamId = TeamRepository.currentTeamId()
        val params = RequestParams.create().apply {
            put("joinType", 1)
        }
        ApiManager.getApiService()
                .postLarkTeamMembers(teamId, params.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LarkTeam>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(larkTeam: LarkTeam) {
                        view?.dismissLoading()
                        // 跳匹配页面，触发游戏
                        val intent = Intent(view, LarkMatchActivity::class.java).apply {
                            putExtra("team_id", larkTeam.teamId)
                            putExtra("members", larkTeam.members)
                            putExtra("audio_store", larkTeam.songLabel)
                            putExtra("auto_start", single)
                        }
                        view?.startActivity(intent)
                        view?.finish()
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }

                    // Message supplied for a failed join.
                    override fun errorMessage(): String {
                        return "返回房间失败"
                    }
                })
    }

    /**
     * roomId must be set before loadRank runs, because the request and the share dialog both read
     * it.
     */
    fun init() {

        roomId = view?.intent?.getStringExtra("room_id")
        if (roomId.isNullOrEmpty()) {
            view?.finish()
        }
        fetchUserBrief { brief = it }
        view?.setupView(adapter)

        loadRank()

        // 播放音乐
        val soundId = soundPool.load(view, R.raw.lark_rank, 1)
        // The listener is registered after load is called, and it plays only when the finished
        // sample is this clip: full volume on both channels, priority 0, no loop, normal rate.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (sampleId == soundId) {
                soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
            }
        }
    }

    /**
     * 展示分享弹窗
     */
    fun showShareDialog() {
        share?.apply {
            val shareDialog = ShareDialog.newInstance(title, content, image, url, roomId, grade)
            view?.addFragment(shareDialog, "share_dialog")
        }
    }

    private fun likeUser(rank: LarkRank, position: Int) {
        // Checking the connection first avoids starting a request and loading state when offline.
        if (!NetworkUtils.isConnected(view)) {
            view?.showToast(R.string.err_http_req)
            return
        }

        val param = RequestParams.create()
        param.put("source", "lark")

        val model = param.buildBody()

        ApiManager.getApiService()
                .followUser(rank.userId, model)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                        view?.showLoading(false)
                    }

                    override fun onSuccess(value: RelationshipResult) {
                        view?.dismissLoading()
                        value.apply {
                            // A FRIEND result means the like was mutual, so the IM layer is told
                            // about the new friend using this user's brief.
                            if (relationship == UserRelationship.FRIEND.value) {
                                view?.showToast("对方也喜欢过你，你俩可以私聊了")
                                ImManager.onFriendAdded(rank.userId, brief?.userId ?: 0, brief?.name)
                            } else {
                                view?.showToast("相互喜欢即可成为好友")
                            }
                            // The row is marked liked for both outcomes, and only its position is
                            // refreshed; an error leaves the rank unchanged.
                            rank.likeSuccess = true
                            adapter.notifyItemChanged(position)
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

}
