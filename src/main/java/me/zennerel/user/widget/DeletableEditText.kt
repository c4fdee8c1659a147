/*
 * Composite field that inflates its own EditText, clear button and account icon, and keeps the
 * clear button in step with the text through a watcher. A flag records whether the account list is
 * open; while it is, text leaves the clear button hidden. The external listener only receives
 * account-icon taps, and text changes reach callers as Rx streams.
 */
package me.zennerel.user.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent
import io.reactivex.rxjava3.core.Observable
import me.obvenia.obvenia.R

/**
 * 带清除按钮的输入框；右侧的帐号图标点击后交给 [ClickListener](如展开已登录帐号列表)
 */
class DeletableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun interface ClickListener {
        fun onClick()
    }

    private val editText: EditText
    private val clearIcon: ImageView
    private val accountImage: ImageView
    private var clickListener: ClickListener? = null
    private var accountShowing = false

    init {
        LayoutInflater.from(context).inflate(R.layout.user_layout_deletable_edit_text, this, true)
        // The ids come from the inflated layout; a missing one fails at construction with a
        // NullPointerException rather than later.
        editText = findViewById(R.id.et_content)!!
        clearIcon = findViewById(R.id.iv_clear)!!
        accountImage = findViewById(R.id.iv_show_account)!!
        clearIcon.setOnClickListener { clearContent() }
        accountImage.setOnClickListener { clickListener?.onClick() }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) showEmptyIcon() else showFilledIcon()
            }
        })
        // Adding the watcher fires nothing for the initial empty text, so the clear button is
        // hidden here.
        showEmptyIcon()
    }

    /** Kotlin callers use both `content` and getContent()/setContent(). */
    @get:JvmName("contentValue")
    @set:JvmName("contentValue")
    var content: String
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    /**
     * Renamed JVM accessors keep this property's setter from clashing with the explicit setHint
     * below, which Java callers use.
     */
    @get:JvmName("hintValue")
    @set:JvmName("hintValue")
    var hint: CharSequence?
        get() = editText.hint
        set(value) {
            editText.hint = value
        }

    /**
     * Without the JvmName renames, the property's getter and setter would compile to these same
     * JVM signatures.
     */
    fun getContent(): String = content

    fun setContent(value: String?) {
        // null becomes an empty field, which the watcher turns into a hidden clear button.
        content = value ?: ""
    }

    fun setHint(value: CharSequence?) {
        hint = value
    }

    /** 光标移到末尾 */
    fun setSelection() {
        editText.setSelection(editText.text.length)
    }

    fun setContentAndSelection(value: String?) {
        setContent(value)
        setSelection()
    }

    fun textChanges(): Observable<TextViewAfterTextChangeEvent> = afterTextChanges(editText)

    fun afterTextChangeEvents(): Observable<TextViewAfterTextChangeEvent> = afterTextChanges(editText)

    fun setClickListener(listener: ClickListener?) {
        clickListener = listener
    }

    /** 收起帐号列表时的状态：显示帐号图标(未展开)，按内容显示清除按钮 */
    fun resetAccountState() {
        setHideAccountImage()
        // The account flag is cleared first, so non-empty text shows the clear button again.
        if (content.isEmpty()) showEmptyIcon() else showFilledIcon()
    }

    fun setShowAccountImage() {
        // The clear button is not hidden here; the flag only takes effect at the next
        // showFilledIcon, from a text change or resetAccountState.
        accountShowing = true
        accountImage.isSelected = true
    }

    fun setHideAccountImage() {
        accountShowing = false
        accountImage.isSelected = false
    }

    fun showEmptyIcon() {
        clearIcon.visibility = View.GONE
    }

    fun showFilledIcon() {
        // Example: text "ab" with the account list open gives GONE; with it closed, VISIBLE.
        clearIcon.visibility = if (accountShowing) View.GONE else View.VISIBLE
    }

    fun showClearIcon() {
        clearIcon.visibility = View.VISIBLE
    }

    fun hideClearIcon() {
        clearIcon.visibility = View.GONE
    }

    fun clear() {
        // clearContent already hides the clear button through the watcher; resetAccountState then
        // also drops the account selection.
        clearContent()
        resetAccountState()
    }

    fun clearContent() {
        editText.setText("")
    }

    fun requestContentFocus() {
        editText.requestFocus()
    }
}
