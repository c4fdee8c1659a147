/*
 * Wraps a PopupWindow around one inflated layout. The window gets a fixed size and a transparent
 * background, and is dismissed by a touch outside. The window is private, so subclasses and
 * callers reach it only through these show, dismiss and focus methods.
 */
package app.ui.recording

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.annotation.LayoutRes

/**
 * A popup showing one layout; subclasses find their views in [contentView] and open it under an
 * anchor with [show]. A touch outside closes it.
 */
open class BasePopupWindow(context: Context, @LayoutRes layoutId: Int, width: Int, height: Int) {

    /**
     * The layout is inflated without a parent, so its root's layout_ size attributes are not
     * applied; the width and height passed to the constructor size the window instead.
     */
    val contentView: View = LayoutInflater.from(context).inflate(layoutId, null)

    private val popup = PopupWindow(contentView, width, height).apply {
        // The transparent background leaves the whole look to the layout's own drawing.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
    }

    /**
     * A focusable popup takes key and touch focus away from the window below while it shows.
     */
    fun setFocusable(focusable: Boolean) {
        popup.isFocusable = focusable
    }

    /** Opens the popup below [anchor]. */
    fun show(anchor: View) {
        popup.showAsDropDown(anchor)
    }

    fun dismiss() {
        popup.dismiss()
    }

    fun isShowing(): Boolean = popup.isShowing
}
