/*
 * Runs the screen of an anonymous random-match call. onCreate decides whether this is a fresh
 * launch, shows the match state for one, and hands that flag to the AnonycallPresenter it creates.
 * bindListeners then routes every button and the drag layout's result codes to the presenter.
 * Lifecycle callbacks also forward to it: cancel and refresh on resume, release on destroy, saved
 * state, and permission and activity results. The presenter drives the view back through the
 * public show and set methods. Dialogs are added only while the activity is alive, and with
 * commitAllowingStateLoss, so adding one after the state is saved does not throw.
 */
package me.zennerel.call.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.call.dialog.AnonycallSpamDialog
import app.module.call.dialog.CustomRejectFragment
import app.util.setClickInterval
import call.anonycall.presenter.AnonycallPresenter
import call.nav.R
import call.nav.base.CallBaseActivity
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import io.agora.rtc.IRtcEngineEventHandler
import me.zennerel.call.widget.SmoothDragLayout
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.event.call.AnonycallUser
import me.zennerel.user.userinfo.activity.EditLabelsActivity

/**
 * Anonymous random-match call screen ("wildcall"), started by AnonycallDispatchActivity once the
 * server allows matching, and by the float ball / notification of AnonycallService. It shows the
 * match state, then the partner (anonymous until the two are friends), the call time and who is
 * speaking; every button goes to AnonycallPresenter.
 */
class AnonycallActivity : CallBaseActivity() {

    /**
     * Null until onCreate assigns it, so any forwarded callback or click that arrives earlier does
     * nothing.
     */
    private var presenter: AnonycallPresenter? = null

