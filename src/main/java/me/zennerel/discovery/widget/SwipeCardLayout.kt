package me.zennerel.discovery.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.BaseAdapter
import android.widget.FrameLayout
import me.obvenia.obvenia.R

/**
 * A deck of cards from an [Adapter]: the card on top follows the finger; let go past a quarter of
 * the width it flies out, to the right as a like, to the left as a dislike, and the next card comes
 * up. Up to [VISIBLE_CARDS] cards are stacked, each tilted to one side; the side is kept in the
 * card's tag R.id.discovery_left_or_right (true = left), so a like by button flies the same way.
 */
class SwipeCardLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    interface OnSwipeListener {
        /** The card at [direction] (its adapter position) was swiped away to the right. */
        fun onCardLiked(direction: Int)

        /** The card at [direction] was sent away by its like button. */
        fun onLikeButtonClicked(direction: Int)

        /** The card at [p0] was swiped away to the left. */
        fun onCardDisliked(p0: Int)

        /** The last card is gone. */
        fun onCardsEmpty()
    }

    /** A list adapter that also knows which position is on top of the deck. */
    abstract class Adapter : BaseAdapter() {
        internal var top = 0

        fun getTopIndex(): Int = top
    }

    companion object {
        const val VISIBLE_CARDS = 3
        private const val TILT = 3f
    }

    var onSwipeListener: OnSwipeListener? = null
    private var adapter: Adapter? = null
    private val recycled = ArrayList<View>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var flying = false

    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            val a = adapter ?: return
            // The list was replaced (e.g. another account): start over.
            if (a.top > a.count) {
                a.top = 0
            }
            refresh()
        }

        override fun onInvalidated() {
            onChanged()
        }
    }

    fun setAdapter(adapter: Adapter?) {
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter?.registerDataSetObserver(observer)
        refresh()
    }

    fun getAdapter(): Adapter? = adapter

    /** The view of the card on top, if any. */
    fun topCard(): View? = if (childCount > 0) getChildAt(childCount - 1) else null

    /** Lays the deck out again from the top position. */
    fun refresh() {
        val a = adapter
        for (i in 0 until childCount) {
            recycled.add(getChildAt(i))
        }
        removeAllViews()
        flying = false
        if (a == null) {
            return
        }
        val last = minOf(a.top + VISIBLE_CARDS, a.count) - 1
        for (position in last downTo a.top) {
            val convert = if (recycled.isEmpty()) null else recycled.removeAt(recycled.size - 1)
            val card = a.getView(position, convert, this)
            val left = position % 2 == 1
            card.setTag(R.id.discovery_left_or_right, left)
            val depth = position - a.top
            card.translationX = 0f
            card.translationY = depth * resources.displayMetrics.density * 8
            card.scaleX = 1f - depth * 0.04f
            card.scaleY = 1f - depth * 0.04f
            card.rotation = if (depth == 0) 0f else if (left) -TILT else TILT
            card.alpha = 1f
            addView(card)
        }
    }

    /**
     * Sends the top card away as a like (up and to its side) or a dislike (to the left). With
     * [notify] the listener hears of a like by button; without, the card only leaves the deck.
     */
    fun swipeTopCard(like: Boolean, reverse: Boolean, notify: Boolean) {
        val card = topCard() ?: return
        if (flying) {
            return
        }
        val toX = if (like && !reverse) width.toFloat() * 1.5f else -width.toFloat() * 1.5f
        val toY = if (like) -height.toFloat() / 2 else 0f
        flyOut(card, toX, toY) { position ->
            if (!notify) {
                return@flyOut
            }
            if (like) onSwipeListener?.onLikeButtonClicked(position) else onSwipeListener?.onCardDisliked(position)
        }
    }

    private fun flyOut(card: View, toX: Float, toY: Float, after: (Int) -> Unit) {
        flying = true
        card.animate().translationX(toX).translationY(toY).rotation(if (toX > 0) 20f else -20f)
                .setDuration(250)
                .withEndAction {
                    val a = adapter ?: return@withEndAction
                    val position = a.top
                    a.top = position + 1
                    refresh()
                    after(position)
                    if (a.top >= a.count) {
                        onSwipeListener?.onCardsEmpty()
                    }
                }
                .start()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!flying && topCard() != null && Math.abs(ev.x - downX) > touchSlop) {
                    dragging = true
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val card = topCard() ?: return false
        if (flying) {
            return false
        }
        val dx = event.x - downX
        val dy = event.y - downY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                dragging = true
                card.translationX = dx
                card.translationY = dy
                card.rotation = if (width > 0) dx / width * 20f else 0f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (event.actionMasked == MotionEvent.ACTION_UP && Math.abs(dx) > width / 4f) {
                    flyOut(card, if (dx > 0) width * 1.5f else -width * 1.5f, dy) { position ->
                        if (dx > 0) onSwipeListener?.onCardLiked(position) else onSwipeListener?.onCardDisliked(position)
                    }
                } else {
                    card.animate().translationX(0f).translationY(0f).rotation(0f).setDuration(200).start()
                }
            }
        }
        return true
    }
}
