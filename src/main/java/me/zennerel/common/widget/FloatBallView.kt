/*
 * Shows a draggable floating ball in its own overlay window and reports taps through
 * onClickListener. The private constructor adds the view to the WindowManager at once, and create
 * assigns the callback afterwards. That order works because the click listener reads
 * onClickListener only when a click happens. onTouchEvent moves the window by rewriting the stored
 * layout params and keeps it inside the screen size read at construction. A gesture that stays
 * within 10 px counts as a click.
 */
package me.zennerel.common.widget

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import app.util.dip
import app.call.common.AppState
import app.call.common.R
import com.bugtags.library.Bugtags

class FloatBallView private constructor(context: Context) : AppCompatImageView(context) {

  private var layoutParams: WindowManager.LayoutParams? = null
  private var windowManager: WindowManager? = null
  // 屏幕宽度
  private var screenWidth = context.resources.displayMetrics.widthPixels
  // 屏幕高度
  private var screenHeight = context.resources.displayMetrics.heightPixels

  /**
   * Filled from width and height on the first touch after layout, then used to clamp the right and
   * bottom edges.
   */
  private var viewWidth = 0
  private var viewHeight = 0

  private var touchStartX = 0
  private var touchStartY = 0
  private var initialParamsX = 0
  private var initialParamsY = 0
  /**
   * True from ACTION_DOWN until the finger moves 10 px or more on either axis; ACTION_UP fires a
   * click only while it is still true.
   */
  private var isClickCandidate = false

  var onClickListener: (() -> Unit)? = null

  companion object {
    fun create(context: Context, block: () -> Unit): FloatBallView {
      val view = FloatBallView(context)
      view.onClickListener = block
      return view
    }
  }

  init {
    addToWindow(context)
  }

  /**
   * 将这个悬浮球添加进windowManger
   */
  fun addToWindow(context: Context) {
    try {
      // The ball is a 66dp square. These params are kept after the view is attached so that
      // dragging can update them.
      val width = AppState.context.dip(66f)
      setImageResource(R.drawable.call_float_window)
      setOnClickListener { onClickListener?.invoke() }
      val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val layoutParams = WindowManager.LayoutParams()

      // Android O and later use the application overlay window type; older versions use the system
      // alert type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
      }
      layoutParams.format = PixelFormat.RGBA_8888
      // The window is not focusable, so key input stays with the app beneath it.
      // FLAG_LAYOUT_NO_LIMITS lets the window extend past the normal screen bounds.
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
      layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
      layoutParams.alpha = 1.0f
      layoutParams.gravity = Gravity.TOP or Gravity.START
      layoutParams.x = 0
      // With TOP|START gravity, x and y are offsets from the top-left corner, so the ball starts
      // at the left edge, halfway down the screen.
      layoutParams.y = resources.displayMetrics.heightPixels / 2
      layoutParams.width = width
      layoutParams.height = width
      windowManager.addView(this, layoutParams)
      this.windowManager = windowManager
      this.layoutParams = layoutParams
    } catch (e: Exception) {
      // On failure both fields stay null. Touches are then consumed but move nothing, and
      // removeFromWindow does nothing.
      Bugtags.sendException(e)
    }
  }

  /**
   * 移除当前的View
   */
  fun removeFromWindow() {
    windowManager?.removeView(this)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (viewWidth == 0 || viewHeight == 0) {
      viewWidth = width
      viewHeight = height
    }
    // 获取按下/抬起坐标的差值，从而判断是点击还是拖动
    layoutParams?.also { params ->
      when (event.action and MotionEvent.ACTION_MASK) {
        MotionEvent.ACTION_DOWN -> {
          isClickCandidate = true
          touchStartX = event.rawX.toInt()
          touchStartY = event.rawY.toInt()
          initialParamsX = params.x
          initialParamsY = params.y
        }
        MotionEvent.ACTION_UP -> {
          if (isClickCandidate) {
            // performClick runs the listener set in addToWindow. Because this method returns true
            // below, ImageView's own click handling never sees the events.
            performClick()
          }
        }
        MotionEvent.ACTION_MOVE -> {
          val moveX = event.rawX.toInt() - touchStartX
          val moveY = event.rawY.toInt() - touchStartY
          if (Math.abs(moveX) >= 10 || Math.abs(moveY) >= 10) {
            isClickCandidate = false
          }
          // The new position is the start position plus the total finger offset rather than a sum
          // of small steps, so no drift builds up.
          params.x = initialParamsX + moveX
          params.y = initialParamsY + moveY

          if (params.x < 0) {
            params.x = 0
          }

          if (params.y < 0) {
            params.y = 0
          }

          // For example, on a 1080 px screen with a 198 px ball, x is held at or below 882.
          if (params.x + viewWidth > screenWidth) {
            params.x = screenWidth - viewWidth
          }

          if (params.y + viewHeight > screenHeight) {
            params.y = screenHeight - viewHeight
          }

          try {
            // Exceptions are swallowed here, so a failed layout update does not end the drag.
            windowManager?.updateViewLayout(this, params)
          } catch (e: Exception) {
          }
        }
      }
    }

    return true
  }
}
