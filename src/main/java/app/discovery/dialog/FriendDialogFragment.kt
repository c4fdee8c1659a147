/*
 * Shows a dialog with the user's own avatar and a remote user's avatar, with a button to start a
 * chat with that user and a button to just close it. newInstance stores the avatars, uid and name
 * in the fragment arguments, and onViewCreated reads them back to load the images and wire the
 * buttons. The send-message button builds a PWUser marked as a friend and asks the IM service to
 * open the chat screen. Any dismissal, whether by a button or by touching outside, clears the
 * shared AppState.ready flag.
 */
package app.discovery.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import app.main.res.R
import app.call.common.AppState
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider
import app.service.ServiceRegistry
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserRelationship

class FriendDialogFragment : DialogFragment(), BaseView, ImageOptionsProvider {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_friend, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal path, including outside touches and both buttons, so
        // AppState.ready is always reset when this dialog goes away.
        AppState.ready = false
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // The window exists by onStart, so the size is set here: width is 90% of the screen, e.g.
        // 1080 px gives 972 px, and height wraps the content.
        val width = (dm.widthPixels * 0.9).toInt()
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, height)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val selfAvatar = arguments?.getString(EXTRA_SELF_AVATAR)
        val remoteAvatar = arguments?.getString(EXTRA_REMOTE_AVATAR)
        // A missing key or null arguments both give 0, which the send-message handler treats as
        // having no remote user.
        val remoteUid = arguments?.getInt(EXTRA_REMOTE_UID) ?: 0
        val remoteName = arguments?.getString(EXTRA_REMOTE_NAME)

        // The two avatar loads are skipped when the fragment has no context; avatarUrl is asked
        // for size 120 and placeholderOptions supplies the placeholder image.
        context?.let { ctx ->
            Glide.with(ctx).load(avatarUrl(selfAvatar, 120, ctx))
                    .apply(placeholderOptions())
                    .into(requireView().findViewById<CircleImageView>(R.id.iv_self_avatar))

            Glide.with(ctx).load(avatarUrl(remoteAvatar, 120, ctx))
                    .apply(placeholderOptions())
                    .into(requireView().findViewById<CircleImageView>(R.id.iv_remote_avatar))
        }

        requireView().findViewById<Button>(R.id.btn_send_message).setOnClickListener {
            // With uid 0 no chat is opened and the dialog simply closes.
            if (remoteUid == 0) {
                dismissAllowingStateLoss()
                return@setOnClickListener
            }
            // The user is rebuilt only from the arguments, and its relationship is set to FRIEND
            // no matter what the arguments hold.
            val user = PWUser()
            user.userId = remoteUid
            user.name = remoteName
            user.avatar = remoteAvatar
            user.relationship = UserRelationship.FRIEND.value
            activity?.let {
                // If there is no activity or imService is null, no chat opens, but the dialog
                // below is still dismissed; CLEAR_TOP reuses an existing chat activity in the task
                // and drops activities above it.
                ServiceRegistry.imService?.openChatActivity(it, user, Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // dismissAllowingStateLoss avoids an exception when the click arrives after the host
            // has saved its state.
            dismissAllowingStateLoss()
        }
        requireView().findViewById<Button>(R.id.btn_go_on).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    companion object Factory {
        private val EXTRA_SELF_AVATAR = "self_avatar"
        private val EXTRA_REMOTE_AVATAR = "remote_avatar"
        private val EXTRA_REMOTE_UID = "remote_uid"
        private val EXTRA_REMOTE_NAME = "remote_name"

        /**
         * The values travel in the arguments bundle so they are restored if the fragment is
         * recreated; the keys are private, so this factory is the only way to fill them.
         */
        fun newInstance(selfAvatar: String?, remoteAvatar: String?, remoteUid: Int, remoteName: String?): FriendDialogFragment {
            val fragment = FriendDialogFragment()
            val args = Bundle()
            args.putString(EXTRA_SELF_AVATAR, selfAvatar)
            args.putString(EXTRA_REMOTE_AVATAR, remoteAvatar)
            args.putInt(EXTRA_REMOTE_UID, remoteUid)
            args.putString(EXTRA_REMOTE_NAME, remoteName)
            fragment.arguments = args
            return fragment
        }
    }
}
