/*
 * Maps names to fixed int identifiers written in decimal, one public static final field per name,
 * with no methods and no mutable state. Each value is a compile-time constant, so code that reads
 * a field by name has the number copied into its own class file and can use the field as a switch
 * case label. Across the class the values rise strictly from top to bottom, which keeps every one
 * distinct, and the names follow the same order alphabetically. The numbers are not contiguous, so
 * none can be computed from a neighbour by adding a fixed offset.
 */
package app.im.chat;

/**
 * Reading any field by name does not trigger initialisation of this class, because references to
 * constant variables are resolved at compile time. For the same reason, changing a value here
 * leaves already compiled callers holding the old number until they are recompiled.
 */
public final class StringResources {
    /**
     * The first and lowest value in the class, 2131820544, starts a run that rises by exactly one
     * per line through abc_toolbar_collapse_description at 2131820570, which makes 27 consecutive
     * values.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;

    /**
     * The numbering carries straight on across the blank line: 2131820570 above is followed by
     * 2131820571 here.
     */
    public static final int add_at_least_1_person = 2131820571;
    public static final int anonycall_busy_call = 2131820572;
    public static final int anonycall_busy_lark = 2131820573;
    public static final int anonycall_busy_live = 2131820574;
    /**
     * The sequence jumps by 17 here, from 2131820574 on the line above to 2131820591, so fields
     * that sit next to each other in the source need not hold adjacent numbers.
     */
    public static final int app_id_number_copy = 2131820591;

    /**
     * Steps within this block are uneven (2131820594, 2131820596, 2131820599, then 2131820600), so
     * a loop over a numeric range would also visit numbers that no field here holds.
     */
    public static final int app_name = 2131820594;
    public static final int app_notification_groupId = 2131820596;
    public static final int appbar_scrolling_view_behavior = 2131820599;
    public static final int audio_play_is_calling = 2131820600;
    public static final int audio_play_is_live_guest_link = 2131820601;
    public static final int audio_play_is_live_owner = 2131820602;

    /**
     * These three values, 2131820603 to 2131820605, are consecutive and follow directly on
     * 2131820602 from the block above.
     */
    public static final int audio_record_failed = 2131820603;
    public static final int audio_record_is_calling = 2131820604;
    public static final int audio_record_is_live = 2131820605;

    /**
     * From 2131820606 the next value is 2131820612, a step of six. A value changed in place must
     * stay above its predecessor and below its successor for the ascending order to hold.
     */
    public static final int balance_not_enough_for_redbag = 2131820606;
    public static final int bottom_sheet_behavior = 2131820612;
    public static final int call_busy_call = 2131820614;
    public static final int call_busy_lark = 2131820615;
    public static final int call_busy_live = 2131820616;

    /**
     * The values in this block advance by two each time: 2131820621, 2131820623, 2131820625.
     */
    public static final int cancel = 2131820621;
    public static final int character_counter_content_description = 2131820623;
    public static final int character_counter_pattern = 2131820625;

    public static final int chatroom_alien = 2131820627;

    /**
     * 2131820628 and 2131820629 follow chatroom_alien's 2131820627 with no gap.
     */
    public static final int chatroom_settings_auditing = 2131820628;
    public static final int chatroom_settings_auditing_desc = 2131820629;

    public static final int choose_at_least_2_people = 2131820631;
    public static final int common_dialog_moments_diss_tips = 2131820633;
    public static final int common_server_down = 2131820634;

    /**
     * confirm, contains_weiyu_tips, create_group and create_group_member_with_counts hold four
     * consecutive values, 2131820636 through 2131820639, although each stands in its own
     * blank-line group.
     */
    public static final int confirm = 2131820636;

    public static final int contains_weiyu_tips = 2131820637;

    public static final int create_group = 2131820638;

    public static final int create_group_member_with_counts = 2131820639;

    public static final int create_group_success = 2131820640;
    public static final int delete_and_quit = 2131820642;

    public static final int delete_success = 2131820643;
    /**
     * A jump of 13 separates delete_success at 2131820643 from this value, 2131820656.
     */
    public static final int durationformatlong = 2131820656;

    public static final int empty_action_relationship = 2131820660;
    public static final int empty_relationship = 2131820665;

    /**
     * From 2131820666 up to group_announcement the values advance by one or two, then a jump of
     * eight brings group_announcement to 2131820681.
     */
    public static final int err_http_req = 2131820666;
    public static final int expandable_collapse = 2131820668;
    public static final int expandable_expand = 2131820669;
    public static final int expandable_full = 2131820670;
    public static final int fab_transformation_scrim_behavior = 2131820672;
    public static final int fab_transformation_sheet_behavior = 2131820673;
    public static final int group_announcement = 2131820681;

