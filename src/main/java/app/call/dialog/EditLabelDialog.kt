package app.call.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.android.synthetic.main.call_dialog_anonycall_edit_label.*
import me.zennerel.call.activity.AnonycallActivity

class EditLabelDialog : DialogFragment() {
    /**
     * True only after the edit label tap. It tells onDismiss that openLabelEditor() is already
     * handling this close.
     */
    private var requested = false

    companion object Factory {
        fun newInstance(): EditLabelDialog {
            return EditLabelDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, me.zennerel.call.R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(me.zennerel.call.R.layout.call_dialog_anonycall_edit_label, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // continueMatching() runs for every other close, such as an outside touch or back.
        if (!requested) {
            (activity as? AnonycallActivity)?.continueMatching()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_edit_label.setOnClickListener {
            // Set so that onDismiss skips continueMatching() for this close.
            requested = true
            dismissAllowingStateLoss()
            (activity as? AnonycallActivity)?.openLabelEditor()
        }
    }
}
