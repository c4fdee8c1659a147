/*
 * Shows an incoming team invitation from another player and lets the user decline it or join the
 * team. The player's avatar, name and motto come from the parcelled LarkPlayer argument. Declining
 * through either the cancel text or the close icon logs an analytics event with operation 0 and
 * dismisses. Accepting locks the confirm button, posts a join request for the team and logs
 * operation 1. A successful join closes the invite dialogs held by LarkInviteManager, posts
 * LiveQuitEvent, opens LarkMatchActivity with the returned team, and dismisses. The request
 * subscription lives in a CompositeDisposable that is created in onCreate and disposed in
 * onDestroyView.
 */
package app.lark.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.call.common.AppState
import app.call.common.UserSession
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.imageurl.BaseDialogFragment
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider
import app.lark.R
import app.lark.invite.LarkInviteManager
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.util.setClickInterval
import com.bumptech.glide.Glide
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.larkmodule.activity.LarkMatchActivity
import me.zennerel.model.data.lark.LarkPlayer
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.event.live.LiveQuitEvent
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class LarkInviteDialog: BaseDialogFragment(), BaseView, ImageOptionsProvider {

    /**
     * Team the join request targets; when it is null, sendInvite returns before posting anything.
     */
    private var teamId: String? = null
    /**
     * Not used for layout; it is only forwarded to analytics as the "source" value.
     */
    private var inviteType: Int = 0
    /**
     * May be null, so every read falls back to uid 0 or an empty name.
     */
    private var player: LarkPlayer? = null
    /**
     * Created in onCreate and disposed in onDestroyView, so a pending join request cannot call
     * requireView() on a destroyed view.
     */
    private var disposable: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        teamId = arguments?.getString("team_id")
        arguments?.getString("content")
        this.inviteType = arguments?.getInt("invite_type") ?: 0
        this.player = arguments?.getParcelable("player_model")
        // setStyle only takes effect before the dialog is built, which is why it runs in onCreate
        // rather than onStart.
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
        disposable = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lark_dialog_match_invite, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    override fun onStart() {
        super.onStart()
        // The window exists only from onStart on, so window animations are cleared here, and
        // outside touches are disabled so only the buttons can close the dialog.
        dialog?.window?.setWindowAnimations(0)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            Glide.with(it)
                    .load(resolveImageUrl(player?.avatar,
                    38, it))
                    .apply(this.placeholderOptions())
                    .into(requireView().findViewById<CircleImageView>(R.id.iv_avatar))
        }
        requireView().findViewById<TextView>(R.id.tv_lark_user_name).text = UserSession.formatName(player?.userId ?: 0,
                player?.name ?: "")
        requireView().findViewById<TextView>(R.id.tv_lark_user_sign).text = player?.motto
        requireView().findViewById<TextView>(R.id.tv_lark_cancel).setOnClickListener {
            // Cancel and close record the same decline event (operation 0) before dismissing.
            trackInviteResult(player?.userId ?: 0, inviteType, 0)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<ImageView>(R.id.iv_lark_close).setOnClickListener {
            trackInviteResult(player?.userId ?: 0, inviteType, 0)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_lark_sure).apply {
            setClickInterval {
                // Disabling the button blocks repeat taps while the request is in flight;
                // onSuccess and onError both re-enable it.
                isEnabled = false
                text = "进入中..."
                setBackgroundResource(R.drawable.lark_invite_dialog_enter_bg)
                sendInvite()
                // Logged as soon as the request starts, so an accept is recorded even if the join
                // later fails.
                trackInviteResult(player?.userId ?: 0, inviteType, 1)
            }
        }
    }

    /**
     * Builds the larkInviteResult payload with from_uid as a number and source and operation as
     * strings; for example, accepting with inviteType 2 sends {"from_uid": uid, "source": "2",
     * "operation": "1"}.
     */
    private fun trackInviteResult(fromUid: Int, source: Int, operation: Int) {
        val json = JSONObject()
        json.put("from_uid", fromUid)
        json.put("source", source.toString())
        json.put("operation", operation.toString())
        SensorsDataAPI.sharedInstance(AppState.context).track("larkInviteResult", json)
    }

    private fun sendInvite() {
        val requestParams = RequestParams.create()
        // The body is signed and built before the team id check, so the early return only skips
        // the network call.
        requestParams.put("joinType", 0)
        val body = requestParams.buildBody()
        // The request is only sent when a team id was passed in
        val teamId = this.teamId ?: return
        ApiManager.getApiService().postLarkTeamMembers(teamId,
                body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LarkTeam>() {
                    override fun onSubscribe(d: Disposable) {
                        // Registering the subscription means disposing the composite in
                        // onDestroyView also stops these callbacks.
                        disposable?.add(d)
                    }

                    override fun onSuccess(larkTeam: LarkTeam) {
                        // Other invite dialogs are closed, and LiveQuitEvent is posted, before the
                        // match screen opens.
                        LarkInviteManager.dismissAllDialogs()
                        LarkInviteManager.dismissInviteDialog()
                        RxBus.getDefault().post(LiveQuitEvent())
                        requireView().findViewById<TextView>(R.id.tv_lark_sure).apply {
                            isEnabled = true
                            text = "进入"
                            setBackgroundResource(R.drawable.lark_dialog_confirm_bg)
                        }
                        // The match screen receives the team id, members and song label from the
                        // server's LarkTeam, not the team id this dialog was given.
                        val intent = Intent(activity, LarkMatchActivity::class.java)
                        intent.putExtra("team_id", larkTeam.teamId)
                        intent.putExtra("members", larkTeam.members)
                        intent.putExtra("audio_store", larkTeam.songLabel)
                        startActivity(intent)
                        dismissAllowingStateLoss()
                    }

                    // On failure the button is restored to its idle look and the dialog closes
                    // without opening the match screen.
                    override fun onError(error: PwError) {
                        requireView().findViewById<TextView>(R.id.tv_lark_sure).apply {
                            isEnabled = true
                            text = "进入"
                            setBackgroundResource(R.drawable.lark_dialog_confirm_bg)
                        }
                        dismissAllowingStateLoss()
                    }

                    override fun getErrorMessage(): String {
                        return "加入失败,请重试"
                    }
                })
    }

    /**
     * Every value goes into the arguments Bundle so it survives fragment recreation; the keys must
     * match the ones onCreate reads.
     */
    companion object Factory {
        fun newInstance(teamId: String?, content: String?, inviteType: Int,
                        playerModel: LarkPlayer?): LarkInviteDialog {
            val dialog = LarkInviteDialog()
            val args = Bundle()
            args.putString("team_id", teamId)
            args.putString("content", content)
            args.putInt("invite_type", inviteType)
            args.putParcelable("player_model", playerModel)
            dialog.arguments = args
            return dialog
        }
    }
}
