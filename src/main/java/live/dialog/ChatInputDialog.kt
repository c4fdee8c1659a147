/*
 * Shows a full-screen comment input over a LiveActivity, filled with the activity's current draft
 * and an optional hint from MaterialEventSubscriber. onViewCreated sets everything up. It focuses
 * the field and requests the soft keyboard after a delay, which then registers a
 * KeyboardLayoutListener on the input container. It also caps input at 140 characters, dims the
 * send icon and sends from the keyboard or the icon. sendMessage cleans and checks the text before
 * handing it to the activity. dismiss removes the layout listener and writes the draft back to the
 * activity, and onDismiss then resets the activity's movable view.
 */
package live.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.util.regex.Pattern
import app.ui.recording.ToastUtils
import app.call.common.ChannelUtil
import app.download.CommonUtils
import app.download.ValidateUtils
import app.live.core.LayoutIds
import app.live.core.LiveDimenIds
import app.live.core.LiveIds
import app.live.core.LiveStyleIds
import app.live.core.StringIds
import app.live.core.MaterialEventSubscriber
import me.zennerel.live.activity.LiveActivity

/**
 * 评论输入Diaog
 */
public class ChatInputDialog : DialogFragment() {

    var type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, LiveStyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.live_layout_chat_input, container, false)
    }

    /**
     * Runs on every close path, including back press and dismissAllowingStateLoss, so the movable
     * view is reset however the dialog ends.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = activity
        if (activity is LiveActivity) {
            val liveActivity = activity
            liveActivity.resetMovableView()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            // Done in onStart because the dialog and its window exist by then; MATCH_PARENT both
            // ways lets the layout's background view receive taps around the input.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Set by the delayed keyboard task and cleared in dismiss(); null means nothing is registered,
     * so dismiss() skips removal.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(LiveIds.et_input)?.let { editText ->
             editText.requestFocus()
        }
        val hint = MaterialEventSubscriber.liveHint
        if (hint != null) {
            requireView().findViewById<EditText>(LiveIds.et_input)?.let { editText ->
                editText.hint=hint
            }
        }

        var activity = activity
        if (activity is LiveActivity) {
            // Restores the draft kept by LiveActivity with the cursor at its end; a null draft
            // leaves the field empty.
            val str = (activity as LiveActivity).currentInputText()
            if (str != null) {
                requireView().findViewById<EditText>(LiveIds.et_input).setText(str)
                requireView().findViewById<EditText>(LiveIds.et_input)
                    .setSelection(requireView().findViewById<EditText>(LiveIds.et_input).getText()?.length ?: 0)
            }
        }

        // Runs 150 ms later; if the fragment has no activity by then, it returns without showing
        // the keyboard.
        requireView().findViewById<EditText>(LiveIds.et_input)?.let { editText ->
                    editText.postDelayed( object : Runnable {
                        override fun run() {
                            val activity = this@ChatInputDialog.activity
                            val systemService = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) ?: return
                            val imm = systemService as InputMethodManager
                            imm.showSoftInput(getView()?.findViewById<EditText>(LiveIds.et_input), 0)
                            //判断软键盘是否激活,激活的话监听输入框容器的布局变化
                            if (imm.isActive(getView()?.findViewById<EditText>(LiveIds.et_input))) {
                                val resources = this@ChatInputDialog.resources
                                val screenHeight = resources!!.displayMetrics!!.heightPixels
                                val inputMargin = resources!!.getDimensionPixelSize(LiveDimenIds.space_live_input_margin)
                                //计算出可见屏幕的高度
                                val displayHight = screenHeight - CommonUtils.getStatusBarHeight(this@ChatInputDialog.context)
                                if (!isDetached()) {
                                    layoutListener = KeyboardLayoutListener(requireView().findViewById<RelativeLayout>(LiveIds.input_container),
                                        this@ChatInputDialog, inputMargin, displayHight)
                                    requireView().findViewById<RelativeLayout>(LiveIds.input_container).getViewTreeObserver()
                                        .addOnGlobalLayoutListener(layoutListener)
                                }
                            }

                        }
                    }, 150L)
        }


        requireView().findViewById<EditText>(LiveIds.et_input)?.let { editText ->
                    editText.setOnEditorActionListener(object  : TextView.OnEditorActionListener {
                        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                            // event is null for soft-keyboard actions; key events pass only on
                            // ACTION_UP, so a hardware Enter sends once, not on both down and up.
                            if (event == null || event!!.getAction() === KeyEvent.ACTION_UP) {
                                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                                    sendMessage()
                                }
                            }
                            // Always true, so the action is consumed even when nothing is sent.
                            return true
                        }

                    })
        }

        requireView().findViewById<EditText>(LiveIds.et_input)?.let { editText ->
            val text = editText.getText()
            if  (text != null){
                // Dimming is visual only; a click still calls sendMessage, which rejects empty
                // text.
                if (ChannelUtil.AppConfig.isFeatureEnabled() && text.length === 0) {
                    requireView().findViewById<ImageView>(LiveIds.v_send_message).alpha=0.5f
                }
            }

        }
        requireView().findViewById<EditText>(LiveIds.et_input)?.let { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val et_input= getView()?.findViewById<EditText>(LiveIds.et_input)
                    if (et_input != null) {
                        var ex = et_input.getText()
                        var length :Int
                        if (ex!=null)
                               length=   ex.length
                        else
                               length=0
                        // Pasting 150 characters keeps the first 140, puts the cursor at the end
                        // and shows the limit toast; setText re-enters this callback with exactly
                        // 140, which passes, so truncation runs once.
                        if (length > 140) {
                            var editable = et_input.getText()
                            val newStr = editable.toString().substring(0,
                                140)
                            et_input.setText(newStr)
                            editable = et_input.getText()
                            Selection.setSelection(editable, 140)
                            ToastUtils.showToast(context, "字数限制", Toast.LENGTH_SHORT)
                        }
                        // length was read before truncation, so cut text counts as non-empty and
                        // gets full opacity.
                        if (ChannelUtil.AppConfig.isFeatureEnabled()) {
                            if ( length === 0) {
                                requireView().findViewById<ImageView>(LiveIds.v_send_message).alpha=0.5f
                            } else {
                                requireView().findViewById<ImageView>(LiveIds.v_send_message).alpha=1.0f
                            }
                        }
                    }
                }

                override fun afterTextChanged(s: Editable) {

                }
            })
        }

        // Closes through the overridden dismiss(), saving the draft to the activity, and clears
        // ChatInputState.keepInput.
        requireView().findViewById<FrameLayout>(LiveIds.v_background).setOnClickListener { v ->
            dismiss()
            ChatInputState.keepInput = false
        }
        requireView().findViewById<ImageView>(LiveIds.v_send_message).setOnClickListener { v -> sendMessage() }
    }

    /**
     * Every close from this class detaches the layout listener and returns the text through
     * showInputBar and updateInputText before closing; requireView needs the view to still exist,
     * and dismissAllowingStateLoss avoids an exception after state is saved.
     */
    override fun dismiss() {
        if (layoutListener != null) {
            view?.findViewById<RelativeLayout>(LiveIds.input_container)?.let { layout ->
                val observer=layout.getViewTreeObserver()
                if (observer!=null)
                             observer.removeOnGlobalLayoutListener(layoutListener)
            }
            layoutListener = null
        }
        var activity = activity
        if (activity is LiveActivity) {
            activity.showInputBar()
            val editable = requireView().findViewById<EditText>(LiveIds.et_input).getText()
            activity.updateInputText(editable ?: "")
        }
        dismissAllowingStateLoss()
    }

    /**
     * 发送消息
     */
    private fun sendMessage() {
        var content = view?.findViewById<EditText>(LiveIds.et_input)?.getText()?.toString() ?: ""
        if (content.length === 0) {
            ToastUtils.showToast(context, "不能发送空内容", Toast.LENGTH_SHORT)
            return
        }
        // Removes runs of tabs and line breaks, so "ab\ncd" becomes "abcd"; text made only of them
        // becomes empty and fails the second check.
        val p = Pattern.compile("[\t\r\n]+")
        val m = p.matcher(content)
        content = m.replaceAll("") //过滤制表符和换行符
        if (content.length === 0) {
            ToastUtils.showToast(context, "不能发送空内容", Toast.LENGTH_SHORT)
            return
        }
        // Spaces are dropped only for matching, so "a b c" matches a banned "abc" while the
        // broadcast keeps the spaces.
        val noSpaceContent = content.replace(" ", "")

        var activity = activity
        if (activity is LiveActivity) {
            // Such text is not sent: the activity shows a tip and the input is cleared.
            if (ValidateUtils.containsArabic(content)) {
                activity.showToast(StringIds.contains_weiyu_tips)
                requireView().findViewById<EditText>(LiveIds.et_input).getText()?.clear()
                return
            }
            val bannedWords = activity.getBanWords()
            var containWord = false
            // Stops at the first match; the message is still passed on, with containWord marking
            // it.
            for (word in bannedWords) {
                if (noSpaceContent.contains(word)) {
                    containWord = true
                    break
                }
            }
            activity.showBroadcast(content, containWord)
        }
        // Cleared after sending, but the dialog stays open for the next message.
        requireView().findViewById<EditText>(LiveIds.et_input).getText()?.clear()

    }

    companion object Factory{
        fun newInstance() : ChatInputDialog {

            return ChatInputDialog()
        }
    }
}
