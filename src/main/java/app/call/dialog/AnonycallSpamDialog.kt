/*
 * Shows a bottom-styled list of report reasons and passes the chosen one to the hosting
 * AnonycallActivity. The reasons travel through the fragment arguments: newInstance stores them
 * under one key, and onViewCreated reads them back and closes at once if there are none.
 * ReasonAdapter reports each tap through a callback into onReasonSelected. That method picks
 * between a custom input and a direct report, then closes the dialog.
 */
package app.call.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.call_dialog_anonycall_spam.*
import me.zennerel.call.activity.AnonycallActivity
import me.zennerel.call.R
import call.nav.history.ReasonAdapter
import app.imageurl.BaseView
import me.zennerel.model.data.setting.Reason

class AnonycallSpamDialog : DialogFragment(), BaseView {
    /**
     * Filled from the arguments in onViewCreated and stays null until then.
     */
    var reasons: ArrayList<Reason>? = null

    companion object Factory {
        fun newInstance(reportReasons: ArrayList<Reason>): AnonycallSpamDialog {
            val dialog = AnonycallSpamDialog()
            val args = Bundle()
            args.putParcelableArrayList("reportReasons", reportReasons)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_BottomDialog)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.call_dialog_anonycall_spam, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Dialog takes 80% of the screen width
        val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reasons = arguments?.getParcelableArrayList<Reason>("reportReasons")
        val value = reasons
        // Null covers both missing arguments and a missing key. Returning after dismiss keeps the
        // list from being built with nothing to show.
        if (value == null || value.size == 0) {
            dismiss()
            return
        }

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_reason.layoutManager = layoutManager
        val reasonAdapter = ReasonAdapter(context ?: throw RuntimeException(), value, { i, withheldReason ->
            onReasonSelected(i, withheldReason)
        })
        recycler_reason.adapter = reasonAdapter
        tv_cancel.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    fun onReasonSelected(i: Int, withheldReason: Boolean) {
        activity?.let { a ->
            if (a is AnonycallActivity) {
                // Index 1 with withheldReason true opens the custom text input instead of
                // reporting. Any other pair, such as (1, false), reports at once with empty text.
                if (i == 1 && withheldReason) {
                    a.showCustomReportInput()
                } else {
                    a.reportPartner(i, withheldReason, "")
                }
            }
        }

        // This runs even when the host is not an AnonycallActivity, so a tap always closes the
        // dialog.
        dismissAllowingStateLoss()
    }
}
