/*
 * Gives the moments code one place to name the app's generated colour resource ids. Each constant
 * copies the R.color field of the same name, so removing or renaming that colour breaks
 * compilation here. The class holds nothing else.
 */
package app.moments;

import me.obvenia.obvenia.R;

/** Colours the moments screens use. */
public final class ColorRes {
    public static final int moments_delivery_at_span = R.color.moments_delivery_at_span;
    public static final int moments_delivery_reply_span = R.color.moments_delivery_reply_span;
    public static final int schemeBackground = R.color.schemeBackground;
    public static final int schemeColor1 = R.color.schemeColor1;
    public static final int schemeColor2 = R.color.schemeColor2;
    public static final int schemeColor3 = R.color.schemeColor3;
    public static final int schemeColor4 = R.color.schemeColor4;
    public static final int zennerel_color_c10 = R.color.zennerel_color_c10;
    public static final int zennerel_color_c4 = R.color.zennerel_color_c4;
    public static final int zennerel_color_c8 = R.color.zennerel_color_c8;

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private ColorRes() {
    }
}
