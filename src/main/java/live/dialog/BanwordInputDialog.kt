/*
 * Shows a full-screen dialog where the user types a keyword to block. The typed text is capped at
 * 20 characters, has its whitespace removed and is passed to the hosting LiveActivity through
 * onSendMessage. Submission starts from the keyboard's send action, which calls submit. Tapping
 * the backdrop or pressing back closes the dialog and calls onMicToggle(true) on the activity
 * instead. The field is looked up by LiveIds.et_input in both onViewCreated and submit, so submit
 * only reads text while the view exists.
 */
package live.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import app.ui.recording.ToastUtils
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.StyleIds
import me.zennerel.live.activity.LiveActivity

class BanwordInputDialog : DialogFragment() {

    companion object {
        fun newInstance(): BanwordInputDialog {
            return BanwordInputDialog()
        }
    }

    fun submit() {
        val et = view?.findViewById<AppCompatEditText>(LiveIds.et_input)
        // Trims the text, then deletes every run of whitespace. '+' is inside the character class,
        // so it is deleted too: " a b+c " becomes "abc". A missing view or field gives "".
        val content = et?.text?.toString()?.trim()?.replace("[\\s+\t\r\n]+".toRegex(), "") ?: ""
        // Commas are refused. Input that was only whitespace is empty by now and is refused as
        // well.
        if (content.isEmpty() || content.contains(",")) {
            ToastUtils.instance.show(context, "屏蔽关键字不能为空或包含,", 0)
            return
        }

        (activity as? LiveActivity)?.onSendMessage(content)
        // The text is only cleared and the dialog only closed after a valid keyword has been
        // passed on. On rejection the dialog stays open and keeps its text.
        et?.text?.clear()
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, so it is called in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(LayoutIds.live_dialog_banword_input, container, false)
        // The root fills the whole window (see onStart), so a tap on any part that does not handle
        // clicks itself closes the dialog and asks the activity to toggle the mic with true.
        root.setOnClickListener {
            dismissAllowingStateLoss()
            (activity as? LiveActivity)?.onMicToggle(true)
        }

        return root
    }

    override fun onStart() {
        super.onStart()

        // 去掉窗口动画，铺满全屏
        dialog?.window?.setWindowAnimations(0)
        // MATCH_PARENT in both directions makes the root cover the screen, which is what lets
        // backdrop taps reach the listener set in onCreateView.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 拦截 Dialog 返回键行为
        dialog?.setOnKeyListener { d, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null &&
                KeyEvent.ACTION_UP == event.action) {
                // Only the key release is handled. Returning true keeps the dialog's own back
                // handling from also running, so back always closes through this path and calls
                // onMicToggle(true). The press itself returns false.
                dismissAllowingStateLoss()
                (activity as? LiveActivity)?.onMicToggle(true)
                true
            } else {
                // 其他按键保持默认处理
                false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val et = view.findViewById<AppCompatEditText>(LiveIds.et_input)
        et?.requestFocus()

        // The keyboard is requested 150 ms after focus so the dialog window has time to appear. A
        // request made before the window has focus can be ignored.
        et?.postDelayed({
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(et, 0)
        }, 150)

        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 限制输入字数
                if ((et.text?.length ?: 0) > 20) {
                    var editableStr = et.text.toString()
                    editableStr = editableStr.substring(0, 20)
                    // setText runs this listener again, but the text is then exactly 20 long, so
                    // the check fails and there is no loop.
                    et.setText(editableStr)
                    Selection.setSelection(et.text, 20)
                    ToastUtils.instance.show(context, "已达字数限制", 0)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        et?.setOnEditorActionListener { _, actionId, keyEvent ->
            if (keyEvent == null || keyEvent.action == KeyEvent.ACTION_UP) {
                when (actionId) {
                    EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_UNSPECIFIED -> submit()
                }
            }
            // Always returns true, so every editor action is consumed, including ones other than
            // send that do nothing here.
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
