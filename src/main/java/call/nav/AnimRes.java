/*
 * Holds animation resource ids as public static final int fields set from literals, so they are
 * compile-time constants. The compiler copies each value into any class that uses it, and those
 * classes must be recompiled when a value changes. The class holds nothing but these constants.
 */
package call.nav;

/**
 * AnimRes 类存储了每个动画资源的 ID
 */
public final class AnimRes {
  /**
   * All values share the 0x7f01 high part and mostly rise by one per name, so a new entry needs a
   * value not already taken here.
   */
  public static final int abc_fade_in = 0x7f010000;
  public static final int abc_fade_out = 0x7f010001;
  public static final int abc_grow_fade_in_from_bottom = 0x7f010002;
  public static final int abc_popup_enter = 0x7f010003;
  public static final int abc_popup_exit = 0x7f010004;
  public static final int abc_shrink_fade_out_from_bottom = 0x7f010005;
  public static final int abc_slide_in_bottom = 0x7f010006;
  public static final int abc_slide_in_top = 0x7f010007;
  public static final int abc_slide_out_bottom = 0x7f010008;
  public static final int abc_slide_out_top = 0x7f010009;
  public static final int abc_tooltip_enter = 0x7f01000a;
  public static final int abc_tooltip_exit = 0x7f01000b;
  /**
   * Values jump from 0x7f01000b to 0x7f010010 here, so 0x7f01000c through 0x7f01000f are not used
   * in this class.
   */
  public static final int audio_download_rotate = 0x7f010010;
  /**
   * A wrapped declaration is still one constant: the literal on the next line is the value of the
   * name above it.
   */
  public static final int btn_checkbox_to_checked_box_inner_merged_animation =
    0x7f010011;
  public static final int btn_checkbox_to_checked_box_outer_merged_animation =
    0x7f010012;
  public static final int btn_checkbox_to_checked_icon_null_animation =
    0x7f010013;
  public static final int btn_checkbox_to_unchecked_box_inner_merged_animation =
    0x7f010014;
  public static final int btn_checkbox_to_unchecked_check_path_merged_animation =
    0x7f010015;
  public static final int btn_checkbox_to_unchecked_icon_null_animation =
    0x7f010016;
  public static final int btn_radio_to_off_mtrl_dot_group_animation =
    0x7f010017;
  public static final int btn_radio_to_off_mtrl_ring_outer_animation =
    0x7f010018;
  public static final int btn_radio_to_off_mtrl_ring_outer_path_animation =
    0x7f010019;
  public static final int btn_radio_to_on_mtrl_dot_group_animation =
    0x7f01001a;
  public static final int btn_radio_to_on_mtrl_ring_outer_animation =
    0x7f01001b;
  public static final int btn_radio_to_on_mtrl_ring_outer_path_animation =
    0x7f01001c;
  public static final int call_anonycall_tips_in = 0x7f01001d;
  public static final int call_anonycall_tips_out = 0x7f01001e;
  public static final int design_bottom_sheet_slide_in = 0x7f01001f;
  public static final int design_bottom_sheet_slide_out = 0x7f010020;
  public static final int design_snackbar_in = 0x7f010021;
  public static final int design_snackbar_out = 0x7f010022;
  /**
   * Another gap: after 0x7f010022 the next value is 0x7f010026.
   */
  public static final int top_in = 0x7f010026;
  public static final int top_out = 0x7f010027;
  public static final int ucrop_loader_circle_path = 0x7f010028;
  public static final int ucrop_loader_circle_scale = 0x7f010029;
}
