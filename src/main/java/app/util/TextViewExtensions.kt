/*
 * Sets a TextView's compound drawables from resource ids, with -1 meaning no drawable on that
 * side.
 */
package app.util

import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.core.content.ContextCompat

fun TextView.setCompoundDrawablesRes(left: Int = -1, top: Int = -1, right: Int = -1, bottom: Int = -1) {
    val leftDrawable: Drawable?
    val topDrawable: Drawable?
    val rightDrawable: Drawable?
    val bottomDrawable: Drawable?
    if (left != -1) {
        // Each drawable gets bounds of its minimum size, since setCompoundDrawables draws with
        // whatever bounds the drawable already has.
        leftDrawable = ContextCompat.getDrawable(context, left)
        leftDrawable?.let {
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
        }
    } else {
        leftDrawable = null
    }
    if (top != -1) {
        topDrawable = ContextCompat.getDrawable(context, top)
        topDrawable?.let {
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
        }
    } else {
        topDrawable = null
    }
    if (right != -1) {
        rightDrawable = ContextCompat.getDrawable(context, right)
        rightDrawable?.let {
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
        }
    } else {
        rightDrawable = null
    }
    if (bottom != -1) {
        bottomDrawable = ContextCompat.getDrawable(context, bottom)
        bottomDrawable?.let {
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
        }
    } else {
        bottomDrawable = null
    }
    // All four sides are replaced at once, so a side passed as -1 loses any drawable it had
    // before; a null drawable also leaves that side empty.
    setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable)
}
