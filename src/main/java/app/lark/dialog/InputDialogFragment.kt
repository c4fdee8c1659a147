/*
 * Runs a full-screen text entry dialog that sends its text through a LarkActivity host. On open it
 * focuses the field, applies an invite hint if one exists, restores any saved draft, and toggles
 * the soft keyboard after 150 ms; typing is capped at 140 characters. The send key or button runs
 * submitInput, which rejects text that is empty once tabs and line breaks are removed, or that
 * contains Arabic, and then hands the cleaned text to the host. Every dismissal first saves the
 * field's text back to the host.
 */
package app.lark.dialog

import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import app.call.common.AppState
import app.download.CommonUtils
import app.download.ValidateUtils
import app.lark.R
import app.lark.invite.LarkInviteManager
import app.ui.recording.ToastUtils
import me.zennerel.larkmodule.activity.LarkActivity
import java.util.regex.Pattern

class InputDialogFragment : DialogFragment() {

    /**
     * Saves the current field text to a LarkActivity host, or "" if null, before closing;
     * dismissAllowingStateLoss lets the close go ahead even after the host has saved its state.
     */
    override fun dismiss() {
        activity?.apply {
            if (this is LarkActivity)
                this.saveInputText(requireView().findViewById<AppCompatEditText>(R.id.et_input).text
                        ?: "")
        }
        dismissAllowingStateLoss()
    }

    /**
     * A stateless object, so posting it to the view holds no reference to this dialog; when run it
     * toggles the soft keyboard with the app context.
     */
    private object ShowLimitTipRunnable : Runnable {
        override fun run() {
            CommonUtils.toggleSoftInput(AppState.context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_layout_input, viewGroup, false)
    }

    override fun onStart() {
        super.onStart()
        // Filling the screen lets v_background catch taps around the input area, and those taps
        // dismiss the dialog.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = this.activity
        requireView().findViewById<EditText>(R.id.et_input)?.requestFocus()
        val larkHint: String? = LarkInviteManager.larkHint
        if (larkHint != null) {
            requireView().findViewById<AppCompatEditText>(R.id.et_input)?.hint = larkHint
        }
        requireView().findViewById<AppCompatEditText>(R.id.et_input)?.setLongClickable(false)
        if (activity is LarkActivity) {
            activity.restoreInputText()?.let { savedText ->
                requireView().findViewById<AppCompatEditText>(R.id.et_input).apply {
                    setText(savedText)
                    // Puts the cursor after the restored text; an empty draft leaves it at 0.
                    setSelection(text?.length ?: 0)
                }
            }
        }
        requireView().findViewById<AppCompatEditText>(R.id.et_input)?.setOnEditorActionListener { v, actionId, event ->
            if (event == null || event.action == KeyEvent.ACTION_UP) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    submitInput()
                }
            }
            // Returning true for every action marks it handled, so the keyboard's default action
            // does not run.
            true
        }
        requireView().findViewById<AppCompatEditText>(R.id.et_input)?.postDelayed(ShowLimitTipRunnable, 150)
        requireView().findViewById<AppCompatEditText>(R.id.et_input)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Cuts the input back to 140 characters
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<AppCompatEditText>(R.id.et_input)?.apply {
                    val length: Int? = text?.length ?: 0
                    // The setText below fires this callback again, but the text is then exactly
                    // 140 long and fails the check, so it doesn't loop. Example: pasting 150
                    // characters keeps the first 140 and puts the cursor at the end.
                    if (length ?: 0 > 140) {
                        val s: String = text.toString().substring(0, 140)
                        setText(s)
                        Selection.setSelection(text, 140)
                        ToastUtils.instance.show(this@InputDialogFragment.context, "字数限制", 0)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        requireView().findViewById<FrameLayout>(R.id.v_background).setOnClickListener { v -> this.dismiss() }
        requireView().findViewById<ImageView>(R.id.v_send_message).setOnClickListener { v -> submitInput() }
    }

    private fun submitInput() {
        val input = requireView().findViewById<AppCompatEditText>(R.id.et_input)?.text?.toString()
                ?: ""
        var length: Int? = input.length
        if (length ?: 0 == 0) {
            ToastUtils.instance.show(this.context, "不能发送空内容", 0)
            return
        }
        // Tabs and line breaks alone don't count as content
        val input2 = Pattern.compile("[\t\r\n]+").matcher(input).replaceAll("")
        length = input2.length
        if (length ?: 0 == 0) {
            ToastUtils.instance.show(this.context, "不能发送空内容", 0)
            return
        }
        val activity = this.activity
        // Text with Arabic is not sent: the host shows a tip and the field is cleared, but only
        // when the host is a LarkActivity.
        if (activity is LarkActivity && ValidateUtils.containsArabic(input2)) {
            activity.showTip(R.string.contains_weiyu_tips)
            requireView().findViewById<AppCompatEditText>(R.id.et_input).apply {
                text?.clear()
            }
            return
        }
        (this.activity as? LarkActivity)?.apply {
            this.sendMessage(input2)
        }
        CommonUtils.hideSoftInputForView(requireView().findViewById<AppCompatEditText>(R.id.et_input), this.context)
        dismiss()
        requireView().findViewById<AppCompatEditText>(R.id.et_input).apply {
            text?.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): InputDialogFragment {
            return InputDialogFragment()
        }
    }
}