    public static final int group_announcement_none = 2131820682;

    public static final int group_member_counts_limited = 2131820683;

    public static final int group_members_list = 2131820684;
    public static final int group_name = 2131820685;
    /**
     * The gt3_ constants form an unbroken run of 13 values, 2131820686 to 2131820698, starting
     * directly after group_name at 2131820685.
     */
    public static final int gt3_geetest_analyzing = 2131820686;
    public static final int gt3_geetest_checking = 2131820687;
    public static final int gt3_geetest_click = 2131820688;
    public static final int gt3_geetest_closed = 2131820689;
    public static final int gt3_geetest_http_error = 2131820690;
    public static final int gt3_geetest_http_timeout = 2131820691;
    public static final int gt3_geetest_pass = 2131820692;
    public static final int gt3_geetest_please_verify = 2131820693;
    public static final int gt3_geetest_success = 2131820694;
    public static final int gt3_geetest_support = 2131820695;
    public static final int gt3_geetest_try_again = 2131820696;
    public static final int gt3_request_data_error = 2131820697;
    public static final int gt3_request_net_erroe = 2131820698;
    /**
     * Sits alone at 2131820700, between the gt3_ run that ends at 2131820698 and the hms_ run that
     * begins at 2131820701.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131820700;
    /**
     * The hms_ constants run without a gap for 24 values, through hms_update_title at 2131820724.
     */
    public static final int hms_abort = 2131820701;
    public static final int hms_abort_message = 2131820702;
    public static final int hms_bindfaildlg_message = 2131820703;
    public static final int hms_bindfaildlg_title = 2131820704;
    public static final int hms_cancel = 2131820705;
    public static final int hms_check_failure = 2131820706;
    public static final int hms_check_no_update = 2131820707;
    public static final int hms_checking = 2131820708;
    public static final int hms_confirm = 2131820709;
    public static final int hms_download_failure = 2131820710;
    public static final int hms_download_no_space = 2131820711;
    public static final int hms_download_retry = 2131820712;
    public static final int hms_downloading = 2131820713;
    public static final int hms_downloading_loading = 2131820714;
    public static final int hms_downloading_new = 2131820715;
    public static final int hms_gamebox_name = 2131820716;
    public static final int hms_install = 2131820717;
    public static final int hms_install_message = 2131820718;
    public static final int hms_push_channel = 2131820719;
    public static final int hms_retry = 2131820720;
    public static final int hms_update = 2131820721;
    public static final int hms_update_message = 2131820722;
    public static final int hms_update_message_new = 2131820723;
    public static final int hms_update_title = 2131820724;

    /**
     * The numbering resumes at 2131820728, four above hms_update_title, and then rises by one for
     * each field up to image_upload_failed at 2131820732.
     */
    public static final int im_greet_new_like_notification = 2131820728;

    public static final int im_greet_new_message_count = 2131820729;

    public static final int im_title_greet_list = 2131820730;
    public static final int image_crop_failed = 2131820731;
    public static final int image_upload_failed = 2131820732;

    public static final int involve_group_member_with_counts = 2131820737;

    public static final int kick_this_person = 2131820740;

    public static final int kickout_person_with_username = 2131820741;
    /**
     * The live_ values are sparse. 2131820756 to 2131820758 are consecutive, then the steps are 9,
     * 4, 27, 3 and 1, ending at live_svicp with 2131820802.
     */
    public static final int live_busy_call = 2131820756;
    public static final int live_busy_guest = 2131820757;
    public static final int live_busy_owner = 2131820758;
    public static final int live_cp = 2131820767;
    public static final int live_fresh = 2131820771;
    public static final int live_scp = 2131820798;
    public static final int live_svcp = 2131820801;
    public static final int live_svicp = 2131820802;

    public static final int members_with_counts = 2131820817;
    public static final int message_no_alert = 2131820818;
    /**
     * This value, 2131820852, lies 34 above message_no_alert, and my_group_nickname follows 50
     * further on at 2131820902.
     */
    public static final int mtrl_chip_close_icon_content_description = 2131820852;
    public static final int my_group_nickname = 2131820902;
    public static final int network_disabled = 2131820903;
    public static final int no_more = 2131820905;
    public static final int notify_counts = 2131820906;
    public static final int offline_tis = 2131820907;
    public static final int offline_title = 2131820908;

