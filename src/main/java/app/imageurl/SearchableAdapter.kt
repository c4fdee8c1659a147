/*
 * Base adapter that marks the search keyword inside a row's text with a colored span.
 */
package app.imageurl

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.call.common.AppState
import app.call.common.R

abstract class SearchableAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    var searchContent: String = ""

    fun highlight(keyWord: String?, text: String?, prefix: String = ""): SpannableString {
        // A null text is appended as the word "null".
        val itemText = prefix + text
        val sText = SpannableString(itemText)
        if (keyWord.isNullOrEmpty()) {
            return sText
        }
        // Only the first case-insensitive match counts. A miss (-1), or a match that starts inside
        // the prefix, leaves the text plain even if the text itself also contains the keyword.
        val start = itemText.indexOf(keyWord, ignoreCase = true)
        if (start < prefix.length) return sText
        val color = ForegroundColorSpan(ContextCompat.getColor(AppState.context, R.color.user_search_foreground_color))
        // With prefix "ID: ", text "Alice" and keyword "li", start is 5 and end is 7.
        val end = when {
            keyWord.length + start >= itemText.length -> itemText.length
            else -> keyWord.length + start
        }
        sText.setSpan(color, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return sText
    }
}
