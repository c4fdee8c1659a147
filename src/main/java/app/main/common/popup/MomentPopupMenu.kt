/*
 * Shows a wrap-content popup, built from the moments_pop_copy layout, whose only item puts the
 * given text on the clipboard as plain text, confirms with a toast and closes the popup.
 */
package app.main.common.popup

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.ui.recording.BasePopupWindow
import me.obvenia.obvenia.R

/**
 * A small menu under a moment's text whose one item copies that text to the clipboard.
 */
class MomentPopupMenu(activity: Activity, text: String) :
    BasePopupWindow(activity, R.layout.moments_pop_copy, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    init {
        contentView.findViewById<TextView>(R.id.tv_moment_copy).setOnClickListener {
            // The as? cast gives null instead of throwing when the service is not a
            // ClipboardManager, and the copy is then skipped.
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
            Toast.makeText(activity, R.string.moments_copy_done, Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }
}
