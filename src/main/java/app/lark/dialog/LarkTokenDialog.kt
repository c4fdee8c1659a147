/*
 * Shows a team token with two buttons, plus a close icon. Each button copies a prepared text to
 * the clipboard and then tries to open an external app by package name. The token and the text
 * come from fragment arguments set by newInstance. openPackage dismisses the dialog and shows a
 * toast when the app cannot be launched.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider
import app.download.CommonUtils
import app.lark.R
import app.ui.recording.ToastUtils
import app.util.setClickInterval
import io.reactivex.rxjava3.disposables.CompositeDisposable

class LarkTokenDialog: DialogFragment(), BaseView, ImageOptionsProvider {

    private var teamToken: String? = null
    private var content: String? = null
    private var disposables: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values may be null: a null content makes both share buttons do nothing, and a null
        // token leaves the token text empty.
        teamToken = arguments?.getString("team_token")
        content = arguments?.getString("content")
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_token, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables?.dispose()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(0)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_open_wechat).setClickInterval{
            content?.let { text ->
                CommonUtils.setClipboardText(text)
                openPackage("com.tencent.mm", R.string.toast_wechat_not_installed)
            }
        }
        view.findViewById<TextView>(R.id.tv_open_qq).setClickInterval {
            content?.let { text ->
                CommonUtils.setClipboardText(text)
                openPackage("com.tencent.mobileqq", R.string.toast_qq_not_installed)
            }
        }
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_lark_token).text  = teamToken
    }

    // 打开指定应用，打不开时提示
    private fun openPackage(packageName: String, toastId: Int) {
        // The dismissal is committed as a fragment transaction and not run at once, so the
        // fragment is still attached when startActivity runs just below.
        dismissAllowingStateLoss()
        try {
            // getLaunchIntentForPackage yields null when the package is not installed or has no
            // launcher entry, and context is null once detached; starting a null intent throws,
            // and the catch turns that into the toast.
            val intent = context?.packageManager?.getLaunchIntentForPackage(packageName)
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.show(context, toastId, 0)
        }
    }

    companion object Factory {
        fun newInstance(teamToken: String?, content: String?): LarkTokenDialog {
            val fragment = LarkTokenDialog()
            val arg = Bundle()
            arg.putString("team_token", teamToken)
            arg.putString("content", content)
            fragment.arguments = arg

            return fragment
        }
    }
}
