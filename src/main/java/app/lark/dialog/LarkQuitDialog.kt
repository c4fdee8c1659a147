/*
 * Exit confirmation shown over LarkActivity. Confirming calls the host's confirmExit and then
 * dismisses, while cancelling only dismisses. Unlike the kick dialog, it sizes its window to its
 * content and also closes on an outside touch.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.imageurl.BaseView
import app.lark.R
import me.zennerel.larkmodule.activity.LarkActivity

/**
 * 提示弹窗
 */
class LarkQuitDialog : DialogFragment(), BaseView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_dialog_quit, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The window exists only from onStart on, so this is where it is shrunk to its content
        // size.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // confirmExit runs before the dismiss; the cast requires a LarkActivity host.
        requireView().findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            (activity as LarkActivity).confirmExit()
            dismissAllowingStateLoss()
        }

        requireView().findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    companion object Factory {
        /**
         * The dialog has no arguments, so a plain constructor is enough.
         */
        fun newInstance(): LarkQuitDialog {
            return LarkQuitDialog()
        }
    }
}
