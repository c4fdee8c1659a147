/*
 * Acts as the passive view of LarkMatchPresenter2. readIntent hands startup to the presenter,
 * which then drives the screen through the public setters: mic icon, song label, member grid,
 * action text, timer, matching panel, cancel button and guide. Taps go back to the presenter. Four
 * flags mirror the screen: muted, readyEnabled, matching and guideShown, and onActionClick reads
 * two of them to decide what a tap means. The back key and the back icon both open the quit prompt
 * instead of finishing. When a match is found, LarkActivity starts with the model and this screen
 * finishes.
 */
package me.zennerel.larkmodule.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.common.AppState
import app.download.PreferenceStore
import app.imageurl.BaseActivity
import app.lark.R
import app.lark.adapter.MatchMemberAdapter
import app.lark.dialog.LarkKickDialog
import app.lark.dialog.MemberInfo
import app.lark.dialog.WebDialogFragment
import app.lark.game.LarkMatchPresenter2
import app.util.setClickInterval
import me.zennerel.larkmodule.model.LarkInfoModel

/**
 * The room of a lark team (热歌抢唱), the view of [LarkMatchPresenter2]: entered after creating a
 * team (LarkMatchPresenter), joining one from an invitation, the lark service or "play again" on
 * the rank page, with the extras "team_id", "members", "audio_store" and "auto_start". It shows
 * the song library, the six member slots, the voice channel's mic switch, and the action button:
 * the owner (role 1) starts and cancels matching, the others get ready or cancel it. A found
 * match opens the game room (LarkActivity).
 */
class LarkMatchActivity : BaseActivity() {

