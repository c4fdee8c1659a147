/*
 * Builds an AlertDialog around a single EditText limited to MAX_LENGTH characters. When send is
 * pressed, the trimmed text goes to the lambda given to setOnInputConfirmListener.
 */
package app.module.call.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks for a custom reply when an incoming call is rejected (the last entry of the reject
 * options). A non-empty text is handed to the confirm listener; an empty one keeps the dialog
 * without a reply.
 */
class CustomRejectFragment : DialogFragment() {

    /**
     * This is held only in memory, so after the fragment is recreated it is null until set again,
     * and a send then calls nothing.
     */
    private var onInputConfirmListener: ((String) -> Unit)? = null

    fun setOnInputConfirmListener(listener: (String) -> Unit) {
        onInputConfirmListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        input.filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        input.hint = "请输入回复内容"
        return AlertDialog.Builder(requireContext())
                .setTitle("自定义回复")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送") { _, _ ->
                    val text = input.text.toString().trim()
                    // Text made only of spaces trims to empty, so the listener is not called; the
                    // positive button still closes the dialog.
                    if (!TextUtils.isEmpty(text)) {
                        onInputConfirmListener?.invoke(text)
                    }
                }
                .create()
    }

    companion object {
        private const val MAX_LENGTH = 30

        fun newInstance(): CustomRejectFragment = CustomRejectFragment()
    }
}
