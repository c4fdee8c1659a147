/*
 * Shows a fixed-length code as a row of one-character boxes while a hidden EditText takes the
 * keystrokes. The constructors inflate the layout and read attributes; onFinishInflate then builds
 * the boxes, adds them and installs the listeners, so textViews is null until then. Each typed or
 * pasted character moves into the first empty box and the EditText is emptied again; the delete
 * key empties the last filled box. The bottom drawable of each box marks the next box to fill, and
 * an optional listener hears each entry and deletion.
 */
package me.zennerel.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutIds;
import app.core.common.StyleableIds;

public class IdentifyingCodeView extends RelativeLayout {
    public LinearLayout container;
    public EditText editText;
    /**
     * One box per code character, in display order; null until setupBoxes runs.
     */
    public TextView[] textViews;
    public int textCount; // 验证码个数
    public float textSize; // 字体大小
    public int boxWidth;
    public Drawable dividerDrawable;
    public Drawable focusBackground; // 输入状态下背景
    public Drawable normalBackground; // 无输入状态下背景
    public int textColor;
    /**
     * Optional; each call site checks for null, so leaving it unset only skips the callbacks.
     */
    public OnCodeChangeListener codeListener;


    public IdentifyingCodeView(Context context) {
        this(context, null);
    }

    public IdentifyingCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; only the layout and attributes are set up, and the boxes come
     * later in onFinishInflate.
     */
    public IdentifyingCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }


    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The inflate must come first, because the next two lookups find the container and the
        // EditText inside the inflated layout.
        LayoutInflater.from(context).inflate(LayoutIds.user_layout_identifying_code, this);

        container = findViewById(IdRes.container_et);
        editText = findViewById(IdRes.et);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.IdentifyingCodeView, defStyle, 0);
        textCount = typedArray.getInteger(StyleableIds.IdentifyingCodeView_icv_et_number, 1);
        // Fallbacks are raw pixels, not dp: getDimensionPixelSize returns its default unchanged,
        // so with no attributes the boxes are 42 px and the text 15 px.
        boxWidth = typedArray.getDimensionPixelSize(StyleableIds.IdentifyingCodeView_icv_et_width, 42);
        dividerDrawable = typedArray.getDrawable(StyleableIds.IdentifyingCodeView_icv_et_divider_drawable);
        textSize = typedArray.getDimensionPixelSize(StyleableIds.IdentifyingCodeView_icv_et_text_size, 15);
        textColor = typedArray.getColor(StyleableIds.IdentifyingCodeView_icv_et_text_color, -1);
        // setupBoxes calls setBounds on both backgrounds: focusBackground for the first box and
        // normalBackground for each later box, so both attributes are needed.
        focusBackground = typedArray.getDrawable(StyleableIds.IdentifyingCodeView_icv_et_bg_focus);
        normalBackground = typedArray.getDrawable(StyleableIds.IdentifyingCodeView_icv_et_bg_normal);

        // The TypedArray must be recycled after the last read and not used afterwards.
        typedArray.recycle();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Uses the values read in the constructor; addBoxes and addTextWatchers depend on
        // textViews and editText being set by this point.
        setupBoxes(getContext(),
                textCount,
                boxWidth,
                dividerDrawable,
                textSize,
                textColor
        );
        addBoxes(textViews);
        addTextWatchers();
    }

    public final void setupBoxes(Context context,
                                 int textCount,
                                 int boxWidth,
                                 Drawable dividerDrawable,
                                 float textSize,
                                 int textColor
    ) {
        // The cursor is hidden because the EditText is emptied after each character and never
        // shows the real content.
        editText.setCursorVisible(false);

        // Limits one edit to textCount characters, so with 4 boxes a paste of 123456 reaches the
        // watcher as 1234.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(textCount)});

        if (dividerDrawable != null) {
            // The divider gets its minimum size as bounds before the container uses it between
            // boxes.
            dividerDrawable.setBounds(0, 0, dividerDrawable.getMinimumWidth(), dividerDrawable.getMinimumHeight());
            container.setDividerDrawable(dividerDrawable);
        }

        textViews = new TextView[textCount];
        for (int i = 0; i < textViews.length; i++) {
            TextView textView = new TextView(context);

            // 设置相关属性
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColor);
            // Width and height both use boxWidth, so each box is square.
            textView.setWidth(boxWidth);
            textView.setHeight(boxWidth);

            // 自定义控件背景
            if (i == 0) {
                // setCompoundDrawables draws with the drawable's current bounds, so bounds are set
                // first; the first box starts with the focus drawable as the place for the first
                // character.
                focusBackground.setBounds(0, 0, focusBackground.getMinimumWidth(), focusBackground.getMinimumHeight());
                textView.setCompoundDrawables(null, null, null, focusBackground);
            } else {
                normalBackground.setBounds(0, 0, normalBackground.getMinimumWidth(), normalBackground.getMinimumHeight());
                textView.setCompoundDrawables(null, null, null, normalBackground);
            }

            textView.setGravity(Gravity.CENTER); // 文字居中
            // Boxes never take focus, so key input always stays with the hidden EditText.
            textView.setFocusable(false);

            textViews[i] = textView;
        }
    }

    /**
     * Adds the boxes in index order, so textViews[0] is the first position shown.
     */
    public final void addBoxes(TextView[] textViews) {
        for (int i = 0; i < textViews.length; i++) {
            container.addView(textViews[i]); // 添加textview
        }
    }

    public final void addTextWatchers() {
        // 监控输入
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputContent = editable.toString();
                // Clearing the EditText below fires this callback again with an empty string; this
                // check makes that second pass do nothing.
                if (!inputContent.equals("")) { // 监控输入框内容
                    for (int i = 0; i < inputContent.length(); i++) {
                        // Each character goes to the next empty box, and characters beyond the
                        // last free box are dropped. Example with 4 boxes holding 1 and 2: pasting
                        // 345 fills the last two boxes with 3 and 4 and drops 5.
                        setText(String.valueOf(inputContent.charAt(i))); // 显示每个textview上的内容
                    }
                    // Emptying the field leaves it ready for the next character, so the boxes, not
                    // the EditText, hold the code.
                    getEditText(IdentifyingCodeView.this).setText(""); // 清除输入框
                }
            }
        });

        // 监听删除
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down of delete is handled, and returning true consumes it; key-up
                // and all other keys go on to the EditText.
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    deleteLastText(); // 删除内容
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * 更新文本框内容
     *
     * @param inputContent 输入内容
     */
    public void setText(String inputContent) {
        // Fills only the first box whose trimmed text is empty, then stops.
        for (int i = 0; i < textViews.length; i++) {
            final TextView textView = textViews[i];
            // Because of the trim, a box that holds only whitespace counts as empty, and the next
            // character overwrites it.
            String boxContent = textView.getText().toString().trim(); // 获取每个TextView的内容
            if (boxContent.equals("")) { // TextView 内容为空
                textView.setText(inputContent); // 显示输入的内容
                // Fires once per character, before the drawables change, so pasting four
                // characters calls onCodeEntered four times.
                if (codeListener != null) {
                    codeListener.onCodeEntered(); // 输入回调
                }

                // The focus drawable moves from the filled box to the next one. Example with 4
                // boxes: filling index 2 marks index 3, and filling index 3 fails the check below,
                // so no box stays marked.
                textView.setCompoundDrawables(null, null, null, normalBackground);
                if (i < textCount - 1) {
                    textViews[i + 1].setCompoundDrawables(null, null, null, focusBackground);
                }
                break;
            }
        }
    }

    /**
     * Fills all boxes at once from the first textViews.length characters and ignores shorter
     * input. Example with 4 boxes: 123456 shows 1234, while 123 changes nothing. It overwrites the
     * box text, sets each box to the normal drawable and does not notify codeListener.
     */
    public void setTexts(String inputContent) {
        if (inputContent.length() < textViews.length) {
            return;
        }
        String text = null;
        if (inputContent.length() >= textViews.length) {
            text = inputContent.substring(0, textViews.length);
        }
        if (text == null) {
            return;
        }
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setCompoundDrawables(null, null, null, normalBackground);
            textViews[i].setText(text.charAt(i) + "");
        }
    }

    /**
     * Empties each box and puts the focus drawable back on the first one, without calling
     * codeListener.
     */
    public void clearText() {
        for (int i = 0; i < textViews.length; i++) {
            TextView textView = textViews[i];
            if (i == 0) {
                textView.setCompoundDrawables(null, null, null, focusBackground);
            } else {
                textView.setCompoundDrawables(null, null, null, normalBackground);
            }
            textView.setText("");
        }
    }

    /**
     * Scans from the last box backwards and empties the first non-empty one it finds, then stops;
     * if all boxes are empty, nothing changes and no callback fires.
     */
    public void deleteLastText() {
        for (int i = textViews.length - 1; i >= 0; i--) {
            TextView textView = textViews[i];
            String contentLast = textView.getText().toString().trim();
            if (!contentLast.equals("")) {
                textView.setText("");
                if (codeListener != null) {
                    codeListener.onCodeDeleted(); // 删除回调
                }
                // The emptied box becomes the next place to type. Example with 4 boxes holding 1
                // and 2: delete empties index 1, gives it the focus drawable and resets index 2 to
                // normal.
                textView.setCompoundDrawables(null, null, null, focusBackground);

                if (i < textCount - 1) {
                    textViews[i + 1].setCompoundDrawables(null, null, null, normalBackground);
                }
                break;
            }
        }
    }

    /**
     * 获取验证码中的输入框
     *
     * @param inputView 入参
     * @return editText
     */
    public static EditText getEditText(IdentifyingCodeView inputView) {
        // The text watcher uses this static accessor to clear the hidden EditText.
        return inputView.editText;
    }

    /**
     * 获取输入验证码内容
     *
     * @return 获取输入的内容
     */
    public String getTextContent() {
        // Joins the trimmed text of each box in order; empty boxes add nothing, so 4 boxes holding
        // 1 and 2 give 12, which is shorter than textCount.
        StringBuffer stringBuffer = new StringBuffer();
        for (final TextView textView : textViews) {
            String content = textView.getText().toString().trim(); // 获取每个TextView的内容
            stringBuffer.append(content); // 添加到StringBuffer中
        }
        return stringBuffer.toString();
    }

    public int getTextCount() {
        return this.textCount;
    }

    /**
     * Replaces any earlier listener; passing null turns the callbacks off.
     */
    public void setInputCompleteListener(OnCodeChangeListener onCodeChangeListener) {
        this.codeListener = onCodeChangeListener;
    }


    /**
     * setText and deleteLastText fire these once per character entered or box emptied; setTexts
     * and clearText never fire them.
     */
    public interface OnCodeChangeListener {
        void onCodeDeleted();

        void onCodeEntered();
    }
}
