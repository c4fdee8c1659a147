/*
 * Holds string resource ids as public static final int fields of two kinds. Most fields get a
 * literal in their declaration, which makes them compile-time constants that callers inline. The
 * rest are declared blank, and each gets its literal once in its own static block at the end of
 * the class; these blocks run in textual order when the class is initialized. Those blank fields
 * are not constant expressions, so reading one from another class triggers StringRes
 * initialization, and none of them can serve as a switch case label or annotation value.
 */
package call.nav;

/**
 * StringRes 类存储了每个字符串资源的 ID
 */
public final class StringRes {
  /**
   * Values given by literals share the 0x7f11 high part and mostly climb with the alphabetical
   * order of the names, starting from 0x7f110000 for the first name here.
   */
  public static final int abc_action_bar_home_description = 0x7f110000;
  public static final int abc_action_bar_up_description = 0x7f110001;
  public static final int abc_action_menu_overflow_description = 0x7f110002;
  public static final int abc_action_mode_done = 0x7f110003;
  public static final int abc_activity_chooser_view_see_all = 0x7f110004;
  public static final int abc_activitychooserview_choose_application = 0x7f110005;
  public static final int abc_capital_off = 0x7f110006;
  public static final int abc_capital_on = 0x7f110007;
  public static final int abc_menu_alt_shortcut_label = 0x7f110008;
  public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
  public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
  public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
  public static final int abc_menu_function_shortcut_label = 0x7f11000c;
  public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
  public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
  public static final int abc_menu_space_shortcut_label = 0x7f11000f;
  public static final int abc_menu_sym_shortcut_label = 0x7f110010;
  public static final int abc_prepend_shortcut_label = 0x7f110011;
  public static final int abc_search_hint = 0x7f110012;
  public static final int abc_searchview_description_clear = 0x7f110013;
  public static final int abc_searchview_description_query = 0x7f110014;
  public static final int abc_searchview_description_search = 0x7f110015;
  public static final int abc_searchview_description_submit = 0x7f110016;
  public static final int abc_searchview_description_voice = 0x7f110017;
  public static final int abc_shareactionprovider_share_with = 0x7f110018;
  public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
  public static final int abc_toolbar_collapse_description = 0x7f11001a;
  /**
   * 0x7f11001b is skipped between abc_toolbar_collapse_description (0x7f11001a) and this entry.
   */
  public static final int anonycall_busy_call = 0x7f11001c;
  public static final int anonycall_busy_lark = 0x7f11001d;
  public static final int anonycall_busy_live = 0x7f11001e;
  public static final int anonycall_edit_label_button = 0x7f11001f;
  public static final int anonycall_edit_label_desc = 0x7f110020;
  public static final int anonycall_label_desc = 0x7f110021;
  /**
   * First run of blank finals. The compiler requires each one to be assigned exactly once in a
   * static block, so removing its block or adding a second assignment breaks compilation. Their
   * values, 0x7f110022 to 0x7f110029, fill the space right after anonycall_label_desc.
   */
  public static final int anonycall_light_message_remote;
  public static final int anonycall_light_message_self;
  public static final int anonycall_light_title_remote;
  public static final int anonycall_light_title_self;
  public static final int anonycall_network_lost_me;
  public static final int anonycall_network_lost_remote;
  public static final int anonycall_network_poor;
  public static final int anonycall_stop_because_network_lost;
  /**
   * The next literal after the blank run is 0x7f11002f, so 0x7f11002a through 0x7f11002e are used
   * by no field in this class.
   */
  public static final int app_id_number_copy = 0x7f11002f;
  public static final int app_name = 0x7f110032;
  public static final int app_notification_groupId = 0x7f110034;
  public static final int appbar_scrolling_view_behavior = 0x7f110037;
  public static final int audio_play_is_calling = 0x7f110038;
  public static final int audio_play_is_live_guest_link = 0x7f110039;
  public static final int audio_play_is_live_owner = 0x7f11003a;
  /**
   * More blank finals: the audio_record_* names get 0x7f11003b to 0x7f11003d, and
   * balance_not_enough_will_hungup gets 0x7f11003f, in the static blocks.
   */
  public static final int audio_record_failed;
  public static final int audio_record_is_calling;
  public static final int audio_record_is_live;
  public static final int balance_not_enough_will_hungup;
  public static final int bottom_sheet_behavior = 0x7f110044;
  public static final int call_busy_call = 0x7f110046;
  public static final int call_busy_lark = 0x7f110047;
  public static final int call_busy_live = 0x7f110048;
  public static final int call_live_online = 0x7f110049;
  /**
   * These are filled in later with 0x7f11004a, 0x7f11004b and 0x7f11004c, which places them
   * between call_live_online (0x7f110049) and cancel (0x7f11004d).
   */
  public static final int calling_incoming_wifi;
  public static final int calling_outgoing_mobile_network;
  public static final int calling_outgoing_wifi;
  public static final int cancel = 0x7f11004d;
  public static final int character_counter_content_description = 0x7f11004f;
  public static final int character_counter_pattern = 0x7f110051;
  public static final int common_dialog_moments_diss_tips = 0x7f110059;
  public static final int common_server_down = 0x7f11005a;
  public static final int confirm = 0x7f11005c;
  public static final int durationformatlong = 0x7f110070;
  public static final int empty_action_relationship = 0x7f110074;
  public static final int empty_relationship = 0x7f110079;
  public static final int expandable_collapse = 0x7f11007c;
  public static final int expandable_expand = 0x7f11007d;
  public static final int expandable_full = 0x7f11007e;
  public static final int fab_transformation_scrim_behavior = 0x7f110080;
  public static final int fab_transformation_sheet_behavior = 0x7f110081;
  public static final int feed_food = 0x7f110082;
  /**
   * friend gets 0x7f110086 from the first static block, a value above feed_food (0x7f110082).
   */
  public static final int friend;
  public static final int gt3_geetest_analyzing = 0x7f11008e;
  public static final int gt3_geetest_checking = 0x7f11008f;
  public static final int gt3_geetest_click = 0x7f110090;
  public static final int gt3_geetest_closed = 0x7f110091;
  public static final int gt3_geetest_http_error = 0x7f110092;
  public static final int gt3_geetest_http_timeout = 0x7f110093;
  public static final int gt3_geetest_pass = 0x7f110094;
  public static final int gt3_geetest_please_verify = 0x7f110095;
  public static final int gt3_geetest_success = 0x7f110096;
  public static final int gt3_geetest_support = 0x7f110097;
  public static final int gt3_geetest_try_again = 0x7f110098;
  public static final int gt3_request_data_error = 0x7f110099;
  public static final int gt3_request_net_erroe = 0x7f11009a;
  public static final int hands_free = 0x7f11009b;
  public static final int hide_bottom_view_on_scroll_behavior = 0x7f11009c;
  /**
   * The hms_* names run without gaps from 0x7f11009d to 0x7f1100b4.
   */
  public static final int hms_abort = 0x7f11009d;
  public static final int hms_abort_message = 0x7f11009e;
  public static final int hms_bindfaildlg_message = 0x7f11009f;
  public static final int hms_bindfaildlg_title = 0x7f1100a0;
  public static final int hms_cancel = 0x7f1100a1;
  public static final int hms_check_failure = 0x7f1100a2;
  public static final int hms_check_no_update = 0x7f1100a3;
  public static final int hms_checking = 0x7f1100a4;
  public static final int hms_confirm = 0x7f1100a5;
  public static final int hms_download_failure = 0x7f1100a6;
  public static final int hms_download_no_space = 0x7f1100a7;
  public static final int hms_download_retry = 0x7f1100a8;
  public static final int hms_downloading = 0x7f1100a9;
  public static final int hms_downloading_loading = 0x7f1100aa;
  public static final int hms_downloading_new = 0x7f1100ab;
  public static final int hms_gamebox_name = 0x7f1100ac;
  public static final int hms_install = 0x7f1100ad;
  public static final int hms_install_message = 0x7f1100ae;
  public static final int hms_push_channel = 0x7f1100af;
  public static final int hms_retry = 0x7f1100b0;
  public static final int hms_update = 0x7f1100b1;
  public static final int hms_update_message = 0x7f1100b2;
  public static final int hms_update_message_new = 0x7f1100b3;
  public static final int hms_update_title = 0x7f1100b4;
  public static final int home_page = 0x7f1100b5;
  public static final int image_crop_failed = 0x7f1100bb;
  public static final int image_upload_failed = 0x7f1100bc;
  /**
   * is_calling, is_speaking and like get 0x7f1100c2, 0x7f1100c3 and 0x7f1100d0 from static blocks,
   * so none of them can appear as a switch case label.
   */
  public static final int is_calling;
  public static final int is_speaking;
  public static final int like;
  public static final int live_busy_call = 0x7f1100d4;
  public static final int live_busy_guest = 0x7f1100d5;
  public static final int live_busy_owner = 0x7f1100d6;
  public static final int live_cp = 0x7f1100df;
  public static final int live_fresh = 0x7f1100e3;
  public static final int live_scp = 0x7f1100fe;
  public static final int live_svcp = 0x7f110101;
  public static final int live_svicp = 0x7f110102;
  /**
   * Wrapped declaration: the literal on the next line is its value.
   */
  public static final int mtrl_chip_close_icon_content_description =
    0x7f110134;
  public static final int music_see_cd_add = 0x7f110156;
  public static final int music_see_cd_empty_others = 0x7f110157;
  /**
   * Assigned 0x7f110158 later, between music_see_cd_empty_others (0x7f110157) and
   * music_see_homepage_empty_others (0x7f110159).
   */
  public static final int music_see_homepage_add;
  public static final int music_see_homepage_empty_others = 0x7f110159;
  public static final int music_see_load_hint = 0x7f11015a;
  public static final int music_see_song_empty_others = 0x7f11015b;
  /**
   * The three blank names in this stretch take 0x7f11015c, 0x7f11015d and 0x7f11015e, the values
   * between music_see_song_empty_others and music_see_upload_input_add.
   */
  public static final int music_see_upload_fail_analysis;
  public static final int music_see_upload_fail_result;
  public static final int music_see_upload_homepage_hint;
  public static final int music_see_upload_input_add = 0x7f11015f;
  public static final int music_see_upload_input_hint = 0x7f110160;
  public static final int music_see_upload_send_fail = 0x7f110161;
  /**
   * This blank trio is assigned 0x7f110162 to 0x7f110164, continuing after
   * music_see_upload_send_fail (0x7f110161). music_see_upload_song_list_qq__hint then follows at
   * 0x7f110165.
   */
  public static final int music_see_upload_send_loading;
  public static final int music_see_upload_send_success;
  public static final int music_see_upload_song_list_hint;
  public static final int music_see_upload_song_list_qq__hint = 0x7f110165;
  /**
   * network_disabled gets 0x7f110167 from a static block, and no_more follows at 0x7f110169.
   */
  public static final int network_disabled;
  public static final int no_more = 0x7f110169;
  public static final int notify_counts = 0x7f11016a;
  public static final int offline_tis = 0x7f11016b;
  public static final int offline_title = 0x7f11016c;
  public static final int password_toggle_content_description = 0x7f11016e;
  public static final int path_password_eye = 0x7f11016f;
  public static final int path_password_eye_mask_strike_through = 0x7f110170;
  public static final int path_password_eye_mask_visible = 0x7f110171;
  public static final int path_password_strike_through = 0x7f110172;
  public static final int pay_failed = 0x7f110173;
  public static final int permission_alert_window_message = 0x7f110174;
  public static final int permission_alert_window_title = 0x7f110175;
  public static final int permission_camera_message = 0x7f110176;
  public static final int permission_camera_title = 0x7f110177;
  public static final int permission_dialog_cancel = 0x7f110178;
  public static final int permission_dialog_confirm = 0x7f110179;
  public static final int permission_location_message = 0x7f11017a;
  public static final int permission_location_title = 0x7f11017b;
  public static final int permission_notification_message = 0x7f11017c;
  public static final int permission_notification_title = 0x7f11017d;
  public static final int permission_record_message = 0x7f11017e;
  public static final int permission_record_title = 0x7f11017f;
  public static final int recycler_load_more = 0x7f110182;
  public static final int recycler_loading = 0x7f110183;
  public static final int recycler_no_more = 0x7f110184;
  public static final int recycler_no_network = 0x7f110185;
  public static final int relationship_become_followee = 0x7f110193;
  public static final int relationship_become_friend = 0x7f110194;
  public static final int search_menu_title = 0x7f1101a1;
  public static final int settings_busy_call = 0x7f1101b0;
  public static final int settings_busy_guest = 0x7f1101b1;
  public static final int settings_busy_owner = 0x7f1101b2;
  public static final int status_bar_notification_info_overflow =
    0x7f1101c4;
  public static final int title_activity_server_down = 0x7f1101c8;
  public static final int title_album = 0x7f1101c9;
  public static final int title_anonycall = 0x7f1101ca;
  /**
   * title_call_history is set to 0x7f1101cd later, and title_call_in follows at 0x7f1101ce.
   */
  public static final int title_call_history;
  public static final int title_call_in = 0x7f1101ce;
  public static final int title_call_out = 0x7f1101cf;
  /**
   * The three title_music_see* names take 0x7f1101ed to 0x7f1101ef, directly before
   * title_network_help (0x7f1101f0).
   */
  public static final int title_music_see;
  public static final int title_music_see_upload_homepage;
  public static final int title_music_see_upload_song;
  public static final int title_network_help = 0x7f1101f0;
  public static final int title_recharge = 0x7f1101f6;
  public static final int title_spam = 0x7f1101fe;
  public static final int toast_charge_empty_productId = 0x7f110208;
  public static final int toast_copy_live_url = 0x7f110209;
  public static final int toast_new_finance_pay_successful = 0x7f11020c;
  public static final int toast_qq_not_installed = 0x7f11020e;
  /**
   * toast_send_focus is 0x7f11020f, the one value between toast_qq_not_installed (0x7f11020e) and
   * toast_social_share_cancel (0x7f110210).
   */
  public static final int toast_send_focus;
  public static final int toast_social_share_cancel = 0x7f110210;
  public static final int toast_social_share_failed = 0x7f110211;
  public static final int toast_social_share_success = 0x7f110212;
  public static final int toast_unknown_url = 0x7f110213;
  public static final int toast_wechat_not_installed = 0x7f110214;
  public static final int toast_weibo_not_installed = 0x7f110215;
  public static final int ucrop_crop = 0x7f110216;
  public static final int ucrop_error_input_data_is_absent = 0x7f110217;
  public static final int ucrop_label_edit_photo = 0x7f110218;
  public static final int ucrop_label_original = 0x7f110219;
  public static final int ucrop_menu_crop = 0x7f11021a;
  public static final int ucrop_mutate_exception_hint = 0x7f11021b;
  public static final int ucrop_rotate = 0x7f11021c;
  public static final int ucrop_scale = 0x7f11021d;
  /**
   * The upsdk_* entries run from 0x7f11022b to 0x7f110241 with no gaps.
   */
  public static final int upsdk_app_dl_installing = 0x7f11022b;
  public static final int upsdk_app_download_info_new = 0x7f11022c;
  public static final int upsdk_app_size = 0x7f11022d;
  public static final int upsdk_app_version = 0x7f11022e;
  public static final int upsdk_cancel = 0x7f11022f;
  public static final int upsdk_checking_update_prompt = 0x7f110230;
  public static final int upsdk_choice_update = 0x7f110231;
  public static final int upsdk_connect_server_fail_prompt_toast =
    0x7f110232;
  public static final int upsdk_detail = 0x7f110233;
  public static final int upsdk_getting_message_fail_prompt_toast =
    0x7f110234;
  public static final int upsdk_install = 0x7f110235;
  public static final int upsdk_no_available_network_prompt_toast =
    0x7f110236;
  public static final int upsdk_ota_app_name = 0x7f110237;
  public static final int upsdk_ota_cancel = 0x7f110238;
  public static final int upsdk_ota_force_cancel_new = 0x7f110239;
  public static final int upsdk_ota_notify_updatebtn = 0x7f11023a;
  public static final int upsdk_ota_title = 0x7f11023b;
  public static final int upsdk_storage_utils = 0x7f11023c;
  public static final int upsdk_third_app_dl_cancel_download_prompt_ex =
    0x7f11023d;
  public static final int upsdk_third_app_dl_install_failed = 0x7f11023e;
  public static final int upsdk_third_app_dl_sure_cancel_download =
    0x7f11023f;
  public static final int upsdk_update_check_no_new_version = 0x7f110240;
  public static final int upsdk_updating = 0x7f110241;
  /**
   * waiting_response gets 0x7f11024e, just before webview_cancel_ssl_cert_invalid (0x7f11024f).
   */
  public static final int waiting_response;
  public static final int webview_cancel_ssl_cert_invalid = 0x7f11024f;
  public static final int webview_confirm_ssl_cert_invalid = 0x7f110250;
  public static final int webview_error_ssl_cert_invalid = 0x7f110251;
  public static final int widget_recording_dialog_cancel = 0x7f110252;
  public static final int widget_recording_dialog_move_up = 0x7f110253;
  public static final int widget_recording_dialog_recording = 0x7f110254;
  public static final int widget_recording_dialog_short = 0x7f110255;
  /**
   * Last blank finals: 0x7f110256 and 0x7f110258, the two highest values in the class, both above
   * widget_recording_dialog_short (0x7f110255).
   */
  public static final int you_are_calling_with_whom;
  public static final int your_balance_is_not_enough_for_calling;

