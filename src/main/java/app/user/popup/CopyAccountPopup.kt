/*
 * Popup that copies an account number to the clipboard. The constructor inflates and measures the
 * content and wires the copy button, which puts the number on the clipboard as plain text, shows a
 * tip toast and dismisses. showAt then uses the measured size to place the popup above an anchor
 * view.
 */
package app.user.popup

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import app.ui.recording.ToastUtils
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources

class CopyAccountPopup(private var context: Context?, accountNumber: String) : PopupWindow() {

    init {
        // With a null context nothing is inflated and the popup gets no content.
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.let {
            // 设置PopupView界面
            val view = it.inflate(LayoutIds.user_pop_copy_account, null)
            // Measuring here gives the content a size before it is ever shown, and showAt depends
            // on that size.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // 设置查看页面
            contentView = view
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isFocusable = true
            isOutsideTouchable = true

            view.findViewById<TextView>(IdRes.tv_copy_account)?.setOnClickListener {
                // 复制账号到剪切板
                val copyText = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                copyText?.setPrimaryClip(ClipData.newPlainText("text", accountNumber))
                ToastUtils.show(context, context?.getString(StringResources.mine_copy_account_tips), Toast.LENGTH_SHORT)
                dismiss()
            }
            update()
        }
    }

    fun showAt(view: View) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Example: an anchor at x=100 with width 200 and a popup width of 80 gives x = 100 + 200 -
        // 40 = 260; y puts the popup's bottom edge at the anchor's top.
        showAtLocation(
            view, Gravity.NO_GRAVITY,
            location[0] + view.width - contentView.measuredWidth / 2,
            location[1] - contentView.measuredHeight
        )
    }
}
