/*
 * Holds named int constants for animation resources, with no methods and no state. In every case
 * the values rise with the names' character-code order rather than with the order of declaration.
 * Each field is static final with a constant initializer, so the compiler copies the number into
 * every class that reads it, and those classes see a changed value only after they are recompiled.
 */
package app.resources;

public final class AnimResources {

    public static final int activity_enter_right = 2130771982;
    public static final int activity_exit_alpha = 2130771983;
    public static final int audio_download_rotate = 2130771984;

    /**
     * The four design entries run from 2130771999 to 2130772002 in declared order.
     */
    public static final int design_bottom_sheet_slide_in = 2130771999;
    public static final int design_bottom_sheet_slide_out = 2130772000;
    public static final int design_snackbar_in = 2130772001;
    public static final int design_snackbar_out = 2130772002;

    public static final int top_in = 2130772006;
    public static final int top_out = 2130772007;

    public static final int ucrop_loader_circle_path = 2130772008;
    public static final int ucrop_loader_circle_scale = 2130772009;

    /**
     * The abc entries hold the lowest values in this class, 2130771968 to 2130771979, because
     * "abc" sorts first, even though they are declared after higher values.
     */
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
     * The checkbox values run from 2130771985 to 2130771990, and the radio values continue from
     * 2130771991 to 2130771996, each one higher than the line before.
     */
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
}
