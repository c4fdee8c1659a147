/*
 * Maps each animation name to a fixed int, with names and values both ascending down the class, so
 * no two fields share a value. Most fields take a literal in their declaration and are
 * compile-time constants. The three blank finals get their values from the static block when the
 * class initializes.
 */
package app.moments;

public final class AnimRes {
    public static final int abc_fade_in = 2130771968;
    public static final int abc_fade_out = 2130771969;
    public static final int abc_grow_fade_in_from_bottom = 2130771970;
    public static final int abc_popup_enter = 2130771971;
    public static final int abc_popup_exit = 2130771972;
    public static final int abc_shrink_fade_out_from_bottom = 2130771973;
    public static final int abc_slide_in_bottom = 2130771974;
    public static final int abc_slide_in_top = 2130771975;
    public static final int abc_slide_out_bottom = 2130771976;
    public static final int abc_slide_out_top = 2130771977;
    public static final int abc_tooltip_enter = 2130771978;
    public static final int abc_tooltip_exit = 2130771979;
    /**
     * Blank final, assigned only in the static block below. It is therefore not a constant
     * variable: other classes read it through this class at run time instead of copying the number
     * in, and it cannot serve as a switch case label.
     */
    public static final int activity_enter_right;
    public static final int activity_exit_alpha;
    public static final int audio_download_rotate;
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 2130771985;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 2130771986;
    public static final int btn_checkbox_to_checked_icon_null_animation = 2130771987;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771988;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 2130771989;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 2130771990;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 2130771991;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 2130771992;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771993;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 2130771994;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 2130771995;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771996;
    public static final int design_bottom_sheet_slide_in = 2130771999;
    public static final int design_bottom_sheet_slide_out = 2130772000;
    public static final int design_snackbar_in = 2130772001;
    public static final int design_snackbar_out = 2130772002;
    public static final int top_in = 2130772006;
    public static final int top_out = 2130772007;
    public static final int ucrop_loader_circle_path = 2130772008;
    public static final int ucrop_loader_circle_scale = 2130772009;

    static {
        // These fill the gap after abc_tooltip_exit (2130771979) and before 2130771985 with
        // 2130771982 to 2130771984, leaving 2130771980 and 2130771981 without a name here. Each
        // blank final must be assigned exactly once, or the class fails to compile.
        activity_enter_right = 2130771982;
        activity_exit_alpha = 2130771983;
        audio_download_rotate = 2130771984;
    }
}
