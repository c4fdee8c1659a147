/*
 * Copies nine colour ids from the app's R.color into static fields with the same names, in
 * gift-combo and recording-dialog groups. The values are generated resource ids, not colours, so
 * they must be resolved through a Context or Resources before drawing. The private constructor
 * leaves no way to create an instance.
 */
package app.call.common;

import me.obvenia.obvenia.R;

/**
 * Colour ids, read by name (R.color) where the code uses a holder class instead of R.
 */
public final class ColorRes {

    public static final int gift_combo_avatar_border_dynamic = R.color.gift_combo_avatar_border_dynamic;
    public static final int gift_combo_avatar_border_fullscreen = R.color.gift_combo_avatar_border_fullscreen;
    public static final int gift_combo_avatar_border_static = R.color.gift_combo_avatar_border_static;
    public static final int gift_combo_sender_name = R.color.gift_combo_sender_name;
    public static final int gift_combo_tv_dynamic = R.color.gift_combo_tv_dynamic;
    public static final int gift_combo_tv_full_screen = R.color.gift_combo_tv_full_screen;
    public static final int gift_combo_tv_static = R.color.gift_combo_tv_static;
    public static final int recording_dialog_text_color_cancel = R.color.recording_dialog_text_color_cancel;
    public static final int recording_dialog_text_color_default = R.color.recording_dialog_text_color_default;

    private ColorRes() {
    }
}