  static {
    // The static blocks run top to bottom during class initialization, after the constant fields
    // above already hold their values. Each block stores one literal and reads no other field, so
    // the order of the blocks does not change the result.
    friend = 0x7f110086;
  }

  static {
    // Assigned here rather than in its declaration, so other classes read the field at run time
    // instead of inlining 0x7f11003f.
    balance_not_enough_will_hungup =
      0x7f11003f;
  }

  static {
    // 0x7f110258 is the largest id in the class, and 0x7f110257 is left unused.
    your_balance_is_not_enough_for_calling =
      0x7f110258;
  }

  static {
    // like takes 0x7f1100d0, while live_busy_call follows at 0x7f1100d4 among the declarations.
    like = 0x7f1100d0;
  }

  static {
    waiting_response = 0x7f11024e;
  }

  static {
    network_disabled = 0x7f110167;
  }

  static {
    // is_calling and is_speaking get the consecutive values 0x7f1100c2 and 0x7f1100c3.
    is_calling = 0x7f1100c2;
  }

  static {
    is_speaking = 0x7f1100c3;
  }

  static {
    // The four anonycall_light_* blocks give consecutive values 0x7f110022 to 0x7f110025, in
    // declaration order.
    anonycall_light_message_remote =
      0x7f110022;
  }

