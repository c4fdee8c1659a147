/*
 * Password field that inflates its own EditText and eye toggle. One boolean tracks whether the
 * text is shown; each tap flips it, marks the toggle selected and swaps the input type. Callers
 * read the text, set the hint and length limit, and subscribe to text changes.
 */
package me.zennerel.user.widget

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent
import io.reactivex.rxjava3.core.Observable
import me.obvenia.obvenia.R

/**
 * 密码输入框，右侧按钮切换明文/密文
 */
class DeletablePasswordEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val editText: EditText
    private val toggle: ImageView
    /**
     * Starts false, so the first tap shows the text.
     */
    private var visible = false

    init {
        LayoutInflater.from(context).inflate(R.layout.user_layout_deletable_password_edit_text, this, true)
        editText = findViewById(R.id.et_password)!!
        toggle = findViewById(R.id.iv_show_password)!!
        toggle.setOnClickListener {
            visible = !visible
            toggle.isSelected = visible
            // TYPE_CLASS_TEXT is kept and combined with the chosen variation, plain or hidden.
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                if (visible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Changing the input type can move the cursor, so it is put back after the last
            // character.
            editText.setSelection(editText.text.length)
        }
    }

    /**
     * Renamed so the property getter does not clash with the explicit getPassword below.
     */
    @get:JvmName("passwordValue")
    val password: String
        get() = editText.text.toString()

    fun getPassword(): String = password

    @get:JvmName("hintValue")
    @set:JvmName("hintValue")
    var hint: CharSequence?
        get() = editText.hint
        set(value) {
            editText.hint = value
        }

    fun setHint(value: CharSequence?) {
        hint = value
    }

    fun setMaxLength(length: Int) {
        // Replaces the whole filter array, so any other input filters on the field are dropped;
        // setMaxLength(16) leaves only a 16-character limit.
        editText.filters = arrayOf(InputFilter.LengthFilter(length))
    }

    fun textChanges(): Observable<TextViewAfterTextChangeEvent> = afterTextChanges(editText)

    fun afterTextChangeEvents(): Observable<TextViewAfterTextChangeEvent> = afterTextChanges(editText)
}
