/*
 * Edit text that inserts a sticker's text token at the cursor, covered by an ImageSpan of its
 * image. The stored text keeps the token while the field shows the picture at a square size read
 * once from CommonUtils at construction.
 */
package me.zennerel.im.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import app.download.CommonUtils
import me.zennerel.im.model.EmojiSticker

class EmotionEditText : AppCompatEditText {
    private var emojiSize = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        initEmojiSize()
    }
    private fun initEmojiSize() {
        emojiSize = CommonUtils.getScreenAdaptedSize(context)
    }

    fun setTextEmotion(model: EmojiSticker) {
        val drawable =
            ContextCompat.getDrawable(context, model.resId)
        drawable?.let {
            // The span covers the whole token, so a 5-character token gets a span from 0 to 5
            // before insertion. If the drawable cannot be loaded, nothing is inserted.
            val spannableStringBuilder = SpannableStringBuilder(model.regular)
            drawable.setBounds(0, 0, emojiSize, emojiSize)
            spannableStringBuilder.setSpan(
                ImageSpan(drawable),
                0,
                model.regular.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Inserts at selectionStart and does not replace any selected text.
            val insertStart = selectionStart
            text?.insert(insertStart, spannableStringBuilder)
        }
    }
}
