/*
 * Holds colour resource ids copied from R.color under the same names, in a class that cannot be
 * instantiated.
 */
package app.resources;

import me.obvenia.obvenia.R;

/**
 * Colour ids, read by name (R.color) where the code uses a holder class instead of R.
 */
public final class ColorIds {

    /**
     * These are resource ids, not colour values; resolve them with Resources.getColor or
     * ContextCompat.getColor before using them as a colour.
     */
    public static final int rich_text_click_user = R.color.rich_text_click_user;
    public static final int zennerel_color_c15 = R.color.zennerel_color_c15;
    public static final int zennerel_color_c21 = R.color.zennerel_color_c21;
    public static final int zennerel_color_c3 = R.color.zennerel_color_c3;
    public static final int zennerel_color_c4 = R.color.zennerel_color_c4;
    public static final int zennerel_color_c6 = R.color.zennerel_color_c6;
    public static final int user_info_liked_color = R.color.user_info_liked_color;
    public static final int search_lable_text_color = R.color.search_lable_text_color;
    public static final int user_search_foreground_color = R.color.user_search_foreground_color;

    private ColorIds() {
    }
}
