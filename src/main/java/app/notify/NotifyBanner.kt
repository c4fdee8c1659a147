/*
 * Shows one top-of-screen banner in a floating window, either for an incoming call or for a new
 * chat message, and removes it again. Each show method calls dismiss, inflates a fresh
 * NotificationMessageBinding into currentBinding, and fills in the name, hint text and icon. It
 * then wires the cancel icon and the banner body and attaches the root at the top through
 * FloatingViewUtils. The handler, currentBinding and dismissTask are shared: dismiss cancels any
 * pending dismissTask and removes whatever view currentBinding holds, so a new banner replaces the
 * previous one.
 */
package app.notify

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.DrawableRes
import app.call.common.LayoutRes
import app.constants.RecordScene
import app.call.common.databinding.NotificationMessageBinding
import app.call.common.download.MainLabelAdapter
import app.timer.CountdownTimer
import app.service.ServiceRegistry
import app.util.FloatingViewUtils
import app.util.setClickInterval
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.call.CallNotify

/**
 * 顶部通知横幅
 *
 * 两种横幅类型：
 * 1. 来电通知 —— "正在给你发起电话呼叫…"
 * 2. 新消息发来 —— "给你发来一条新消息"
 */
object NotifyBanner {

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * initializes this object; only dismissTask is ever posted to it.
     */
    private val handler = Handler()
    /**
     * dismiss never sets this back to null, so it keeps pointing at the last banner, and the
     * parent check in dismiss decides whether removal is still needed.
     */
    private var currentBinding: NotificationMessageBinding? = null
    /**
     * Only showMessageNotify schedules with this 3000 ms delay, so a call banner stays until it is
     * cancelled, tapped or replaced.
     */
    private var DISMISS_DELAY_MS = 3000L

    /**
     * 显示来电通知横幅
     */
    fun showCallNotify(callNotify: CallNotify) {
        val context = AppState.context
        val inflater = LayoutInflater.from(context)
        // Like showMessageNotify, this calls dismiss() before replacing currentBinding.
        dismiss()
        currentBinding = DataBindingUtil.inflate(inflater, LayoutRes.notification_message, null, false)
        currentBinding?.let { binding ->
            binding.tvUserName.text = callNotify.user?.name
            // Cancel sends a fixed text through CountdownTimer.LocalDataManager, tagged with the
            // ordinal of RecordScene.LIVE, and then hides the banner.
            binding.ivCancel.setClickInterval {
                CountdownTimer.LocalDataManager.sendMessage("对方不方便接听电话", RecordScene.LIVE.ordinal)
                dismiss()
            }
            binding.tvHint.text = "正在给你发起电话呼叫…"
            binding.ivHint.setImageResource(DrawableRes.notification_message_hint_call)

            // A tap stops any live session, puts the CallNotify into a Bundle and asks the call
            // service to start its activity; with no call service registered, the safe call skips
            // the start but the banner is still dismissed.
            binding.root.setClickInterval {
                ServiceRegistry.liveService?.stopLive()
                val bundle = Bundle().apply {
                    // The class loader of CallNotify is set so the bundle can unparcel that type
                    // when it is read back.
                    classLoader = CallNotify::class.java.classLoader
                    putParcelable(CallNotify.KEY_CALL_EVENT, callNotify)
                }
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-activity context; NO_USER_ACTION is OR-ed in alongside it.
                ServiceRegistry.callService?.startCallActivity(
                    context, bundle,
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                )
                dismiss()
            }

            // The banner spans the full width with wrap-content height at top gravity; no
            // dismissTask is posted here.
            FloatingViewUtils.addViewInWindow(
                context.applicationContext,
                binding.root,
                android.view.Gravity.TOP,
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 显示新消息通知横幅
     */
    fun showMessageNotify(userId: Int, userName: String, onAccept: (() -> Unit)?) {
        // Message banners appear only while CallState reports a live type and MainLabelAdapter is
        // inactive; otherwise the method returns before dismiss, so any banner already shown is
        // left in place.
        if (!CallState.isLiveType()) return
        if (MainLabelAdapter.isActive()) return

        dismiss()

        val context = AppState.context
        val inflater = LayoutInflater.from(context)
        currentBinding = DataBindingUtil.inflate(inflater, LayoutRes.notification_message, null, false)
        currentBinding?.let { binding ->
            binding.tvUserName.text = userName
            binding.ivCancel.setClickInterval {
                dismiss()
            }
            binding.tvHint.text = "给你发来一条新消息"
            binding.ivHint.setImageResource(DrawableRes.notification_message_hint_msg)

            binding.root.setClickInterval {
                // onAccept runs before the chat opens and is skipped when null; the PWUser passed
                // to openChat carries only the id and name.
                onAccept?.invoke()
                // 打开对应会话
                val pwUser = PWUser()
                pwUser.userId = userId
                pwUser.name = userName
                ServiceRegistry.imService?.openChat(context.applicationContext, pwUser)
                dismiss()
            }

            FloatingViewUtils.addViewInWindow(
                context.applicationContext,
                binding.root,
                android.view.Gravity.TOP,
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT
            )

            // 3 秒后自动消失
            handler.postDelayed(dismissTask, DISMISS_DELAY_MS)
        }
    }

    /**
     * Removing the pending dismissTask first stops a stale timer from hiding a banner shown later;
     * the view is removed only while it still has a parent, so repeated calls, or calls with no
     * banner, do nothing.
     */
    fun dismiss() {
        handler.removeCallbacks(dismissTask)
        currentBinding?.root?.let { view ->
            if (view.parent != null) {
                view.clearAnimation()
                // Removal goes through the WINDOW_SERVICE WindowManager of AppState.context.
                val wm = AppState.context.getSystemService(android.content.Context.WINDOW_SERVICE) as android.view.WindowManager
                wm.removeView(view)
            }
        }
    }

    /**
     * A single shared Runnable instance lets removeCallbacks in dismiss match and cancel the exact
     * object that postDelayed queued.
     */
    private val dismissTask = Runnable { dismiss() }
}
