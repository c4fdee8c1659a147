/*
 * Called on every layout of the view tree, it compares the visible window frame with displayHeight
 * to size the keyboard. keyboardShown records that the keyboard has been seen open. The dialog is
 * therefore dismissed only on an open-to-closed change, not on the first layouts before the
 * keyboard appears.
 */
package live.dialog

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.DialogFragment

/**
 * Keeps the chat input [container] just above the soft keyboard: on each layout pass the visible
 * frame tells the keyboard's height, and the container is lifted by it plus [margin]. When the
 * keyboard closes again after having been open, the input [dialog] is closed with it.
 * [displayHeight] is the screen height without the status bar.
 */
class KeyboardLayoutListener(private val container: View, private val dialog: DialogFragment,
                             private val margin: Int, private val displayHeight: Int)
    : ViewTreeObserver.OnGlobalLayoutListener {

    private var keyboardShown = false
    private val frame = Rect()

    override fun onGlobalLayout() {
        container.getWindowVisibleDisplayFrame(frame)
        // E.g. displayHeight 1920 and a visible frame 1100 tall give 820 px, above the 384 px
        // threshold, so the container moves up by 820 plus margin.
        val keyboardHeight = displayHeight - (frame.bottom - frame.top)
        // Anything under a fifth of the screen is a navigation bar, not a keyboard.
        if (keyboardHeight > displayHeight / 5) {
            keyboardShown = true
            container.translationY = -(keyboardHeight + margin).toFloat()
        } else {
            container.translationY = 0f
            if (keyboardShown) {
                keyboardShown = false
                if (dialog.isAdded) dialog.dismiss()
            }
        }
    }
}
