/*
 * Shows an invitation to join a team room, with the inviter's name and the team token, and lets
 * the user accept or close it. Every input arrives as a fragment argument. newInstance writes the
 * arguments and onCreate reads them back, so the keys in both places must match. Accepting
 * disables the button and posts a join request whose subscription is held in disposables until
 * onDestroyView disposes it. On success the dialog closes other invite dialogs, asks live and call
 * screens to quit, records an analytics event and opens the match screen; on failure it restores
 * the button and closes.
 */
package app.lark.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.download.CommonUtils
import app.imageurl.BaseDialogFragment
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider
import app.lark.R
import app.lark.invite.LarkInviteManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.util.setClickInterval
import app.call.common.AppState
import app.rx.RxBus
import app.rx.SchedulerProvider
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.event.call.CallQuitEvent
import me.zennerel.model.event.live.LiveQuitEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

/**
 * 邀请加入房间的弹窗
 */
class LarkInviteDialog2: BaseDialogFragment(), BaseView, ImageOptionsProvider {

    private var teamToken: String? = null
    private var userId: Int = 0
    private var userName: String? = null
    private var teamId: String? = null
    private var disposables: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = arguments?.getInt("userId") ?: 0
        // teamId is required. If it is missing, onCreate returns here, so userName, teamToken, the
        // style and disposables stay unset, and joinRoom later sends nothing.
        teamId = arguments?.getString("teamId") ?: return
        userName = arguments?.getString("userName")
        teamToken = arguments?.getString("teamToken")
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_token_invite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables?.dispose()
    }

    override fun onStart() {
        super.onStart()
        // Window animations are cleared on each start, and touches outside do not cancel, so the
        // dialog closes only through the close icon or a join result.
        dialog?.window?.setWindowAnimations(0)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_enter_lark_room).setClickInterval{ v ->
            val tv = v as TextView
            // Disabling the button blocks a second join request while one is pending; only
            // onFailure enables it again.
            tv.isEnabled = false
            tv.text = "进入中..."
            tv.setBackgroundResource(R.drawable.lark_invite_dialog_enter_bg)
            joinRoom()
        }
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        // 清空剪贴板
        CommonUtils.setClipboardText("")
        view.findViewById<TextView>(R.id.tv_lark_token).text  = teamToken
        view.findViewById<TextView>(R.id.tv_lark_token_tname).text  = userName
    }

    private fun joinRoom() {
        val params = RequestParams.create()
        // The body carries joinType 0 and the user id from the arguments, while the team id is
        // passed separately as the first argument of postLarkTeamMembers.
        params.put("joinType", 0)
        params.put("userId", userId)
        val body = params.buildBody()
        val apiService = ApiManager.apiService
        teamId?.let {
            apiService
                    .postLarkTeamMembers(it, body)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object: ApiCallback<LarkTeam>() {
                        override fun onSubscribe(disposable: Disposable) {
                            // Registering the subscription lets onDestroyView dispose it, so these
                            // callbacks, which call requireView and would throw once the view is
                            // gone, do not run after that.
                            disposables?.add(disposable)
                        }

                        override fun onFailure(error: PwError) {
                            val tv_enter = requireView().findViewById<TextView>(R.id.tv_enter_lark_room)
                            tv_enter.isEnabled = true
                            tv_enter.text = "加入房间"
                            requireView().findViewById<TextView>(R.id.tv_enter_lark_room).setBackgroundResource(R.drawable.lark_invite_button_bg)
                            // The button is reset, but the dialog still closes on any failure, so
                            // this instance cannot be used to retry.
                            dismissAllowingStateLoss()
                        }

                        override fun onSuccess(team: LarkTeam) {
                            requireView().findViewById<TextView>(R.id.tv_enter_lark_room).text = "加入房间"
                            requireView().findViewById<TextView>(R.id.tv_enter_lark_room).setBackgroundResource(R.drawable.lark_invite_button_bg)
                            LarkInviteManager.dismissAllDialogs()

                            // 关闭所有直播
                            RxBus.getDefault().post(LiveQuitEvent())
                            // 关闭所有通话
                            RxBus.getDefault().post(CallQuitEvent())

                            // Records the accepted invite with source 1 and operation 1; with a
                            // tuid of 42 the event properties are from_uid 42, source "1",
                            // operation "1".
                            trackInviteResult(team.tuid, 1, 1)

                            // The match screen receives the team id, member list and song label
                            // under the extra keys team_id, members and audio_store.
                            val intent = Intent(activity, LarkMatchActivity::class.java)
                            intent.putExtra("team_id", team.teamId)
                            intent.putExtra("members", team.members)
                            intent.putExtra("audio_store", team.songLabel)
                            startActivity(intent)

                            dismissAllowingStateLoss()
                        }

                        override fun errorMessage(): String {
                            return "加入失败"
                        }
                    })
        }
    }

    companion object Factory {
        /**
         * Each value goes into the arguments bundle so it is restored when the fragment is
         * re-created; teamId should be non-null, since onCreate stops early without it.
         */
        fun newInstance(teamToken: String?, userId: Int, teamId: String?, userName: String): LarkInviteDialog2 {
            val fragment = LarkInviteDialog2()
            val arg = Bundle()
            arg.putInt("userId", userId)
            arg.putString("teamId", teamId)
            arg.putString("userName", userName)
            arg.putString("teamToken", teamToken)
            fragment.arguments = arg

            return fragment
        }
    }
    /**
     * 邀请结果
     */
    private fun trackInviteResult(fromUid: Int, source: Int, operation: Int) {
        // from_uid is stored as a number, while source and operation are converted to strings
        // before the event is sent through SensorsDataAPI.
        val properties = JSONObject()
        properties.put("from_uid", fromUid)
        properties.put("source", source.toString())
        properties.put("operation", operation.toString())
        SensorsDataAPI.sharedInstance(AppState.context).track("larkInviteResult", properties)
    }
}
