/*
 * Builds, with Anko, the centered panel shown when a mic invitation arrives, with accept, reject
 * and close actions. The panel starts fully transparent and scaled to 1.5, so it stays invisible
 * until its alpha is raised elsewhere. Rejecting calls presenter.rejectMicInvite and then
 * dismissMicAnsweredView. Accepting fades out both buttons, fades in a progress bar and calls
 * presenter.acceptMicInvite without dismissing. The close icon only dismisses.
 */
package me.obvenia.obvenia.activity.kt

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.FrameLayout

import me.obvenia.obvenia.R

import org.jetbrains.anko.*

class LiveActivity {
    /**
     * 收到上麦邀请时显示接受和拒绝的邀请弹窗
     */
    private inner class InviteViewBuilder : Function1<AnkoContext<Context>, Unit> {
        override fun invoke(receiver: AnkoContext<Context>) {
            with(receiver) {
                frameLayout {
                    // Width is 80% of the screen width in pixels, e.g. 1080 px gives 864 px;
                    // height is a fixed 160 dp.
                    val params = FrameLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.8f).toInt(), dip(160))
                    params.gravity = Gravity.CENTER
                    layoutParams = params
                    backgroundColor = Color.WHITE
                    padding = dip(14)
                    alpha = 0f
                    scaleX = 1.5f
                    scaleY = 1.5f

                    // Hidden at alpha 0 until the accept handler fades it in.
                    val progressBar = progressBar {
                        alpha = 0f
                    }.lparams(dip(50), dip(50), Gravity.CENTER)

                    textView {
                        // Falls back to an empty name when liveInfo or owner_name is null.
                        var ownerName = presenter.liveInfo?.owner_name ?: ""
                        // 名字过长时截断
                        if (ownerName.length > 6) {
                            // A 7-character name keeps its first 5 characters plus "..."; a
                            // 6-character name is left whole.
                            ownerName = ownerName.substring(0, 5) + "..."
                        }
                        text = "$ownerName 向你发起上麦邀请"
                        textSize = 16f
                        textColor = ContextCompat.getColor(context, R.color.text_normal_color)
                    }

                    // Held in a val so the accept handler can fade it out.
                    val rejectButton = textView {
                        text = "拒绝"
                        textSize = 16f
                        textColor = ContextCompat.getColor(context, R.color.colorPrimary)
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.item_default_selector
                        onClick {
                            presenter.rejectMicInvite()
                            dismissMicAnsweredView()
                        }
                    }.lparams(dip(80), dip(40), Gravity.END or Gravity.BOTTOM) {
                        // The 80 dp margin equals the accept button's width, so this button sits
                        // directly left of it in the bottom-end corner.
                        rightMargin = dip(80)
                    }

                    textView {
                        text = "接受"
                        textSize = 16f
                        textColor = ContextCompat.getColor(context, R.color.colorPrimary)
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.item_default_selector
                        onClick {
                            it?.animate()?.alpha(0f)?.start()
                            rejectButton.animate().alpha(0f).start()
                            progressBar.animate().alpha(1f).start()
                            // The panel stays open with the spinner showing; nothing in this
                            // handler dismisses it.
                            presenter.acceptMicInvite()
                        }
                    }.lparams(dip(80), dip(40)) {
                        gravity = Gravity.END or Gravity.BOTTOM
                    }

                    imageView {
                        imageResource = R.drawable.ic_close_white_24dp
                        setColorFilter(Color.BLACK)
                        onClick {
                            // Closes the panel without telling the presenter to reject.
                            dismissMicAnsweredView()
                        }
                    }.lparams {
                        gravity = Gravity.END or Gravity.TOP
                    }
                }
            }
        }

    }
}
