/*
 * Text view that sets its text with every bracketed token found in the StickerManager emoji map
 * drawn as an image of the given square pixel size. setTextCompat scans the string with a regex,
 * looks each match up in the map and spans the matched range. Tokens missing from the map, or
 * whose drawable fails to load, stay as plain text.
 */
package me.zennerel.im.widget

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.im.chat.StickerManager
import app.ui.recording.AudioSpan
import java.util.regex.Pattern

class TextViewCompat : AppCompatTextView {

    private val emojiPattern = Pattern.compile("\\[[^\\]]+\\]")

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setTextCompat(source: String, size: Int) {
        val spannableString = SpannableString(source)
        val matcher = emojiPattern.matcher(source)
        val resIdMap = StickerManager.getEmojiMap()
        // Matches do not overlap. In "hi [smile][x]" the pattern finds "[smile]" at 3–10 and "[x]"
        // at 10–13, and only those present as map keys get a span.
        while (matcher.find()) {
            val matchText = matcher.group()
            if (!resIdMap.containsKey(matchText)) continue
            resIdMap[matchText]?.apply {
                val drawable =
                    ContextCompat.getDrawable(context, resId)
                drawable?.let {
                    drawable.setBounds(0, 0, size, size)
                    spannableString.setSpan(
                        AudioSpan(drawable),
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        text = spannableString
    }
}
