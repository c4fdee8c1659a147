/*
 * Wraps a RichTextView and a toggle in a vertical layout, and limits the text to six lines only
 * when it needs more. setRichText stores the text and flags a pending measure. The next onMeasure
 * measures with no line limit and reads lineCount. If the count is over the limit, it shows the
 * toggle, applies the limit and measures again. A tap on the toggle flips the collapsed flag and
 * reapplies the line limit and the label.
 */
package me.zennerel.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import me.obvenia.obvenia.R

/**
 * A moment's rich text shown collapsed to [collapsedMaxLines]; a toggle under it appears only
 * when the text needs more lines and switches between the full and the collapsed text.
 */
class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val collapsedMaxLines = 6
    private var collapsed = true
    /**
     * Set by setRichText and cleared by the first real onMeasure after it, so the unlimited
     * measure runs once per new text and not on every layout pass.
     */
    private var pendingMeasure = false

    val richTextView: RichTextView = RichTextView(context)
    private val toggleView: TextView = TextView(context)

    init {
        orientation = VERTICAL
        addView(richTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        toggleView.gravity = Gravity.START
        toggleView.setTextColor(context.resources.getColor(R.color.zennerel_color_c3))
        toggleView.visibility = View.GONE
        toggleView.setOnClickListener {
            collapsed = !collapsed
            // applyState only changes maxLines and the label; the TextView then relayouts itself
            // to the new height.
            applyState()
        }
        addView(toggleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Shows "#topic  content" (the topic part only when topic is given) and collapses it again. */
    fun setRichText(topic: String?, topicId: Int, content: String?) {
        if (topic.isNullOrEmpty()) {
            richTextView.setRichText(content)
        } else {
            richTextView.setContentAndTopic(topic, topicId, content)
        }
        collapsed = true
        pendingMeasure = true
        toggleView.visibility = View.GONE
        requestLayout()
    }

    private fun applyState() {
        richTextView.maxLines = if (collapsed) collapsedMaxLines else Int.MAX_VALUE
        toggleView.setText(if (collapsed) R.string.expandable_expand else R.string.expandable_collapse)
    }

    /**
     * After new text, measures once with unlimited lines to learn the line count; longer text gets
     * the limit and the toggle, then is measured again.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // While the view is gone the flag stays set, so the line count is taken on the first
        // measure after the view becomes visible.
        if (!pendingMeasure || visibility == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        pendingMeasure = false
        toggleView.visibility = View.GONE
        richTextView.maxLines = Int.MAX_VALUE
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With 8 lines against the limit of 6, the toggle appears in the collapsed state. With 6
        // or fewer it stays gone and maxLines stays unlimited.
        if (richTextView.lineCount > collapsedMaxLines) {
            toggleView.visibility = View.VISIBLE
            applyState()
            // Measured again because the line limit and the now visible toggle both change the
            // height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
