/*
 * Popup explaining the label rules, shown as a full-width drop-down under an anchor view. The
 * block callback receives true when show is called and false whenever dismiss runs, so the caller
 * can track whether the popup is visible.
 */
package app.user.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.resources.LayoutIds

/**
 * 标签规则说明浮窗
 */
class LabelRulePopup(private val context: Context?, private val block:(show:Boolean)->Unit) : PopupWindow() {
    init {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.apply {
            val rootView = inflater.inflate(LayoutIds.user_pop_label_rule, null)
            contentView = rootView
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isFocusable = true
            isOutsideTouchable=true// 是否可以外部点击
            isTouchable = true      // 设置PopupWindow可触摸
            update()
        }
    }

    fun show(view:View) {
        block(true)
        showAsDropDown(view)
    }

    /**
     * Outside taps close the window through dismiss, so they report false as well.
     */
    override fun dismiss() {
        block(false)
        super.dismiss()
    }

}