    /**
     * ok at 2131820909 is followed by 18 consecutive values, from
     * password_toggle_content_description at 2131820910 to permission_record_title at 2131820927.
     */
    public static final int ok = 2131820909;
    public static final int password_toggle_content_description = 2131820910;
    public static final int path_password_eye = 2131820911;
    public static final int path_password_eye_mask_strike_through = 2131820912;
    public static final int path_password_eye_mask_visible = 2131820913;
    public static final int path_password_strike_through = 2131820914;
    public static final int pay_failed = 2131820915;
    public static final int permission_alert_window_message = 2131820916;
    public static final int permission_alert_window_title = 2131820917;
    /**
     * Each permission_ _message constant is followed directly by its _title constant, one value
     * higher; for example, permission_camera_message is 2131820918 and permission_camera_title is
     * 2131820919.
     */
    public static final int permission_camera_message = 2131820918;
    public static final int permission_camera_title = 2131820919;
    public static final int permission_dialog_cancel = 2131820920;
    public static final int permission_dialog_confirm = 2131820921;
    public static final int permission_location_message = 2131820922;
    public static final int permission_location_title = 2131820923;
    public static final int permission_notification_message = 2131820924;
    public static final int permission_notification_title = 2131820925;
    public static final int permission_record_message = 2131820926;
    public static final int permission_record_title = 2131820927;

    /**
     * quit_this_group holds 2131820929, and the recycler_ values continue from 2131820930 through
     * 2131820933 with no gap.
     */
    public static final int quit_this_group = 2131820929;
    public static final int recycler_load_more = 2131820930;
    public static final int recycler_loading = 2131820931;
    public static final int recycler_no_more = 2131820932;
    public static final int recycler_no_network = 2131820933;
    public static final int red_envelope_send_back = 2131820934;

    /**
     * From red_envelope_share_message at 2131820935 to redbag_message_default at 2131820945, the
     * eleven values are consecutive, followed by a step of two to 2131820947.
     */
    public static final int red_envelope_share_message = 2131820935;
    public static final int red_envelope_status_default = 2131820936;
    public static final int red_envelope_status_empty = 2131820937;
    public static final int red_envelope_status_opened = 2131820938;
    public static final int red_envelope_status_timeout = 2131820939;
    public static final int red_envelope_tips_empty = 2131820940;
    public static final int red_envelope_tips_result = 2131820941;
    public static final int red_envelope_tips_timeout = 2131820942;
    public static final int red_envelope_type_group = 2131820943;
    public static final int red_envelope_type_p2p = 2131820944;
    public static final int redbag_message_default = 2131820945;
    public static final int relationship_become_followee = 2131820947;

    public static final int relationship_become_friend = 2131820948;
    /**
     * search at 2131820949 is followed by jumps of 9, 3 and 11 through search_hint_name,
     * search_menu_title and send.
     */
    public static final int search = 2131820949;
    public static final int search_hint_name = 2131820958;
    public static final int search_menu_title = 2131820961;
    public static final int send = 2131820972;
    public static final int send_red_envelope = 2131820973;
    /**
     * The three settings_busy_ values, 2131820976 to 2131820978, are consecutive, like the three
     * values in each of the anonycall_busy_, call_busy_ and live_busy_ groups.
     */
    public static final int settings_busy_call = 2131820976;
    public static final int settings_busy_guest = 2131820977;
    public static final int settings_busy_owner = 2131820978;

    public static final int show_all_group_members = 2131820979;
    public static final int show_member_name = 2131820980;

    /**
     * Each single_chat_ constant below is exactly one above the one before it, from 2131820981
     * here to single_chat_unknown_type at 2131820994, so these 14 values are contiguous despite
     * the blank lines between them.
     */
    public static final int single_chat_call_no_answer = 2131820981;

    public static final int single_chat_friendship_block = 2131820982;

    public static final int single_chat_friendship_unfriend = 2131820983;

    public static final int single_chat_grab_redbag = 2131820984;

    public static final int single_chat_image_save_failed = 2131820985;

    public static final int single_chat_image_save_success = 2131820986;

    public static final int single_chat_image_saving = 2131820987;

    public static final int single_chat_input_outside_max = 2131820988;

    public static final int single_chat_push_gif = 2131820989;

    public static final int single_chat_push_image = 2131820990;

    public static final int single_chat_push_redbag = 2131820991;

    public static final int single_chat_push_sound = 2131820992;

    public static final int single_chat_redbag_error = 2131820993;

    public static final int single_chat_unknown_type = 2131820994;
    public static final int status_bar_notification_info_overflow = 2131820996;
    /**
     * This value, 2131821000, is four above status_bar_notification_info_overflow, and title_album
     * follows at 2131821001.
     */
    public static final int title_activity_server_down = 2131821000;
    public static final int title_album = 2131821001;
    /**
     * title_chat at 2131821009 starts a run of eight consecutive values that ends with
     * title_chatroom_setting at 2131821016.
     */
    public static final int title_chat = 2131821009;