    override fun allowInviteNotify(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity_anonycall)
        // Only a fresh launch starts matching; a background call or a recreated screen reattaches
        // to the running service.
        val isNewCall = !intent.getBooleanExtra("is_background_call", false) && savedInstanceState == null
        // The match state is drawn before the presenter exists, so it shows at once instead of
        // waiting for the service.
        if (isNewCall) {
            showMatching()
        }
        // bindListeners runs after this, but every lambda reads presenter only at click time.
        presenter = AnonycallPresenter(this, isNewCall)
        bindListeners()
    }

    override fun onResume() {
        super.onResume()
        // Back on screen: the float ball goes and the view follows the service again.
        presenter?.onCancel()
        // onCancel runs first, so the redraw happens with the screen back in front.
        presenter?.refreshCallState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is not read again, so is_background_call is not re-evaluated here; the
        // presenter only redraws from its own state.
        presenter?.restoreView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.releaseService()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter writes its fields into the same bundle. onRestoreInstanceState comes after
        // onCreate, so the presenter exists by the time it reads them back.
        presenter?.onSaveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter?.onRestoreState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is forwarded, under the tag "call"; resultCode and data are not
        // used.
        presenter?.requestPermission("call", requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The activity itself is passed, together with the tag "anonycall", so the presenter can
        // act on the result.
        presenter?.onRequestPermissionsResult(this, "anonycall", requestCode, permissions, grantResults)
    }

    /**
     * super.onBackPressed is never called, so the default finish never happens from the back key.
     */
    override fun onBackPressed() {
        // The presenter decides whether the call may be left (it needs the float ball).
        presenter?.exitCallIfAllowed(true, true)
    }

    override fun onUserLeaveCall() {
        presenter?.showCallInNotification()
    }

    private fun bindListeners() {
        // The drag layout reports plain codes, and their meaning is left entirely to the
        // presenter.
        findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).setOnDragListener { code -> presenter?.onResultCode(code) }
        findViewById<TextView>(R.id.tv_cancel_match).setClickInterval { presenter?.finishCall() }
        findViewById<ImageView>(R.id.iv_hangup).setClickInterval { presenter?.endSession() }
        findViewById<ImageView>(R.id.iv_push_top).setClickInterval { presenter?.exitCallIfAllowed(true, true) }
        findViewById<CircleImageView>(R.id.iv_remote_avatar).setClickInterval { presenter?.startMatching() }
        findViewById<TextView>(R.id.tv_like).setClickInterval { presenter?.requestFriendRelation() }
        findViewById<TextView>(R.id.tv_change).setClickInterval { presenter?.changePartner() }
        findViewById<TextView>(R.id.tv_mute_control).setClickInterval {
            // The selected state is flipped locally after the presenter call, so it follows taps
            // rather than reading the mute state back.
            presenter?.toggleMute()
            it.isSelected = !it.isSelected
        }
        // The voice mode switches between speaker and earpiece.
        findViewById<TextView>(R.id.tv_voice_mode).setClickInterval {
            presenter?.switchVoiceMode()
            // The view is redrawn right after the switch, so the button reflects the new mode.
            presenter?.updateViewInfo()
        }
        findViewById<TextView>(R.id.tv_play_together).setClickInterval { presenter?.startChatWith() }
        findViewById<TextView>(R.id.tv_feedback).setClickInterval { presenter?.openFeedback() }
        findViewById<TextView>(R.id.tv_report).setClickInterval { showReportReasons() }
    }

    /** The report reasons of the service, as a bottom dialog (nothing while no service is bound). */
    private fun showReportReasons() {
        // Returns quietly when there is no presenter or when it has no reasons to offer.
        val reasons = presenter?.getReasons() ?: return
        if (isActivityAlive(this)) {
            AnonycallSpamDialog.newInstance(reasons).show(supportFragmentManager, "anonycall_spam")
        }
    }

    /** A report reason was picked: the call ends turning the partner away with it. */
    fun reportPartner(reasonId: Int, isReport: Boolean, customReason: String) {
        presenter?.rejectCall(reasonId, isReport, customReason)
    }

    /** The reason to be written by the user: its text goes with reason 1. */
    fun showCustomReportInput() {
        if (!isActivityAlive(this)) return
        val input = CustomRejectFragment.newInstance()
        // Typed text always goes out as reason id 1 with isReport true. For example, typing "abc"
        // calls reportPartner(1, true, "abc").
        input.setOnInputConfirmListener { text -> reportPartner(1, true, text) }
        // The fragment is added by tag, like showDialog, rather than shown with show().
        supportFragmentManager.beginTransaction().add(input, "custom_report").commitAllowingStateLoss()
    }

    /** The label dialog closed without editing: matching goes on. */
    fun continueMatching() {
        presenter?.continueMatching()
    }

    /** The call's light, friend and label dialogs. */
    fun showDialog(dialog: DialogFragment, tag: String) {
        if (isActivityAlive(this)) supportFragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss()
    }

    /** The label dialog's edit tap: the self-description editor (from=1 chains to the match preferences). */
    fun openLabelEditor() {
        // The extras editLabelType 1 and from 1 are the only parameters the editor receives.
        startActivity(Intent(this, EditLabelsActivity::class.java).putExtra("editLabelType", 1).putExtra("from", 1))
    }

    /** Waiting for a partner: only the match state and the cancel button show. */
    fun showMatching() {
        // setCallingVisible posts the change, so the drag layout hides on a later frame, after
        // these visibility changes.
        setCallingVisible(false)
        findViewById<View>(R.id.ll_matching).visibility = View.VISIBLE
        findViewById<View>(R.id.ll_call).visibility = View.GONE
        // The duration view doubles as the match-state label; setDuration overwrites this text
        // once a partner is found.
        findViewById<TextView>(R.id.tv_call_duration).text = "正在匹配…"
    }

    /** The partner as far as it may be shown: a nickname, and an avatar once the two are friends. */
    fun showRemoteInfo(name: String?, avatarUrl: String?) {
        setCallingVisible(true)
        findViewById<View>(R.id.ll_matching).visibility = View.GONE
        findViewById<View>(R.id.ll_call).visibility = View.VISIBLE
        setRemoteName(name)
        // With an empty URL nothing is loaded, so the avatar view keeps whatever image it already
        // showed.
        if (!TextUtils.isEmpty(avatarUrl) && isActivityAlive(this)) {
            Glide.with(this).load(avatarUrl(avatarUrl, 72, this)).apply(createOptions())
                    .into(findViewById<CircleImageView>(R.id.iv_remote_avatar))
        }
    }

    /** A call already going on: partner, city and the time counted so far. */
    fun showCallState(name: String?, avatar: String?, city: String?, avatarUrl: String?, seconds: Long) {
        showRemoteInfo(name, avatarUrl)
        // An empty city leaves the previous subtitle in place.
        if (!TextUtils.isEmpty(city)) setSubtitle(city.orEmpty())
        setDuration(seconds)
    }

    /** The like button turns into "已喜欢" once this user likes the partner (or they are friends). */
    fun showRelationship(relationship: Int) {
        // For example, STRANGE gives an enabled button reading "喜欢", while FOLLOWEE or FRIEND
        // gives a disabled, selected "已喜欢".
        val liked = relationship == UserRelationship.FOLLOWEE.value || relationship == UserRelationship.FRIEND.value
        val like = findViewById<TextView>(R.id.tv_like)
        like.isSelected = liked
        like.isEnabled = !liked
        like.text = if (liked) "已喜欢" else "喜欢"
    }

    fun setRemoteName(name: String?) {
        findViewById<TextView>(R.id.tv_remote_name).text = name
    }

    fun setSubtitle(subtitle: String) {
        findViewById<TextView>(R.id.tv_subtitle).text = subtitle
    }

    /** The partner's labels as "#a #b"; none hides the row. */
    fun showInterests(labels: List<AnonycallUser.AnonycallLabel>?) {
        val view = findViewById<TextView>(R.id.tv_interests)
        // Both null and an empty list hide the row.
        if (labels.isNullOrEmpty()) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        // A label whose name is null still contributes a bare "#".
        view.text = labels.joinToString(" ") { "#" + it.name.orEmpty() }
    }

    /** The voice-mode button is selected while the call plays through the earpiece. */
    fun setForegroundState(foreground: Boolean) {
        findViewById<TextView>(R.id.tv_voice_mode).isSelected = !foreground
    }

    /** The partner speaks: the indicator lights up and fades out. */
    fun showSpeaking() {
        val indicator = findViewById<View>(R.id.iv_speaking)
        // Each call cancels the running fade and restarts it. A steady stream of calls keeps the
        // indicator lit, and it is fully faded 800 ms (300 delay + 500 fade) after the last call.
        indicator.animate().cancel()
        indicator.alpha = 1f
        indicator.animate().alpha(0f).setStartDelay(300L).setDuration(500L).start()
    }

    fun onAudioVolume(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>) {
        presenter?.onAudioVolume(speakers)
    }

    /** 125 seconds shows as "02:05"; 3725 seconds shows as "01:02:05". */
    fun setDuration(seconds: Long) {
        // The boundary is exactly one hour: 3599 shows as "59:59" and 3600 as "01:00:00".
        findViewById<TextView>(R.id.tv_call_duration).text = if (seconds < 3600) {
            String.format("%02d:%02d", seconds / 60, seconds % 60)
        } else {
            String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
        }
    }

    override fun setCallingVisible(visible: Boolean) {
        // The view is looked up and toggled inside the posted runnable, so it runs after the
        // current layout pass.
        findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).post {
            findViewById<SmoothDragLayout>(R.id.smooth_drag_layout).showOrHide(visible)
        }
    }

    override fun setCallingBg(bg: String?) {
        if (isActivityAlive(this)) {
            // The URL goes to Glide as given, with placeholderOptions in effect while it loads.
            Glide.with(this).load(bg).apply(placeholderOptions).into(findViewById<ImageView>(R.id.iv_call_bg))
        }
    }
}