  static {
    anonycall_light_message_self =
      0x7f110023;
  }

  static {
    anonycall_light_title_remote =
      0x7f110024;
  }

  static {
    anonycall_light_title_self =
      0x7f110025;
  }

  static {
    // audio_record_failed, audio_record_is_calling and audio_record_is_live take 0x7f11003b,
    // 0x7f11003c and 0x7f11003d in these three blocks.
    audio_record_failed = 0x7f11003b;
  }

  static {
    audio_record_is_calling = 0x7f11003c;
  }

  static {
    audio_record_is_live = 0x7f11003d;
  }

  static {
    // The three calling_* blocks assign 0x7f11004a to 0x7f11004c in the same order as the
    // declarations.
    calling_incoming_wifi = 0x7f11004a;
  }

  static {
    calling_outgoing_mobile_network =
      0x7f11004b;
  }

  static {
    calling_outgoing_wifi = 0x7f11004c;
  }

  static {
    // These blocks do not follow value order: 0x7f110028 is set before 0x7f110026 and 0x7f110027.
    // That makes no difference, because no block reads another field.
    anonycall_network_poor = 0x7f110028;
  }

  static {
    anonycall_network_lost_me = 0x7f110026;
  }

  static {
    anonycall_network_lost_remote =
      0x7f110027;
  }

