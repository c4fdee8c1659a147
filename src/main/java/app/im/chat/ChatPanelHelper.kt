/*
 * Keeps a chat screen's input area in one of three states: text input, voice recording, or text
 * input with the bottom panel open. Every bound view is optional, and each step skips the views
 * that were never bound. panelMode records which panel is open, so tapping the same toggle again
 * closes it and brings the keyboard back. hidePanel and hideKeyboard are public, so the screen can
 * also close them itself.
 */
package app.im.chat

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.zennerel.im.widget.ChatAudioRecordView
import me.zennerel.im.widget.ChatBottomView

/**
 * Switches a chat screen's input between the keyboard, the voice record button and the bottom
 * panel (stickers or multi-content). Views are bound first, then build() wires them and start()
 * shows the text input with keyboard and panel closed.
 */
class ChatPanelHelper private constructor(private val activity: Activity) {

    private var refreshLayout: SwipeRefreshLayout? = null
    private var bottomView: ChatBottomView? = null
    private var recordView: ChatAudioRecordView? = null
    private var editText: EditText? = null
    private var modeToggle: ImageView? = null
    private var stickerToggle: ImageView? = null
    private var multiToggle: ImageView? = null
    /** 1 while the panel shows stickers, 2 while it shows multi-content, 0 when closed. */
    private var panelMode = 0

    companion object {
        fun create(activity: Activity): ChatPanelHelper = ChatPanelHelper(activity)
    }

    fun bindRefresh(layout: SwipeRefreshLayout) = apply { refreshLayout = layout }

    /**
     * Only ChatBottomView, ChatAudioRecordView and EditText are kept; any other view is ignored,
     * and binding a second view of the same kind replaces the first.
     */
    fun bind(view: View) = apply {
        when (view) {
            is ChatBottomView -> bottomView = view
            is ChatAudioRecordView -> recordView = view
            is EditText -> editText = view
        }
    }

    fun bindModeToggle(toggle: ImageView) = apply { modeToggle = toggle }

    fun bindSticker(toggle: ImageView) = apply { stickerToggle = toggle }

    fun bindMulti(toggle: ImageView) = apply { multiToggle = toggle }

    /**
     * Listeners go only to the toggles bound before this call, so a toggle bound afterwards stays
     * unwired.
     */
    fun build() = apply {
        modeToggle?.setOnClickListener { toggleVoiceMode() }
        stickerToggle?.setOnClickListener { togglePanel(1) }
        multiToggle?.setOnClickListener { togglePanel(2) }
        // Returning false leaves the touch to the EditText, so it still takes focus and raises the
        // keyboard; only the panel closes, when the finger lifts.
        editText?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) hidePanel()
            false
        }
    }

    fun start() {
        // Resets the views only, not the listeners, so it does not depend on build() having run.
        hidePanel()
        showTextInput()
    }

    private fun showTextInput() {
        modeToggle?.isSelected = false
        recordView?.visibility = View.GONE
        editText?.visibility = View.VISIBLE
    }

    /** Selected means voice: the record button replaces the text input. */
    private fun toggleVoiceMode() {
        val toggle = modeToggle ?: return
        // From voice, a tap returns to text with the keyboard up. From text, the keyboard and
        // panel close first, so neither covers the record button.
        if (toggle.isSelected) {
            showTextInput()
            showKeyboard()
        } else {
            hideKeyboard()
            hidePanel()
            toggle.isSelected = true
            editText?.visibility = View.GONE
            recordView?.visibility = View.VISIBLE
        }
    }

    private fun togglePanel(mode: Int) {
        // For example, with panelMode 1 a sticker tap closes the panel, resets panelMode to 0 and
        // reopens the keyboard.
        if (panelMode == mode) {
            hidePanel()
            showKeyboard()
            return
        }
        // The panel sits beside the text input, so voice mode is left, and the keyboard is hidden
        // so it doesn't overlap the panel.
        showTextInput()
        hideKeyboard()
        // Any mode other than 1 shows multi-content; the listeners only pass 1 or 2.
        if (mode == 1) bottomView?.showStickerPanel() else bottomView?.showMultiContentPanel()
        bottomView?.visibility = View.VISIBLE
        stickerToggle?.isSelected = mode == 1
        multiToggle?.isSelected = mode == 2
        panelMode = mode
    }

    private fun showKeyboard() {
        val input = editText ?: return
        input.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the EditText's window, or else the focused view's; with neither attached there is
        // no token and nothing is hidden.
        val token = (editText ?: activity.currentFocus)?.windowToken ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Leaves the keyboard as it is.
     */
    fun hidePanel() {
        bottomView?.visibility = View.GONE
        stickerToggle?.isSelected = false
        multiToggle?.isSelected = false
        panelMode = 0
    }
}
