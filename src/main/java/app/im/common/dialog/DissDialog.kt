/*
 * Collects the text of a custom diss reason and passes it, with the type and title that create put
 * in the arguments, to onDissClickListener. Without create the arguments are missing, so type
 * falls back to 0 and title to null. Confirm trims the input and rejects blank text by setting an
 * error on the field, so the listener never receives an empty string. Either button closes the
 * dialog, but Confirm does so only after a successful hand-off.
 */
package app.im.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.imageurl.BaseDialogFragment
import kotlinx.android.synthetic.main.im_dialog_diss_custom.*
import me.obvenia.obvenia.R

/**
 * Asks for the text of the custom diss reason (reason id 1, "other") and hands it back with the
 * type and title the dialog was made for.
 */
class DissDialog : BaseDialogFragment() {

    /** (reasonId, content, type, title). */
    var onDissClickListener: ((Int, String, Int, String?) -> Unit)? = null

    companion object Factory {
        /** The reason id of the custom reason this dialog completes. */
        const val CUSTOM_REASON_ID = 1

        fun create(type: Int, title: String?): DissDialog {
            val dialog = DissDialog()
            // Arguments rather than fields, so type and title survive the fragment being recreated
            // by the system.
            dialog.arguments = Bundle().also {
                it.putInt("type", type)
                it.putString("title", title)
            }
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.im_dialog_diss_custom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val type = arguments?.getInt("type") ?: 0
        val title = arguments?.getString("title")
        tv_diss_cancel.setOnClickListener { dismissAllowingStateLoss() }
        tv_diss_confirm.setOnClickListener {
            // Trimming first means input of only spaces counts as empty and is rejected, and the
            // dialog stays open.
            val content = et_diss_content.text.toString().trim()
            if (content.isEmpty()) {
                et_diss_content.error = getString(R.string.im_diss_custom_empty)
                return@setOnClickListener
            }
            onDissClickListener?.invoke(CUSTOM_REASON_ID, content, type, title)
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        // 90% of the screen width, e.g. 1080 px gives 972 px; the height wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
