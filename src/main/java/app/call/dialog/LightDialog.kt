/*
 * Shows one avatar with a title and message that depend on whether the event concerns the user or
 * the partner, then closes itself. newInstance stores the avatar string and an is_self flag.
 * onViewCreated picks the text pair from the flag, loads the avatar through Glide, and starts a
 * three-second timer. onDestroyView disposes that timer, which cancels a dismissal that has not
 * yet fired.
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
import kotlinx.android.synthetic.main.call_dialog_anonycall_light.*
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider

class LightDialog : DialogFragment(), BaseView, ImageOptionsProvider {
    /**
     * Holds the auto-close timer so that onDestroyView can cancel it.
     */
    private var disposable: CompositeDisposable? = null

    companion object Factory {
        fun newInstance(avatar: String?, isSelf: Boolean): LightDialog {
            val dialog = LightDialog()
            val args = Bundle()
            args.putString("avatar", avatar)
            args.putBoolean("is_self", isSelf)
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

        return inflater.inflate(me.zennerel.call.R.layout.call_dialog_anonycall_light, container, false)
    }

    override fun onDestroyView() {
        // Disposed before super so that a timer still pending cannot dismiss after the view is
        // destroyed.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val avatar = arguments?.getString("avatar")
        // Falls back to true only when arguments is null. A bundle that lacks the key gives false
        // from getBoolean, which selects the remote texts.
        val isSelf = arguments?.getBoolean("is_self") ?: true
        if (isSelf) {
            tv_title.setText(me.zennerel.call.R.string.anonycall_light_title_self)
            tv_message.setText(me.zennerel.call.R.string.anonycall_light_message_self)
        } else {
            tv_title.setText(me.zennerel.call.R.string.anonycall_light_title_remote)
            tv_message.setText(me.zennerel.call.R.string.anonycall_light_message_remote)
        }

        context?.apply {
            Glide.with(this).load(resolveAvatarUrl(avatar, 72, this)).apply(createOptions()).into(iv_avatar)
        }

        // Close the dialog automatically after three seconds
        val d = CompositeDisposable()
        disposable = d
        // dismissAllowingStateLoss lets the close happen even if the host's state was saved during
        // the three seconds.
        d.add(Observable.timer(3, TimeUnit.SECONDS).subscribe {
            this@LightDialog.dismissAllowingStateLoss()
        })
    }
}
