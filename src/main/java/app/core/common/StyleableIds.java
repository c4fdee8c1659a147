package app.core.common;

import me.obvenia.obvenia.R;

/**
 * Styleable attribute arrays and indexes, read by name (R.styleable) where the code uses a holder
 * class instead of R.
 */
public final class StyleableIds {

    public static final int[] RichTextView = R.styleable.RichTextView;
    public static final int RichTextView_rich_text_color_default = R.styleable.RichTextView_rich_text_color_default;
    public static final int RichTextView_rich_text_color_links = R.styleable.RichTextView_rich_text_color_links;

    private StyleableIds() {
    }
}
