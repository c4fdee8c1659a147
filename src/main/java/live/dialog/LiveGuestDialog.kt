/*
 * Shows a user card as a dialog 85% of the screen wide. create packs the ids into the arguments as
 * ints. onCreate adds the owner's and viewer's names from a LiveActivity host before the presenter
 * is made. onViewCreated wires every click to LiveGuestPresenter and then tells it to load. The
 * public show, hide and set methods change only this view and are not called here. The avatar tap
 * and the kick action close the card and hand over to the home-page callback or to the activity.
 */
package live.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.imageurl.BaseDialogFragment
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.live.presenter.LiveGuestPresenter
import app.service.ServiceRegistry
import com.bumptech.glide.Glide
import me.zennerel.common.widget.LevelCardView
import me.zennerel.live.activity.LiveActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserRelationship

/**
 * A person's card in the live room: avatar, name, motto, levels, and what the viewer may do with
 * them (mic, mute, manager, kick for the owner; add friend, chat, report for everyone).
 * LiveGuestPresenter loads the person and decides which actions show.
 */
class LiveGuestDialog : BaseDialogFragment(), ImageOptionsProvider {

    private lateinit var presenter: LiveGuestPresenter
    /**
     * Set by the host through setOnToHomePage and not kept in the arguments, so a recreated
     * fragment has it null until it is set again.
     */
    private var toHomePage: ((Int, String, String) -> Unit)? = null

    companion object {
        /**
         * [type] 1 is the owner's view of the card. [first] is the room owner's id, [second] the
         * viewer's id and [source] the room's live id.
         */
        fun create(userId: String?, type: Int, name: String?, first: Int, second: Int, source: String?): LiveGuestDialog {
            val dialog = LiveGuestDialog()
            dialog.arguments = Bundle().apply {
                // A null or non-numeric userId is stored as 0.
                putInt("guestId", userId?.toIntOrNull() ?: 0)
                putInt("type", type)
                putString("guestName", name)
                putInt("ownerId", first)
                putInt("selfId", second)
                putString("liveId", source)
            }
            return dialog
        }
    }

