/*
 * Shows gift combos in three GiftAnimatorItemView rows: the dynamic row, then the two static rows,
 * top to bottom. The add methods enqueue a combo and start a row that is idle. The update methods
 * first overwrite a queued combo with the same comboId, then extend the one that is playing, and
 * otherwise treat the combo as new. removeView and removeOneView are called from outside when the
 * dynamic effect ends or cannot play. All rows share the click listener and the effect player.
 */
package me.zennerel.live.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.call.common.UserSession
import app.download.PreferenceStore
import me.zennerel.common.widget.GiftAnimatorItemView
import me.zennerel.model.data.gift.GiftCombo

/**
 * The live room's gift combo rows: one row (position 0) for dynamic and full-screen gifts, whose
 * Lottie effect decides when it moves on, and two rows (positions 1 and 2) for static gifts. The
 * gifts of the current user go to a row's self queue, which plays before its other queue. Combos
 * of one comboId stay in one row.
 */
class GiftAnimatorLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnGiftAnimItemClickListener {
        fun onItemClick(userId: Int)
    }

    private val dynamicRow = GiftAnimatorItemView(context, 0)
    private val staticRows = arrayOf(GiftAnimatorItemView(context, 1), GiftAnimatorItemView(context, 2))
    private var itemClickListener: OnGiftAnimItemClickListener? = null

    init {
        orientation = VERTICAL
        addView(dynamicRow)
        staticRows.forEach { addView(it) }
        // Every n-th gift of a combo plays the style's effect; the limits come from the settings
        // LiveCache saved (static, dynamic, full screen).
        val staticLimit = PreferenceStore.getInt(context, "liveGiftStaticNumEffect", 10).coerceAtLeast(1)
        val dynamicLimit = PreferenceStore.getInt(context, "liveGiftDynamicNumEffect", 10).coerceAtLeast(1)
        val fullScreenLimit = PreferenceStore.getInt(context, "liveGiftFullscreenNumEffect", 10).coerceAtLeast(1)
        (staticRows + dynamicRow).forEach { row ->
            row.setupEffectLimit(staticLimit, dynamicLimit, fullScreenLimit)
            row.setOnClickListener {
                // The tap reports the sender of the combo the row is showing. With no combo or no
                // sender, nothing is reported.
                val sender = row.currentCombo?.sender ?: return@setOnClickListener
                itemClickListener?.onItemClick(sender.userId)
            }
        }
    }

    fun setGiftAnimItemClickListener(listener: OnGiftAnimItemClickListener) {
        itemClickListener = listener
    }

    fun setDynamicEffectPlayer(player: GiftAnimatorItemView.EffectPlayer) {
        dynamicRow.setDynamicEffectPlayer(player)
        staticRows.forEach { it.setDynamicEffectPlayer(player) }
    }

    fun addDynamicCombo(combo: GiftCombo) {
        enqueue(dynamicRow, combo)
        // A busy row keeps the new combo in its queue until it moves on by itself.
        if (!dynamicRow.isPlaying) dynamicRow.showNextCombo()
    }

    /** A further count of a dynamic combo: replaces the queued one or continues the shown one. */
    fun updateDynamicCombo(combo: GiftCombo) {
        // Suppose count 5 of combo A arrives. If A's count 4 is still queued, it is replaced in
        // place. If A is playing, count 5 goes to the head of the queue and the row replays.
        // Otherwise it is added as a new combo.
        if (!replaceQueued(dynamicRow, combo)) {
            if (dynamicRow.currentCombo?.comboId == combo.comboId && dynamicRow.isPlaying) {
                addFirst(dynamicRow, combo)
                dynamicRow.replayCombo()
            } else {
                addDynamicCombo(combo)
            }
        }
    }

    fun addStaticCombo(combo: GiftCombo) {
        // A comboId already shown or queued in a static row stays there. Otherwise the row with
        // the fewest queued combos is used, the first one on a tie. The result is never null
        // because staticRows has two entries.
        val row = rowOf(combo) ?: staticRows.minByOrNull { it.selfComboQueueSize + it.otherComboQueueSize }!!
        enqueue(row, combo)
        // Starts the first idle static row that has combos waiting, which need not be the row that
        // just got this one.
        startIdle()
    }

    /** A further count of a static combo; the row that shows or holds the combo takes it. */
    fun updateStaticCombo(combo: GiftCombo) {
        for (row in staticRows) {
            if (replaceQueued(row, combo)) return
        }
        // Unlike the dynamic row, a playing static row is not replayed. The new count only goes to
        // the head of its queue and plays next.
        val row = staticRows.firstOrNull { it.isPlaying && it.currentCombo?.comboId == combo.comboId }
        if (row != null) {
            addFirst(row, combo)
        } else {
            addStaticCombo(combo)
        }
    }

    /** The dynamic effect has ended: the dynamic row goes on with the same combo or slides out. */
    fun removeView() {
        dynamicRow.replayCombo()
    }

    /** The dynamic effect could not play (no material): the row slides out at once. */
    fun removeOneView() {
        dynamicRow.startSlideOut()
    }

    fun clearAnimations() {
        dynamicRow.release()
        staticRows.forEach { it.release() }
    }

    private fun isSelf(combo: GiftCombo) = combo.sender?.userId == UserSession.userId

    private fun enqueue(row: GiftAnimatorItemView, combo: GiftCombo) {
        if (isSelf(combo)) {
            // Appended at the end of the queue: index size.
            row.addSelfCombo(row.selfComboQueueSize, combo)
        } else {
            row.addOtherCombo(row.otherComboQueueSize, combo)
        }
    }

    private fun addFirst(row: GiftAnimatorItemView, combo: GiftCombo) {
        if (isSelf(combo)) row.addSelfCombo(0, combo) else row.addOtherCombo(0, combo)
    }

    /** Replaces a queued combo of the same comboId with the newer count. */
    private fun replaceQueued(row: GiftAnimatorItemView, combo: GiftCombo): Boolean {
        for (queue in listOf(row.selfComboQueue, row.otherComboQueue)) {
            // The self queue is searched first, and the newest entry of that comboId is taken. A
            // null queue counts as not found.
            val index = queue?.indexOfLast { it.comboId == combo.comboId } ?: -1
            if (index >= 0) {
                // Replaced in place, so the combo keeps its turn and the older count is never
                // shown.
                queue!![index] = combo
                return true
            }
        }
        return false
    }

    private fun rowOf(combo: GiftCombo): GiftAnimatorItemView? = staticRows.firstOrNull { row ->
        row.currentCombo?.comboId == combo.comboId ||
                row.selfComboQueue?.any { it.comboId == combo.comboId } == true ||
                row.otherComboQueue?.any { it.comboId == combo.comboId } == true
    }

    private fun startIdle() {
        // At most one row starts per call.
        staticRows.firstOrNull { !it.isPlaying && (it.selfComboQueueSize + it.otherComboQueueSize) > 0 }?.showNextCombo()
    }
}
