/*
 * newInstance puts the reasons into the fragment arguments, onViewCreated hands them to a
 * DissReasonAdapter, and the adapter's tap callback passes the chosen reason to the listener
 * before dismissing.
 */
package app.main.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.im.chat.invite.DissReasonAdapter
import app.imageurl.BaseDialogFragment
import kotlinx.android.synthetic.main.moments_dialog_diss_type.*
import me.obvenia.obvenia.R
import me.zennerel.model.data.setting.Reason

/**
 * Lists the Diss and report reasons it was made with; a tap hands back the reason's textId and
 * report flag and closes the dialog.
 */
class DissTypeDialog : BaseDialogFragment() {

    /**
     * Not kept in the arguments, so a recreated dialog has none unless it is set again; with none,
     * a tap only dismisses.
     */
    private var onDissTypeChangedListener: ((Int, Boolean) -> Unit)? = null

    companion object {
        fun newInstance(reasons: ArrayList<Reason>): DissTypeDialog {
            val dialog = DissTypeDialog()
            // The arguments survive recreation, so the list comes back with the fragment.
            dialog.arguments = Bundle().also { it.putParcelableArrayList("reasons", reasons) }
            return dialog
        }
    }

    fun setOnDissTypeChangedListener(listener: (type: Int, report: Boolean) -> Unit) {
        onDissTypeChangedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.moments_dialog_diss_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rcv_diss_type.layoutManager = LinearLayoutManager(context)
        val adapter = DissReasonAdapter(requireContext()) { reasonId, isReport ->
            onDissTypeChangedListener?.invoke(reasonId, isReport)
            // Dismissing with state loss allowed also works after the activity has saved its
            // state.
            dismissAllowingStateLoss()
        }
        adapter.setData(arguments?.getParcelableArrayList("reasons"))
        rcv_diss_type.adapter = adapter
        tv_diss_type_cancel.setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onStart() {
        super.onStart()
        // 90% of the screen width, e.g. 972 px on a screen 1080 px wide; the height follows the
        // content.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }
}
