/*
 * Debounces clicks using each view's last click time and minimum interval, both kept in view tags.
 */
package app.util

import android.view.View

/**
 * 检查当前点击是否有效
 */
fun View.isClickAllowed(): Boolean {
    return checkClickAllowed()
}

/**
 * 保存上次的Click时间
 */
var View.lastClickTime: Long
    get() {
        // No tag yet means 0, so the first tap on a view is always allowed.
        return if (getTag(1111111111) != null) getTag(1111111111) as Long else 0L
    }
    set(value) = setTag(1111111111, value)

/**
 * 两次点击之间的最小间隔，默认500毫秒
 */
var View.clickInterval: Long
    get() {
        return if (getTag(1111111112) != null) getTag(1111111112) as Long else 500L
    }
    set(value) = setTag(1111111112, value)

fun View.checkClickAllowed(): Boolean {
    val curTime = System.currentTimeMillis()
    val diff = curTime - lastClickTime
    val interval = clickInterval
    // The time is stored even for rejected taps, so rapid tapping keeps extending the wait. With
    // 200 ms, taps at 0, 150 and 300 ms run only the first.
    lastClickTime = System.currentTimeMillis()
    return diff >= interval
}

/**
 * 给View设置OnClickListener，会有防抖功能
 *
 * @param action Function1<View, Unit>
 */
fun View.setClickInterval(interval: Long = 200L, action: (v: View) -> Unit) {
    // The interval is stored on the view, so the 200 ms default here replaces the 500 ms tag
    // default.
    clickInterval = interval
    setOnClickListener {
        if (isClickAllowed()) {
            action(it)
        }
    }
}

// Names other screens use for the same debounced click.
fun View.onClick(action: (v: View) -> Unit) = setClickInterval(action = action)

fun View.setOnClick(action: (v: View) -> Unit) = setClickInterval(action = action)

@JvmName("setClickIntervalOf")
fun setClickInterval(view: View, interval: Long, action: (v: View) -> Unit) = view.setClickInterval(interval, action)

/**
 * 根据状态变化button颜色
 * @receiver View
 * @param enabled Boolean
 */
fun View.setEnabledAndAlpha(enabled: Boolean, alpha: Float = 0.5f) {
    this.isEnabled = enabled
    this.alpha = if (enabled) 1F else alpha
}