    public static final int title_chat_setting = 2131821010;
    public static final int title_chat_setting_modify = 2131821011;
    public static final int title_chatroom = 2131821012;

    public static final int title_chatroom_create = 2131821013;

    public static final int title_chatroom_list = 2131821014;

    public static final int title_chatroom_member_list = 2131821015;

    public static final int title_chatroom_setting = 2131821016;
    /**
     * The step here is 24, from 2131821016 to 2131821040, and title_recharge then follows six
     * higher at 2131821046.
     */
    public static final int title_network_help = 2131821040;
    public static final int title_recharge = 2131821046;

    public static final int title_red_envelope = 2131821047;

    public static final int title_red_envelope_style = 2131821048;
    public static final int title_spam = 2131821054;

    public static final int title_system_message = 2131821057;
    /**
     * The toast_ values rise irregularly from 2131821064 to 2131821077, and the ucrop_ values
     * continue straight on from 2131821078 to 2131821085.
     */
    public static final int toast_charge_empty_productId = 2131821064;
    public static final int toast_copy_live_url = 2131821065;
    public static final int toast_new_finance_pay_successful = 2131821068;
    public static final int toast_qq_not_installed = 2131821070;
    public static final int toast_social_share_cancel = 2131821072;
    public static final int toast_social_share_failed = 2131821073;
    public static final int toast_social_share_success = 2131821074;
    public static final int toast_unknown_url = 2131821075;
    public static final int toast_wechat_not_installed = 2131821076;
    public static final int toast_weibo_not_installed = 2131821077;
    public static final int ucrop_crop = 2131821078;
    public static final int ucrop_error_input_data_is_absent = 2131821079;
    public static final int ucrop_label_edit_photo = 2131821080;
    public static final int ucrop_label_original = 2131821081;
    public static final int ucrop_menu_crop = 2131821082;
    public static final int ucrop_mutate_exception_hint = 2131821083;
    public static final int ucrop_rotate = 2131821084;
    public static final int ucrop_scale = 2131821085;
    /**
     * The upsdk_ constants are 23 consecutive values, running through upsdk_updating at
     * 2131821121; the first of them is 14 above ucrop_scale.
     */
    public static final int upsdk_app_dl_installing = 2131821099;
    public static final int upsdk_app_download_info_new = 2131821100;
    public static final int upsdk_app_size = 2131821101;
    public static final int upsdk_app_version = 2131821102;
    public static final int upsdk_cancel = 2131821103;
    public static final int upsdk_checking_update_prompt = 2131821104;
    public static final int upsdk_choice_update = 2131821105;
    public static final int upsdk_connect_server_fail_prompt_toast = 2131821106;
    public static final int upsdk_detail = 2131821107;
    public static final int upsdk_getting_message_fail_prompt_toast = 2131821108;
    public static final int upsdk_install = 2131821109;
    public static final int upsdk_no_available_network_prompt_toast = 2131821110;
    public static final int upsdk_ota_app_name = 2131821111;
    public static final int upsdk_ota_cancel = 2131821112;
    public static final int upsdk_ota_force_cancel_new = 2131821113;
    public static final int upsdk_ota_notify_updatebtn = 2131821114;
    public static final int upsdk_ota_title = 2131821115;
    public static final int upsdk_storage_utils = 2131821116;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131821117;
    public static final int upsdk_third_app_dl_install_failed = 2131821118;
    public static final int upsdk_third_app_dl_sure_cancel_download = 2131821119;
    public static final int upsdk_update_check_no_new_version = 2131821120;
    public static final int upsdk_updating = 2131821121;
    /**
     * The webview_ values resume 14 above upsdk_updating, and from here to the end of the class
     * every value is one above the previous.
     */
    public static final int webview_cancel_ssl_cert_invalid = 2131821135;
    public static final int webview_confirm_ssl_cert_invalid = 2131821136;
    public static final int webview_error_ssl_cert_invalid = 2131821137;
    public static final int widget_recording_dialog_cancel = 2131821138;

    /**
     * Continues directly from widget_recording_dialog_cancel at 2131821138, and 2131821141 on the
     * last line is the highest value in the class.
     */
    public static final int widget_recording_dialog_move_up = 2131821139;
    public static final int widget_recording_dialog_recording = 2131821140;
    public static final int widget_recording_dialog_short = 2131821141;
}