    /**
     * Built on first use, which is readIntent at the end of onCreate unless a listener fires
     * first.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { LarkMatchPresenter2(this) }

    /**
     * Written only by showMicOn and showMicOff, and read through isMuted.
     */
    private var muted = false
    /**
     * A non-owner's ready state. It flips on each action tap and is also set from outside through
     * setReadyEnabled.
     */
    private var readyEnabled = false
    /**
     * Set by showMatching and hideMatching. While it is true, the action button does nothing for
     * any role.
     */
    private var matching = false
    private var guideShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lark_activity_match)
        findViewById<ImageView>(R.id.iv_lark_match_back).setOnClickListener { confirmQuit() }
        findViewById<ImageView>(R.id.iv_lark_match_help).setOnClickListener { showHelpDialog() }
        findViewById<ImageView>(R.id.iv_lark_match_mic).setOnClickListener { presenter.toggleMute() }
        findViewById<TextView>(R.id.tv_lark_match_action).setClickInterval { onActionClick() }
        findViewById<TextView>(R.id.tv_lark_match_cancel).setClickInterval { cancelMatch() }
        // Runs last, after the content view and listeners exist, so the presenter's first calls
        // into the setters find their views.
        presenter.readIntent()
    }

    /**
     * The back key never finishes directly. It goes through the same quit prompt as the back icon.
     */
    override fun onBackPressed() {
        confirmQuit()
    }

    override fun onDestroy() {
        // Closing the room in any other way than quitRoom still leaves the channel and the IM group.
        presenter.resumeMatch()
        // The presenter is torn down before the activity's own onDestroy.
        presenter.onDestroy()
        super.onDestroy()
    }

    private fun confirmQuit() {
        LarkKickDialog.newInstance(true).show(supportFragmentManager, "lark_quit")
    }

    /** The owner starts matching once everyone is ready; the others switch their ready state. */
    private fun onActionClick() {
        // Owner: a tap during matching is ignored. If any member is unprepared, a toast shows and
        // no status is sent. Otherwise the timer starts and then status 1 is sent.
        if (presenter.myRole == 1) {
            if (matching) return
            if (!presenter.isAllPrepared()) {
                showToast("还有队友没有准备")
                return
            }
            presenter.startTimer()
            presenter.setGameStatus(1)
        } else if (!matching) {
            if (readyEnabled) {
                setReadyEnabled(false)
                setActionText("准备")
                presenter.setGameStatus(0)
            } else {
                setReadyEnabled(true)
                setActionText("取消准备")
                presenter.setGameStatus(1)
            }
        }
    }

    private fun cancelMatch() {
        // The timer stops before status 0 is sent. The button for this is visible only to the
        // owner, through showCancelButton.
        presenter.stopTimer()
        presenter.setGameStatus(0)
    }

    /** The own user leaves the team (from the quit prompt). */
    fun quitRoom() {
        presenter.leaveRoom(true, true)
    }

    /** The owner removes the member at [position] (from the kick prompt). */
    fun kickPlayer(position: Int) {
        // Both calls take the same position: first the presenter's kick, then removal from the
        // member list.
        presenter.quitOrKick(false, position)
        presenter.removeMember(position)
    }

    fun setMemberName(name: String, position: Int) {
        // Despite the setter name, this opens the kick prompt for the member named at that
        // position.
        LarkKickDialog.newInstance(name, position).show(supportFragmentManager, "lark_kick")
    }

    fun isMuted(): Boolean = muted

    fun showMicOn() {
        muted = false
        findViewById<ImageView>(R.id.iv_lark_match_mic).setImageResource(R.drawable.lark_match_mic_on)
    }

    fun showMicOff() {
        muted = true
        findViewById<ImageView>(R.id.iv_lark_match_mic).setImageResource(R.drawable.lark_match_mic_off)
    }

    fun setSongLabel(label: String?) {
        findViewById<TextView>(R.id.tv_lark_song_label).text = label
    }

    fun setUserListAdapter(adapter: MatchMemberAdapter?) {
        val list = findViewById<RecyclerView>(R.id.rv_lark_match_members)
        // The layout manager is replaced on every call. Three columns put the six slots into two
        // rows.
        list.layoutManager = GridLayoutManager(this, 3)
        list.adapter = adapter
    }

    fun setActionText(text: String) {
        findViewById<TextView>(R.id.tv_lark_match_action).text = text
    }

    fun setReadyEnabled(enabled: Boolean) {
        readyEnabled = enabled
        // The button's selected state follows readyEnabled, so both stay in step.
        findViewById<TextView>(R.id.tv_lark_match_action).isSelected = enabled
    }

    fun setTimerText(text: String) {
        findViewById<TextView>(R.id.tv_lark_match_timer).text = text
    }

    fun showMatching() {
        matching = true
        findViewById<View>(R.id.ll_lark_matching).visibility = View.VISIBLE
    }

    fun hideMatching() {
        matching = false
        findViewById<View>(R.id.ll_lark_matching).visibility = View.GONE
    }

    /** Only the owner can cancel matching. */
    fun showCancelButton() {
        if (presenter.myRole == 1) {
            findViewById<View>(R.id.tv_lark_match_cancel).visibility = View.VISIBLE
        }
    }

    fun hideCancelButton() {
        findViewById<View>(R.id.tv_lark_match_cancel).visibility = View.GONE
    }

    fun showHostControls() {
        findViewById<View>(R.id.tv_lark_match_host).visibility = View.VISIBLE
    }

    /** The owner's guide shows once per room, while the room is on screen. */
    fun shouldShowGuide(): Boolean = !guideShown && !isFinishing

    fun showGuideDialog(isOwner: Boolean) {
        // The flag is set for non-owners too, so shouldShowGuide is false after the first call
        // whatever the role.
        guideShown = true
        val guide = findViewById<TextView>(R.id.tv_lark_match_guide)
        guide.visibility = if (isOwner) View.VISIBLE else View.GONE
        guide.setOnClickListener {
            it.visibility = View.GONE
            // A tap hides the guide and stores true under this key in PreferenceStore.
            PreferenceStore.setBoolean(AppState.context, "show_lark_match_guide_popup_window_role", true)
        }
    }

    fun showHelpDialog() {
        WebDialogFragment.newInstance().show(supportFragmentManager, "lark_help")
    }

    fun showMemberInfo(memberInfo: MemberInfo?) {
        // A null info shows nothing.
        memberInfo?.show(supportFragmentManager, "lark_member")
    }

    /** A match was found: the game room takes over. */
    fun showMatchInfo(model: LarkInfoModel) {
        startActivity(Intent(this, LarkActivity::class.java).putExtra("lark_info", model))
        // finish comes after startActivity so this room leaves the back stack. Its onDestroy still
        // calls resumeMatch and the presenter's onDestroy.
        finish()
    }
}
