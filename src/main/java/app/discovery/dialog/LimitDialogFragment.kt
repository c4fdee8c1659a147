/*
 * Shows a dialog with an optional message, a button that switches the app to the feed tab, and a
 * close icon. newInstance puts the message in the arguments and onViewCreated shows it only when
 * it is non-empty. The feed button posts a SwitchTabEvent on RxBus, dismisses the dialog, then
 * calls the onFinish callback the caller may have set. Every dismissal resets AppState.ready.
 */
package app.discovery.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.main.res.R
import app.call.common.AppState
import app.imageurl.BaseView
import app.rx.RxBus
import me.zennerel.model.event.call.SwitchTabEvent

class LimitDialogFragment : DialogFragment(), BaseView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_limit, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        AppState.ready = false
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // Width is 80% of the screen, e.g. 1080 px gives 864 px, and height wraps the content.
        val width = (dm.widthPixels * 0.8).toInt()
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, height)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null arguments or a missing message give an empty string, so the layout's own text stays
        // in place.
        val message = arguments?.getString(EXTRA_MESSAGE) ?: ""
        if (!TextUtils.isEmpty(message)) {
            val view = requireView().findViewById<TextView>(R.id.tv_message)
            view.text = message
        }
        requireView().findViewById<Button>(R.id.btn_to_feed).setOnClickListener {
            // The tab-switch event is posted before dismissing, and onFinish runs last, after the
            // dismissal has been requested.
            RxBus.getDefault().post(SwitchTabEvent())
            dismissAllowingStateLoss()
            onFinish?.invoke()
        }
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismissAllowingStateLoss() }
    }

    /**
     * 交互完成的回调
     */
    var onFinish: (() -> Unit)? = null

    companion object Factory {
        private val EXTRA_MESSAGE = "message"

        fun newInstance(message: String?): LimitDialogFragment {
            val fragment = LimitDialogFragment()
            val args = Bundle()
            args.putString(EXTRA_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
