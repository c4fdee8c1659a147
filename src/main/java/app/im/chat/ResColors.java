/*
 * Mirrors color resource ids from the app module's R class. Each field holds a resource id, not a
 * color value, so callers still resolve it through a Context. The private constructor keeps the
 * class from being instantiated.
 */
package app.im.chat;

/** The color resources the IM screens name through this class. */
public final class ResColors {
    public static final int schemeColor1 = me.obvenia.obvenia.R.color.schemeColor1;
    public static final int schemeColor2 = me.obvenia.obvenia.R.color.schemeColor2;
    public static final int schemeColor3 = me.obvenia.obvenia.R.color.schemeColor3;
    public static final int schemeColor4 = me.obvenia.obvenia.R.color.schemeColor4;
    public static final int zennerel_color_c1 = me.obvenia.obvenia.R.color.zennerel_color_c1;
    public static final int zennerel_color_c12 = me.obvenia.obvenia.R.color.zennerel_color_c12;
    public static final int zennerel_color_c2 = me.obvenia.obvenia.R.color.zennerel_color_c2;
    public static final int zennerel_color_c4 = me.obvenia.obvenia.R.color.zennerel_color_c4;
    public static final int zennerel_color_c6 = me.obvenia.obvenia.R.color.zennerel_color_c6;

    private ResColors() {
    }
}