  static {
    anonycall_stop_because_network_lost =
      0x7f110029;
  }

  static {
    // you_are_calling_with_whom gets 0x7f110256, one above widget_recording_dialog_short.
    you_are_calling_with_whom = 0x7f110256;
  }

  static {
    // The music upload blocks are listed out of value order, with 0x7f110162 before 0x7f11015e and
    // 0x7f11015c. Each still assigns a single distinct field.
    music_see_upload_send_loading =
      0x7f110162;
  }

  static {
    music_see_upload_send_success =
      0x7f110163;
  }

  static {
    music_see_upload_song_list_hint =
      0x7f110164;
  }

  static {
    music_see_upload_homepage_hint =
      0x7f11015e;
  }

  static {
    music_see_upload_fail_analysis =
      0x7f11015c;
  }

  static {
    music_see_upload_fail_result =
      0x7f11015d;
  }

  static {
    // Last music block: 0x7f110158 completes the music_see_* range from 0x7f110156 to 0x7f110165.
    music_see_homepage_add = 0x7f110158;
  }

  static {
    title_call_history = 0x7f1101cd;
  }

  static {
    // title_music_see and its two upload titles take 0x7f1101ed, 0x7f1101ee and 0x7f1101ef.
    title_music_see = 0x7f1101ed;
  }

  static {
    title_music_see_upload_homepage =
      0x7f1101ee;
  }

  static {
    title_music_see_upload_song = 0x7f1101ef;
  }

  static {
    // Final block: once it runs, every blank final in the class holds its id and StringRes
    // initialization completes.
    toast_send_focus = 0x7f11020f;
  }
}
