/*
 * Copies the generated styleable attribute arrays and index fields into static fields, so views
 * can read their XML attributes through this class.
 */
package app.core.common;

import me.obvenia.obvenia.R;

/**
 * Styleable attribute arrays and indexes, read by name (R.styleable) where the code uses a holder
 * class instead of R.
 */
public final class StyleableIds {

    /**
     * Each index below is a position in this array: a TypedArray from obtainStyledAttributes with
     * this array is read at those indexes, so an array and its indexes must always be taken
     * together from R.styleable.
     */
    public static final int[] RichTextView = R.styleable.RichTextView;
    public static final int RichTextView_rich_text_color_default = R.styleable.RichTextView_rich_text_color_default;
    public static final int RichTextView_rich_text_color_links = R.styleable.RichTextView_rich_text_color_links;

    public static final int[] IdentifyingCodeView = R.styleable.IdentifyingCodeView;
    public static final int IdentifyingCodeView_icv_et_bg_focus = R.styleable.IdentifyingCodeView_icv_et_bg_focus;
    public static final int IdentifyingCodeView_icv_et_bg_normal = R.styleable.IdentifyingCodeView_icv_et_bg_normal;
    public static final int IdentifyingCodeView_icv_et_divider_drawable = R.styleable.IdentifyingCodeView_icv_et_divider_drawable;
    public static final int IdentifyingCodeView_icv_et_number = R.styleable.IdentifyingCodeView_icv_et_number;
    public static final int IdentifyingCodeView_icv_et_text_color = R.styleable.IdentifyingCodeView_icv_et_text_color;
    public static final int IdentifyingCodeView_icv_et_text_size = R.styleable.IdentifyingCodeView_icv_et_text_size;
    public static final int IdentifyingCodeView_icv_et_width = R.styleable.IdentifyingCodeView_icv_et_width;

    /**
     * The class has only static fields; the private constructor keeps it from being instantiated.
     */
    private StyleableIds() {
    }
}
