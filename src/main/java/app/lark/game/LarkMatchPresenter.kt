/*
 * Starts a match. It checks call state, connection and network, creates a team on the server, then
 * creates an IM group under the team id, hands ownership to a fixed account and opens the match
 * screen. Audio permission gates the start: requestAudioPermission either starts directly or asks
 * for it, and the grant comes back through onPermissionGranted. The loading indicator shown when
 * the team request subscribes stays up until the IM steps finish or any step fails. The current
 * user is loaded at construction and copied into the single member passed to the match screen.
 */
package app.lark.game

import android.Manifest
import android.content.Intent
import app.call.common.CallState
import app.timer.CountdownTimer.LocalDataManager
import app.download.PermissionUtils
import app.imageurl.BasePresenter
import app.resources.StringResources
import app.lark.dialog.IndexFragment
import app.net.api.RetrofitBuilder
import app.net.callback.ApiCallback
import app.network.NetworkUtils
import app.rx.SchedulerProvider
import app.util.orDefault
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupAddOpt
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupMemberInfo
import com.tencent.imsdk.TIMValueCallBack
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.lark.LarkTeamMember
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import timber.log.Timber

class LarkMatchPresenter(fragment: IndexFragment) : BasePresenter<IndexFragment>(fragment) {

    private var currentUser: PWUser? = null

    init {
        // loadCurrentUser fills currentUser through a callback; if it has not run by the time the
        // match screen opens, the member gets user id 0 and a default name.
        loadCurrentUser { currentUser = it }
    }

    override fun onPermissionGranted(requestCode: Int) {
        // 2307 is the request code used for the audio permission
        if (requestCode == 2307) {
            startMatch()
        }
    }


    /**
     * Checks run in order, and each failure shows a toast and returns; a missing connection also
     * calls connect, so a later attempt may pass.
     */
    fun startMatch() {
        if (CallState.isInCall()) {
            getView()?.showToast("正在通话中，不可进入")
            return
        }
        if (!LocalDataManager.isConnected()) {
            LocalDataManager.connect()
            getView()?.showToast("网络连接失败，请稍后再试！")
            return
        }
        if (!NetworkUtils.isNetworkAvailable(getView()?.context)) {
            getView()?.showToast(StringResources.err_http_req)
            return
        }
        RetrofitBuilder.builder().createLarkTeam()
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<LarkTeam>() {

                override fun onSubscribe(d: Disposable) {
                    getDisposables().add(d)
                    getView()?.showLoading()
                }

                override fun onNext(t: LarkTeam) {
                    // Loading is not dismissed here; createGroup2 dismisses it when the IM calls
                    // succeed or fail.
                    createGroup2(t)
                }

                override fun onFailure(error: PwError) {
                    getView()?.dismissLoading()
                }
            })


    }

    fun requestAudioPermission() {
        // Uses the same request code that onPermissionGranted checks, so a grant there starts the
        // match.
        if (!PermissionUtils.checkPermissions(getView()?.context, Manifest.permission.RECORD_AUDIO))
            getView()?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
        else {
            startMatch()
        }
    }


    fun createGroup2(team: LarkTeam) {
        // The team id serves as both group name and group id, and the add option lets anyone join.
        val param = TIMGroupManager.CreateGroupParam("Public", team.teamId.orDefault())
        param.setGroupId(team.teamId)
        param.setAddOption(TIMGroupAddOpt.TIM_GROUP_ADD_ANY)
        val members = ArrayList<TIMGroupMemberInfo>();
        // IM account "5" joins with role 300 and is then made the group owner
        val master = TIMGroupMemberInfo("5")
        master.setRole(300)
        members.add(master)
        param.setMembers(members)
        TIMGroupManager.getInstance().createGroup(param, object : TIMValueCallBack<String> {
            // The groupId argument is unused; the owner change and the intent both use
            // team.teamId.
            override fun onSuccess(groupId: String) {
                TIMGroupManager.getInstance().modifyGroupOwner(team.teamId.orDefault(), "5", object : TIMCallBack {
                    override fun onSuccess() {
                        getView()?.dismissLoading()

                        getView()?.context?.let {
                            val intent = Intent(it, LarkMatchActivity::class.java)
                            intent.putExtra("team_id", team.teamId)
                            intent.putExtra("audio_store", team.songLabel)
                            // The local user is the only member listed, with role 1 and game
                            // status 1.
                            val myInfo = LarkTeamMember()
                            myInfo.userId = currentUser?.userId ?: 0
                            myInfo.name = currentUser?.name.orDefault()
                            myInfo.avatar = currentUser?.avatar
                            myInfo.role = 1
                            myInfo.gameStatus = 1
                            val teamMembers = ArrayList<LarkTeamMember>()
                            teamMembers.add(myInfo)
                            intent.putExtra("members", teamMembers)
                            it.startActivity(intent)
                        }
                    }

                    // The group exists at this point but the owner change failed, and the code
                    // only logs, dismisses loading and shows a toast.
                    override fun onError(code: Int, s: String?) {
                        Timber.e("lark createGroup code = $code  s = $s")
                        getView()?.dismissLoading()
                        getView()?.showToast("创建失败，请重试")
                    }

                })
            }

            override fun onError(code: Int, s: String) {
                getView()?.dismissLoading()
                getView()?.showToast("创建失败，请重试")
            }
        })


    }
}
