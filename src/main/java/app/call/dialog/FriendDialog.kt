/*
 * Shows both call partners' avatars in a short-lived dialog that closes itself. newInstance puts
 * the two avatar strings in the arguments. onViewCreated reads them back, loads each one through
 * Glide with resolveAvatarUrl and createOptions, and starts a three-second timer that dismisses
 * the dialog. The timer is kept in the disposable field, and onDestroyView disposes it, so the
 * automatic close is tied to the view's lifetime.
 */
package app.call.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.call_dialog_anonycall_friend.*
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider

class FriendDialog : DialogFragment(), BaseView, ImageOptionsProvider {
    /**
     * Holds the auto-close timer; it is set in onViewCreated and disposed in onDestroyView.
     */
    private var disposable: CompositeDisposable? = null

    companion object Factory {
        fun newInstance(selfAvatar: String?, remoteAvatar: String?): FriendDialog {
            val dialog = FriendDialog()
            val args = Bundle()
            args.putString("self_avatar", selfAvatar)
            args.putString("remote_avatar", remoteAvatar)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, me.zennerel.call.R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(me.zennerel.call.R.layout.call_dialog_anonycall_friend, container, false)
    }

    override fun onDestroyView() {
        // Disposing before super stops a pending timer from dismissing a dialog whose view is
        // already gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Either value may be null, from a null argument or from missing arguments, and is passed
        // to resolveAvatarUrl unchanged.
        val selfAvatar = arguments?.getString("self_avatar")
        val remoteAvatar = arguments?.getString("remote_avatar")
        context?.apply {
            Glide.with(this).load(resolveAvatarUrl(selfAvatar, 72, this)).apply(createOptions()).into(iv_self_avatar)
            Glide.with(this).load(resolveAvatarUrl(remoteAvatar, 72, this)).apply(createOptions()).into(iv_remote_avatar)
        }

        // Close the dialog automatically after three seconds
        val d = CompositeDisposable()
        disposable = d
        // dismissAllowingStateLoss lets the close go through even if the host's state was already
        // saved when the timer fires.
        d.add(Observable.timer(3, TimeUnit.SECONDS).subscribe {
            this@FriendDialog.dismissAllowingStateLoss()
        })
    }
}