    fun setOnToHomePage(block: (id: Int, from: String, greetingSource: String) -> Unit) {
        toHomePage = block
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
        (activity as? LiveActivity)?.let {
            // The names are added to the existing arguments rather than passed to create, and only
            // under a LiveActivity host; otherwise they stay absent.
            arguments?.putString("ownerName", it.presenter.ownerName())
            arguments?.putString("selfName", it.presenter.selfName())
        }
        presenter = LiveGuestPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.live_dialog_guest, container, false)

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        text(R.id.tv_guest_name).text = arguments?.getString("guestName")
        view.findViewById<View>(R.id.iv_guest_avatar).setOnClickListener {
            val guestId = presenter.guestId
            // 0 stands for no known user, so the tap neither closes the card nor navigates.
            if (guestId != 0) {
                dismiss()
                // from is always live_room; the greeting source is live_owner when the guest is
                // the room owner (e.g. 42 and 42), otherwise live_guest.
                toHomePage?.invoke(guestId, "live_room", if (guestId == arguments?.getInt("ownerId")) "live_owner" else "live_guest")
            }
        }
        text(R.id.tv_guest_link).setOnClickListener { presenter.handleLinkAction() }
        text(R.id.tv_guest_ban).setOnClickListener { presenter.handleBanAction() }
        text(R.id.tv_guest_manager).setOnClickListener { presenter.handleManagerAction() }
        text(R.id.tv_guest_kick).setOnClickListener {
            // The name is read before closing and defaults to empty while the detail has not
            // loaded, so the kick dialog always gets a string.
            val name = presenter.liveGuestDetail?.name ?: ""
            dismiss()
            (activity as? LiveActivity)?.showKickDialog(presenter.guestId, name)
        }
        text(R.id.tv_guest_add_friend).setOnClickListener { presenter.requestAddFriend() }
        text(R.id.tv_guest_chat).setOnClickListener { presenter.startPrivateChat() }
        text(R.id.tv_guest_report).setOnClickListener { presenter.reportSpam() }
        presenter.loadArguments()
    }

    override fun onDestroyView() {
        presenter.onDestroy()
        super.onDestroyView()
    }

    override fun dismiss() {
        // Every dismiss, including those in the click handlers, allows state loss, so closing
        // after the host saved its state does not throw.
        dismissAllowingStateLoss()
    }

    /**
     * Goes through requireView, so it throws once the view is gone, whereas show and the avatar
     * and level setters skip silently when the view is null.
     */
    private fun text(id: Int): TextView = requireView().findViewById(id)

    private fun show(id: Int, visible: Boolean) {
        view?.findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The card shows the room's owner, whom no one acts on. */
    fun isOwnerView(): Boolean = arguments?.getInt("guestId") == arguments?.getInt("ownerId")

    fun setAvatar(url: String?) {
        val avatar = view?.findViewById<ImageView>(R.id.iv_guest_avatar) ?: return
        // Glide is tied to this fragment, so the load stops with the fragment's lifecycle.
        Glide.with(this).load(avatarUrl(url, 80, requireContext())).apply(createOptions()).into(avatar)
    }

    fun setGender(gender: Int?) {
        // Only 2 picks the female border; any other value, or null, gets the male one.
        view?.findViewById<View>(R.id.v_guest_gender)?.setBackgroundResource(
                if (gender == 2) R.drawable.live_owner_gender_female_border else R.drawable.live_owner_gender_male_border)
    }

    fun setUserName(name: String?) {
        text(R.id.tv_guest_name).text = name
    }

    fun setUserSlogan(motto: String?) {
        text(R.id.tv_guest_motto).text = motto
    }

    fun showKryptonLevel(level: Int, label: String) {
        // Showing either level also shows the row that holds both, and hideLevels hides that row
        // with both inside it.
        show(R.id.ll_guest_levels, true)
        show(R.id.tv_guest_krypton_level, true)
        view?.findViewById<LevelCardView>(R.id.tv_guest_krypton_level)?.setLevel(level)
        view?.findViewById<LevelCardView>(R.id.tv_guest_krypton_level)?.contentDescription = label
    }

    fun showVoiceLevel(level: Int, label: String) {
        show(R.id.ll_guest_levels, true)
        show(R.id.tv_guest_voice_level, true)
        view?.findViewById<LevelCardView>(R.id.tv_guest_voice_level)?.setLevel(level)
        view?.findViewById<LevelCardView>(R.id.tv_guest_voice_level)?.contentDescription = label
    }

    fun hideKryptonLevel() = show(R.id.tv_guest_krypton_level, false)

    fun hideVoiceLevel() = show(R.id.tv_guest_voice_level, false)

    fun hideLevels() = show(R.id.ll_guest_levels, false)

    fun setLinkText(text: String) {
        show(R.id.tv_guest_link, true)
        text(R.id.tv_guest_link).text = text
    }

    fun hideLinkOption() = show(R.id.tv_guest_link, false)

    /**
     * Both mute states turn the ban option back on after disableActions turned it off.
     */
    fun showMuteOption() {
        show(R.id.tv_guest_ban, true)
        text(R.id.tv_guest_ban).text = "禁言"
        text(R.id.tv_guest_ban).isEnabled = true
    }

    fun showUnmuteOption() {
        show(R.id.tv_guest_ban, true)
        text(R.id.tv_guest_ban).text = "解除禁言"
        text(R.id.tv_guest_ban).isEnabled = true
    }

    fun hideBanOption() = show(R.id.tv_guest_ban, false)

    fun setManagerText(text: String) {
        show(R.id.tv_guest_manager, true)
        text(R.id.tv_guest_manager).text = text
    }

    fun hideManagerOption() = show(R.id.tv_guest_manager, false)

    fun setKickText(text: String, enabled: Boolean) {
        show(R.id.tv_guest_kick, true)
        text(R.id.tv_guest_kick).text = text
        text(R.id.tv_guest_kick).isEnabled = enabled
    }

    fun hideKickOption() = show(R.id.tv_guest_kick, false)

    /** The owner's actions (mic, mute, manager, kick) are one row. */
    fun showSelfActions() = show(R.id.ll_guest_owner_actions, true)

    fun hideSelfActions() = show(R.id.ll_guest_owner_actions, false)

    fun showAddFriend() = show(R.id.tv_guest_add_friend, true)

    fun hideAddFriend() = show(R.id.tv_guest_add_friend, false)

    fun showReportOption() = show(R.id.tv_guest_report, true)

    /** While a request runs, the ban option cannot be tapped again. */
    fun disableActions() {
        // Only the ban option is disabled; the other actions stay tappable.
        view?.findViewById<View>(R.id.tv_guest_ban)?.isEnabled = false
    }

    fun startChat(userId: Int, startFrom: String, source: String) {
        val activity = activity ?: return
        val user = PWUser()
        user.userId = userId
        // Name, avatar and relationship come from the loaded detail; before it loads they fall
        // back to empty strings and the stranger relationship.
        user.name = presenter.liveGuestDetail?.name ?: ""
        user.avatar = presenter.liveGuestDetail?.avatar ?: ""
        user.relationship = presenter.liveGuestDetail?.relationship ?: UserRelationship.STRANGE.value
        // CLEAR_TOP brings back an existing chat activity and drops those above it rather than
        // stacking another; nothing opens when no IM service is registered.
        ServiceRegistry.imService?.openChatActivity(activity, user, Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
