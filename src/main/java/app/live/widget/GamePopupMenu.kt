/*
 * Drop-down menu offering four games: lantern, one dice, three dice and finger guessing. Callers
 * chain the setters after create and then call showAsDropDown. Tapping an item runs its action, if
 * one is set, and then always closes the menu.
 */
package app.live.widget

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import app.ui.recording.BasePopupWindow
import app.live.R

class GamePopupMenu(context: Context
                    , @LayoutRes layoutId: Int = R.layout.live_popup_game_menu, width: Int = WindowManager.LayoutParams.MATCH_PARENT, height: Int = WindowManager.LayoutParams.WRAP_CONTENT)
    : BasePopupWindow(context, layoutId, width, height) {
    /**
     * Uses the default game menu layout at full width and wrap-content height.
     */
    companion object {
        fun create(context: Context): GamePopupMenu {
            return GamePopupMenu(context)
        }
    }
    /**
     * Each action starts as null, so tapping an item before its setter is called only dismisses
     * the menu.
     */
    private var diceClick: (() -> Unit)? = null
    private var diceThreeClick: (() -> Unit)? = null
    private var fingerGuessClick: (() -> Unit)? = null
    private var lanternClick: (() -> Unit)? = null
    /**
     * Makes the popup and the ll_game container focusable and requests focus on the container as
     * soon as the menu is built.
     */
    init {
        setFocusable(true)
        contentView.findViewById<LinearLayout>(R.id.ll_game).setFocusable(true)
        contentView.findViewById<LinearLayout>(R.id.ll_game).isFocusableInTouchMode = true
        contentView.findViewById<LinearLayout>(R.id.ll_game).requestFocus()
        contentView.findViewById<LinearLayout>(R.id.ll_game_lantern).setOnClickListener {
            lanternClick?.invoke()
            dismiss()
        }
        contentView.findViewById<LinearLayout>(R.id.ll_game_dice).setOnClickListener {
            diceClick?.invoke()
            dismiss()
        }
        contentView.findViewById<LinearLayout>(R.id.ll_game_dice_three).setOnClickListener {
            diceThreeClick?.invoke()
            dismiss()
        }
        contentView.findViewById<LinearLayout>(R.id.ll_game_finger_guessing).setOnClickListener {
            fingerGuessClick?.invoke()
            dismiss()
        }
    }

    fun showAsDropDown(anchor: View) {
        show(anchor)
    }

    /**
     * Each setter returns the menu so calls can chain, as in create(context).setDiceClick {
     * }.showAsDropDown(anchor).
     */
    fun setDiceClick(click: () -> Unit): GamePopupMenu {
        diceClick = click
        return this
    }

    fun setDiceThreeClick(click: () -> Unit): GamePopupMenu {
        diceThreeClick = click
        return this
    }

    fun setFingerGuessClick(click: () -> Unit): GamePopupMenu {
        fingerGuessClick = click
        return this
    }

    fun setLanternClick(click: () -> Unit): GamePopupMenu {
        lanternClick = click
        return this
    }
}
