/*
 * A dialog showing a lark team member's profile. UserProfilePresenter reads the ids that create
 * put in the arguments, loads the data and calls the setters here to fill in and show or hide
 * parts of the sheet. The buttons forward to the presenter (friend request, report) or close the
 * dialog. Each setter looks its views up in the current view and does nothing once the view is
 * gone, so late presenter callbacks have no effect.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.imageurl.BaseDialogFragment
import app.imageurl.ImageOptionsProvider
import app.lark.R
import app.lark.game.UserProfilePresenter
import com.bumptech.glide.Glide

/**
 * The sheet a lark team member's avatar opens: the member's avatar, name, motto and the two level
 * tracks (氪金 and 声优, each with its progress to the next level), with a like button for
 * strangers and followers and a report entry. The presenter loads the member's lark brief.
 */
class MemberInfo : BaseDialogFragment(), ImageOptionsProvider {

    /**
     * Built on first use, which is in onViewCreated; NONE skips locking, since it is only touched
     * on the main thread.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { UserProfilePresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_dialog_member_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_member_like).setOnClickListener { presenter.sendFriendRequest() }
        view.findViewById<TextView>(R.id.tv_member_report).setOnClickListener { presenter.openSpamReport() }
        view.findViewById<ImageView>(R.id.iv_member_close).setOnClickListener { dismissAllowingStateLoss() }
        // Called after the listeners are set, when the view already exists to receive the
        // presenter's callbacks.
        presenter.readArguments()
    }

    override fun onDestroyView() {
        // Detached with the view rather than the fragment, since every callback writes into the
        // view.
        presenter.detach()
        super.onDestroyView()
    }

    fun setAvatar(avatar: String?) {
        val view = view ?: return
        // Glide.with(this) ties the load to the fragment's lifecycle, so the request ends with the
        // dialog.
        Glide.with(this)
                .load(translateText(avatar, 80, view.context))
                .apply(createOptions())
                .into(view.findViewById(R.id.iv_member_avatar))
    }

    fun setGender(gender: Int?) {
        view?.findViewById<ImageView>(R.id.iv_member_gender)?.setImageResource(
                if (gender == 1) R.drawable.lark_gender_male else R.drawable.lark_gender_female)
    }

    fun setUserName(name: String?) {
        view?.findViewById<TextView>(R.id.tv_member_name)?.text = name
    }

    fun setUserSlogan(motto: String?) {
        view?.findViewById<TextView>(R.id.tv_member_motto)?.text = motto
    }

    /** The own sheet has no report entry. */
    fun hideFriendActions() {
        view?.findViewById<TextView>(R.id.tv_member_report)?.visibility = View.GONE
    }

    fun showRelationshipActions() {
        view?.findViewById<TextView>(R.id.tv_member_like)?.visibility = View.VISIBLE
    }

    fun hideRelationshipActions() {
        view?.findViewById<TextView>(R.id.tv_member_like)?.visibility = View.GONE
    }

    /** Hides the divider between the two level tracks, shown only when both are there. */
    fun hideLevels() {
        view?.findViewById<View>(R.id.v_member_level_divider)?.visibility = View.GONE
    }

    fun showKryptonLevel(level: Int, title: String) {
        // The percent, score and next level are read from presenter fields at this call, so the
        // presenter must set them first.
        showLevel(R.id.ll_member_krypton, R.id.tv_member_krypton, R.id.pb_member_krypton, R.id.tv_member_krypton_next,
                level, title, presenter.kryptonPercent, presenter.kryptonScore, presenter.kryptonNextLevel)
    }

    fun showVoiceLevel(level: Int, title: String) {
        showLevel(R.id.ll_member_voice, R.id.tv_member_voice, R.id.pb_member_voice, R.id.tv_member_voice_next,
                level, title, presenter.voicePercent, presenter.voiceScore, presenter.voiceNextLevel)
    }

    fun hideKryptonLevel() {
        view?.findViewById<View>(R.id.ll_member_krypton)?.visibility = View.GONE
    }

    fun hideVoiceLevel() {
        view?.findViewById<View>(R.id.ll_member_voice)?.visibility = View.GONE
    }

    private fun showLevel(groupId: Int, titleId: Int, progressId: Int, nextId: Int,
                          level: Int, title: String, percent: Int, score: Long, nextLevel: Int) {
        val view = view ?: return
        view.findViewById<View>(groupId).visibility = View.VISIBLE
        // For example, title 声优 and level 3 give "声优 Lv.3", and score 1200 with next level 4 gives
        // "1200 · Lv.4".
        view.findViewById<TextView>(titleId).text = "$title Lv.$level"
        // The percent is used directly as the bar's progress, so it is measured against the bar's
        // maximum, which is 100 by default.
        view.findViewById<ProgressBar>(progressId).progress = percent
        view.findViewById<TextView>(nextId).text = "$score · Lv.$nextLevel"
    }

    companion object {
        /** The sheet of member [userId], seen by the own user [selfId] named [selfName]. */
        fun create(userId: Int, selfId: Int, selfName: String?): MemberInfo {
            // The ids go into the arguments, so the presenter reads them in readArguments and they
            // survive recreation.
            return MemberInfo().apply {
                arguments = Bundle().apply {
                    putInt("userId", userId)
                    putInt("selfId", selfId)
                    putString("selfName", selfName)
                }
            }
        }
    }
}
