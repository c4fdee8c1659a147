/*
 * An EditText that inserts emotion images at the cursor. Each image is shown as a square ImageSpan
 * laid over the emotion's text code, so the text itself keeps that code.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import me.obvenia.obvenia.model.EmotionModel;
import me.obvenia.obvenia.util.DensityUtil;

public class EmotionEditText extends EditText {

    private int emotionSize;

    public EmotionEditText(Context context) {
        super(context);
        init();
    }

    public EmotionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmotionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        emotionSize = DensityUtil.getEmotionSize(getContext());
    }


    public void setTextEmotion(EmotionModel emotionModel) {
        Drawable drawable = this.getResources().getDrawable(emotionModel.res_id);

        if (drawable != null) {
            // The span covers the whole of regular, so the underlying text is the code and only
            // its display is replaced. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
            // out of the image span. Both bounds are set to emotionSize because ImageSpan draws
            // with the drawable's bounds.
            SpannableStringBuilder builder = new SpannableStringBuilder(emotionModel.regular);
            drawable.setBounds(0, 0, emotionSize, emotionSize);
            builder.setSpan(new ImageSpan(drawable), 0, emotionModel.regular.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Editable editable = this.getText();
            int index = this.getSelectionStart();
            editable.insert(index, builder);
        }
    }
}
